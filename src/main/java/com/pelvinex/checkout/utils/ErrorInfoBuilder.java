/*
 * Builds an error report map in this order: device fields from the inherited putDeviceInfo, fixed
 * entries whose keys and values come from decode, the sanitized stack trace, and the sanitized
 * message cut to 50 characters.
 */
package com.pelvinex.checkout.utils;

import android.support.v4.util.ArrayMap;

public final class ErrorInfoBuilder extends BaseRequestParams {

  public static ArrayMap buildErrorMap(Throwable throwable, String message) {

    ArrayMap map = new ArrayMap();

    // Device fields go in first, so any later put with an equal key replaces them.
    putDeviceInfo(map);

    map.put(decode(encodedBytes[17], encodedBytes[22], encodedBytes[6]),
        decode(10, 6, -encodedBytes[14]));

    map.put(decode(encodedBytes[18] - 1, -encodedBytes[10], encodedBytes[6]),
        decode(encodedBytes[2], encodedBytes[2], encodedBytes[2] | 8));

    map.put(decode(encodedBytes[18] - 1, encodedBytes[11], encodedBytes[11] - 1),
        decode(encodedBytes[18], encodedBytes[18] | 0x14, encodedBytes[13] - 1));

    String stackTrace = CheckoutTextUtils.stackTraceToString(throwable);
    map.put(decode(encodedBytes[18] - 1, encodedBytes[18] - 1, (encodedBytes[18] - 1) | 0x12),
        sanitize(stackTrace));

    String s = sanitize(message);

    // truncate the message to at most 50 characters
    if(s.length()>=50)
    {
      // A 60-character message becomes its first 50; one of exactly 50 is unchanged.
      s = s.substring(0,50);
    }

    map.put(decode(encodedBytes[6], encodedBytes[6] | 6, encodedBytes[18] - 1), s);

    return map;
  }

  private static final byte encodedBytes[] = {
      116, 57, 5, 39, 7, 2, 17, -15, 20, -9, -12, 19, -15, 15, -11,
      -11, 16, -1, 1, 1, 7, -12, 4, 19, -9, 8, 1, 19, -25, 
      19, -1, -7, 7, -5, 26, -26, 17, -15, 20, -9
    };

  /**
   * Produces 19 - dec bytes. The first is 88 - end, and each next byte adds the entry at start + 5
   * + i, minus 2, to the previous one. For example, dec = 16 gives 3 bytes read from two entries.
   */
  private static String decode(int start, int end, int dec)
  {
    int sz = 19-dec;
    byte[] ret = new byte[sz];
    int index = start+4;
    int value = 88-end;
    for ( int i=0; ; i++ ) {
      index++;
      ret[i] = (byte) value;
      if (i+1 == sz) {
        return new String(ret, 0).intern();
      }
      byte[] eb = encodedBytes;
      value += eb[index] - 2;
    }
  }
}
