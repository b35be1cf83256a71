/*
 * Checks that bundled XML resources match expected hex digests. verifyAllResources loads a holder
 * class by reflection and creates it with its no-argument constructor. It reads an ArrayMap from
 * resource id to expected digest out of one of its fields. For each id, checkResource flattens the
 * XML to text with XmlTextDecoder, hashes it with DigestHelper and compares the result. The first
 * mismatch or failure surfaces as an IllegalAccessException.
 */
package com.pelvinex.checkout;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.support.v4.util.ArrayMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

final class ResourceChecker {

    /**
     * Returns true only when the digest of the resource's flattened text equals the entry stored
     * for resID. Any exception while parsing or hashing yields false instead of propagating.
     */
    private static boolean checkResource(int resID, Resources res, ArrayMap<Integer, String> hashvals) {
        boolean resourceVerified = false;
        String resName = res.getResourceEntryName(resID);
        XmlResourceParser resourceParser = null;
        try {
            resourceParser = res.getXml(resID);
            decodeString(142, resourceNameTable[26], resourceNameTable[14]);
            String textContent = XmlTextDecoder.parseXml(resourceParser);
            String hashval = DigestHelper.digest(textContent);
            String expectedHash = hashvals.get(resID);
            if (expectedHash == null) {
                decodeString(resourceNameTable[19], resourceNameTable[125], -resourceNameTable[175]);
            }
            // A missing map entry leaves expectedHash null, and equals(null) is false, so a
            // resource without an expected digest fails rather than being skipped.
            resourceVerified = hashval.equals(expectedHash);
            if (resourceVerified) {
                byte resourceNameByte = resourceNameTable[13];
                decodeString(161, resourceNameByte, resourceNameByte | 0x12);
            } else {
                decodeString(110, resourceNameTable[13], resourceNameTable[125]);
                decodeString(97, -resourceNameTable[199], resourceNameTable[26]);
                decodeString(223, resourceNameTable[33], -resourceNameTable[6]);
            }
        } catch (Exception e) {
            resourceVerified = false;
            decodeString(resourceNameTable[127] - 1, -resourceNameTable[180], resourceNameTable[22]);
            e.getMessage();
        } finally {
            // Closing in finally releases the parser whether parsing succeeded, failed or threw.
            if (resourceParser != null) {
                resourceParser.close();
            }
        }
        return resourceVerified;
    }

    /**
     * Stops at the first resource that does not verify, so later ids are not checked. It returns
     * normally only when every listed id passes, and with an empty map the loop does nothing.
     */
    protected static void verifyAllResources(Resources res) throws IllegalAccessException {
        Class<?> resReflector = null;
        Object res_XML = null;
        try {
            resReflector = ReflectionHelper.forName("com.pelvinex.checkout.\u02CE");
            Constructor<?> resConstructor = resReflector.getDeclaredConstructor();
            // newInstance wraps exceptions thrown by the constructor body in
            // InvocationTargetException, which is why the handler below unwraps getCause.
            res_XML = resConstructor.newInstance();
        } catch (Throwable error) {
            // The cause is rethrown: an IllegalAccessException keeps its checked type, anything
            // else goes out through sneakyThrow. A holder that can't be loaded at all fails the check.
            error = error.getCause() != null ? error.getCause() : new IllegalAccessException(String.valueOf(error));

            try {
                throw error;
            } catch (IllegalAccessException e) {
                decodeString(33, resourceNameTable[13], resourceNameTable[38]);
                e.getMessage();
                throw e;
            } catch (Throwable other) {
                throw sneakyThrow(other);
            }
        }

        try {
            Class<?> uninstrumentedResourcesReflector = ReflectionHelper.forName("com.pelvinex.checkout.\u02CE");
            Field f = uninstrumentedResourcesReflector.getDeclaredField("\u02CA");
            // Reads the instance field from the object created above; a failure here goes to the
            // Throwable handler and leaves through sneakyThrow.
            Object val = f.get(res_XML);
            ArrayMap<Integer, String> uninstrumentedResources = (ArrayMap<Integer, String>) val;
            for (int resId : uninstrumentedResources.keySet()) {
                Class<?> hashMapReflector = ReflectionHelper.forName("com.pelvinex.checkout" +
                        ".\u02CE");
                // getField finds only public fields, unlike getDeclaredField above; the map read
                // here is what checkResource receives as the expected-digest table.
                Field integerToString = hashMapReflector.getField("\u02CA");
                Object unInstrumentedResources = integerToString.get(res_XML);
                ArrayMap<Integer, String> hashMap = (ArrayMap<Integer, String>) unInstrumentedResources;
                if (!checkResource(resId, res, hashMap)) {
                    // The message is a prefix built from the table followed by the entry name of
                    // the failing resource, so the report names which XML file failed.
                    throw new IllegalAccessException(decodeString(196, resourceNameTable[78],
                            resourceNameTable[84])
                            + res.getResourceEntryName(resId));
                }
            }
        } catch (IllegalAccessException e) {
            decodeString(33, resourceNameTable[13], resourceNameTable[38]);
            e.getMessage();
            throw e;
        } catch (Throwable other) {
            throw sneakyThrow(other);
        }
    }

