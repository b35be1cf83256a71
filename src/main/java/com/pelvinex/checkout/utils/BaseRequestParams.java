/*
 * Builds the common request fields for checkout calls by writing them into an ArrayMap. The keys,
 * and some values, are rebuilt at run time from a byte table. putDeviceInfo writes device,
 * configuration and merchant fields and then calls putExtraInfo, which adds fixed pairs and a
 * timestamp. sanitize runs one table-built replacement over a string.
 */
package com.pelvinex.checkout.utils;

import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.pelvinex.checkout.VisaLibrary;

public abstract class BaseRequestParams {
  private static final int seed = 39;

  protected BaseRequestParams() {}

  /**
   * Reads VisaLibrary.getInstance() and CheckoutSettings.getEnvironmentConfig() on every call, so
   * both must already return non-null objects or a NullPointerException is thrown. ArrayMap.put
   * replaces the value for a key that is already present.
   */
  protected static void putDeviceInfo(ArrayMap map) {
    map.put(decode(lookupBytes[10],
            lookupBytes[113], -lookupBytes[38]), Build
            .VERSION.RELEASE);
    map.put(decode(lookupBytes[93],
            lookupBytes[113], lookupBytes[113] & 247), Build
            .VERSION.SDK_INT);
    map.put(decode(lookupBytes[39],
            lookupBytes[113], lookupBytes[10]), ConfigStrings.configValue05);
    // The value joins Build.BRAND and Build.MODEL with a table-built separator between them.
    map.put(decode(-lookupBytes[19], lookupBytes[113], lookupBytes[37]),
            Build.BRAND + decode(-lookupBytes[18],
                    lookupBytes[93],
                    lookupBytes[93] | 37) + Build.MODEL);
    map.put(decode(
            lookupBytes[13], lookupBytes[113], 110),
            decode(lookupBytes[17],
                    seed & 249, 84));
    map.put(decode(lookupBytes[102],
            seed - 2, lookupBytes[93]), CheckoutSettings
            .getEnvironmentConfig().getServicesBaseUrl());
    map.put(decode(lookupBytes[39],
            88, -lookupBytes[35]),
            VisaLibrary.getInstance().getMerchantApiKey());
    map.put(decode(
            lookupBytes[102], lookupBytes[102] | 40, 98),
            VisaLibrary.getInstance().getExternalClientId());
    map.put(decode(-lookupBytes[49],
            lookupBytes[113], lookupBytes[108]),
            VisaLibrary.getInstance().getMerchantId());
    // Runs last, so if one of its keys matches a key written above, its value replaces the earlier
    // one.
    putExtraInfo(map);
  }

  protected static void putExtraInfo(ArrayMap map) {
    map.put(decode(
            -lookupBytes[18], seed | 8, 83),
            decode(lookupBytes[13],
                    lookupBytes[113], lookupBytes[113] << 1));
    map.put(decode(
            -lookupBytes[18], 52, 90),
            decode(-lookupBytes[18],
                    seed - 2, 83));
    map.put(decode(lookupBytes[102],
            lookupBytes[102] | 34, (lookupBytes[102] | 34) << 1),
            decode(lookupBytes[102],
                    seed | 8, 118));
    // Read at call time, so every call stores a new millisecond value.
    map.put(decode(-lookupBytes[49],
            52, 83),
            System.currentTimeMillis());
  }

  /**
   * Null input gives an empty string. Otherwise replaceAll treats the first decoded string as a
   * regular expression and puts the second in place of each match.
   */
  protected static String sanitize(String value) {
    return value == null ? "" : value.replaceAll(
            decode(lookupBytes[13],
                    lookupBytes[13] | 49, 102),
            decode(-lookupBytes[18],
                    lookupBytes[93], lookupBytes[93] | 37));
  }

  // Rebuilds a string from the lookup table.
  private static String decode(int lengthArg, int first, int indexArg) {
    // Output length is 19 - lengthArg. The first byte is first + 32, and each later byte is the
    // previous one minus table[index] minus 5, reading from indexArg + 4 upward. For example,
    // lengthArg 17 gives two bytes. The (byte) cast wraps any value outside -128..127.
    int size = 19 - lengthArg;
    byte[] table = lookupBytes;
    byte[] out = new byte[size];
    int last = size - 1;
    int value = first + 32;
    int index = indexArg + 4;
    int pos = 0;
    while (true) {
      out[pos] = (byte) value;
      if (pos == last) {
        // With a high byte of 0, this String constructor maps each byte b to the char (b & 0xff).
        // intern returns the shared pooled instance.
        return new String(out, 0).intern();
      }
      pos++;
      byte step = table[index];
      index++;
      value = value - step - 5;
    }
  }

  /**
   * Entries serve both as call arguments and as step values, so changing one entry can change
   * several keys at once.
   */
  private static final byte[] lookupBytes = new byte[] { 115, 121, -109, -95, -14, -13, -7, 8, -12, -8, 2, -31, 7, 10, -12, -25, 4, 12, -18, -6, 5,
          -11, -4, 3, 70, -69, 3, -18, 10, -10, 2, -18, -11, 66, -57, -20, 2, 55, -67, 1, -25, -7, 8, -12, -8, 2, -31, 11, -9, -17, 25, -20, 2, -27, 14, 2, -22, 12, -12, -7, 8, -12, -8, 2,
          -31, 22, -6, -22, 8, 1,
          -7, -7, 8, -12, -8, 2, -31, 11, -9, -17, 4, 12, -18, -6, 5, -11, -4, -4, -18, 5, -19, -2, 1, 0, -7, 8, -12, -8, 2, -19, 10, -12, 16, -14, -7, -10, -6, -29, 19, -23, 13, -27, 16, 45, -7, 8,
          -12, -8, 2, -31, 11, -9, -11, -4 };
}
