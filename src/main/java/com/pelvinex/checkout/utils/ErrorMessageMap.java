/*
 * Builds an ArrayMap of request parameters. The parent's putDeviceInfo fills it first, then three
 * key/value pairs are added. Each string is produced by decode from the shared byte table, using
 * arguments derived from entries of that table and from keyBase.
 */
package com.pelvinex.checkout.utils;

import android.support.v4.util.ArrayMap;

public final class ErrorMessageMap extends BaseRequestParams
{

    private static final byte[] encodedKeys = new byte[] { 49, 55, -16, 101, 3, -2, -1, 15, -15, -8, 0, 24, -24, 3, -10, 7, 3, -10, 7, -15, 10, 2, -18, 12, -1 };
    private static int keyBase = 16;

    /**
     * ArrayMap.put overwrites an existing key. So each of these three puts replaces any entry with
     * the same key added earlier, including by putDeviceInfo, and the order of the calls matters.
     */
    public static ArrayMap createMessageMap()
    {
        ArrayMap<String, String> errorMessageMap = new ArrayMap<>();
        putDeviceInfo(errorMessageMap);

        String firstKey = decode(encodedKeys[7], keyBase, -encodedKeys[6]);
        byte firstSeed = encodedKeys[10];
        int firstMask = firstSeed | 14;

        String firstValue = decode(firstSeed, firstMask, firstMask & 23);
        errorMessageMap.put(firstKey, firstValue);

        String secondKey = decode(keyBase - 2, -encodedKeys[9], -encodedKeys[6]);
        byte secondSeed = encodedKeys[4];
        String secondValue = decode(secondSeed, secondSeed + 2, encodedKeys[4]);
        errorMessageMap.put(secondKey, secondValue);

        String thirdKey = decode(keyBase - 2, -encodedKeys[6], encodedKeys[10]);
        String thirdValue = decode(keyBase - 3, encodedKeys[10], encodedKeys[20]);
        errorMessageMap.put(thirdKey, thirdValue);

        return errorMessageMap;
    }

    /**
     * The result has length keyOffset + 1. The first byte is 68 + contentLength, and each next
     * byte adds the table entry after index 18 - keys, plus 2. keyOffset must be at least 0: zero
     * would fail on the first write, and a negative value fails when the array is created.
     */
    private static String decode( int keys, int contentLength, int keyOffset )
    {
        byte[] keysArray = encodedKeys;
        int length = keyOffset + 1;
        byte[] BytesToParse = new byte[length];
        int pos = -1;
        int value = 68 + contentLength;
        int index = 18 - keys;

        while ( true )
        {
            ++index;
            ++pos;
            BytesToParse[pos] = (byte) value;
            if ( pos == length - 1 )
            {
                return new String( BytesToParse, 0 ).intern();
            }

            value += keysArray[index] + 2;
        }
    }
}