    /**
     * Signed deltas read by decodeString. Each call reads from offset + 5 onward, one byte per
     * output character after the first, so offset plus length must stay inside the table or the
     * read throws ArrayIndexOutOfBoundsException.
     */
    private static final byte[] resourceNameTable = {
            70, -78, -36, -59, 45, 7, -8, -7, 11, -70, 78, -83, 71, 4, 6, -9, -67, 68, 13, -1, 4, -14,
            18, -8, 11, -3, 0, -77, 46, -8, -14, -20, 71, 10, 4, -81, 27, -25, 20, 15, -3, 7, -2,
            -14, 3, -68, 42, 38, 7, -14, 3, 12, -8, 12, 6, -88, 68, 6, -2, -1, 9, -74, 71, -4, 9,
            4, -6, 0, -67, 27, -25, 46, 1, -2, 4, -81, 88, -14, 2, 4, -6, -68, 87, -16, 14, -8, -2,
            20, -15, 6, -6, -70, 83, -12, 15, -3, 7, -2, -14, 3, -42, -25, -12, 46, -8, -14, -20, 77,
            4, -13, 4, 2, 0, -67, 14, 20, 15, -3, 7, -2, -14, 3, -68, 73, -6, 19, -82, 67, 4,
            1, 10, -77, 85, -18, 13, 4, -10, 14, -12, 0, -67, 88, -13, 12, -11, -45, -25, 16, 14, -8,
            -2, 20, -15, 6, -6, -70, 83, -12, 15, -3, 7, -2, -14, 3, -42, -25, 20, 15, -3, 7,
            -2, -14, 3, -68, 88, -21, 19, -82, 84, 3, -17, 1, 3, 15, 1, -12, 16, -8, 1, 14,
            -88, 87, -16, 14, -8, -2, 4, -3, 0, -41, -25, 14, 13, 4, -10, 14, -12, 0, -67, 83, -12,
            15, -3, 7, -2, -14, 3, -68, 71, 10, 7, -6, -9, -67, 71, 10, 4, -81, 36, -13, 4,
            2, 0, -67, 83, -12, 15, -3, 7, -2, -14, 3, -68, 57, -10, 0, -43, 30, -28
    };

    // Decodes an obfuscated string from the resource name table.
    private static String decodeString(int offset, int seed, int size) {
        // The output length is size + 14, so size 0 yields 14 characters. A size below -13 leaves
        // no room for the first character written.
        int length = size + 14;
        int byteAtIndex = offset + 4;
        // The first character is 86 - seed, and each later one adds the next table byte minus 1;
        // for example seed 0 and table byte 5 give 86, then 90.
        int charValue = 86 - seed;
        int index = -1;
        byte[] storage = resourceNameTable;
        byte[] decoded = new byte[length];
        int last = length - 1;

        while (true) {
            index++;
            byteAtIndex++;
            decoded[index] = (byte) charValue;
            if (index == last) {
                // The String(byte[], int) constructor sets each char's high byte to 0, so every
                // byte maps to one char in the range 0 to 255; intern() returns the pooled copy.
                return (new String(decoded, 0)).intern();
            }
            charValue = charValue + storage[byteAtIndex] - 1;
        }

    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as-is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)" so the
        // compiler treats the branch as ending.
        throw (T) thrown;
    }
}
