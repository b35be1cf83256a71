/*
 * Holds string constants that are rebuilt from the byte table when the class initializes, each
 * produced by decodeString from three small integers. Static initializers run in text order, so
 * the table and decodeSeed must be assigned before any field or block that calls decodeString.
 */
package com.pelvinex.checkout.utils;

import com.pelvinex.checkout.core.ConfigBase;

public final class ConfigStrings extends ConfigBase {

  /**
   * decodeString reads this table as a list of differences. A string of len characters reads
   * indices clearByte3 + 5 through clearByte3 + len + 3, and that range must lie inside the table
   * or class initialization fails.
   */
  private static final byte encodedBytes[] = {
      37, 73, 34, -88, -4, -7, -3, -5, -22, 0, 1, -19, 7, 0, -22, -18, 0, 19, -34, 1,
      -40, -5, -19, 8, -19, -5, 34, -34, -10, 4, 47, -40, -5, -19, 8, -19, -5, 34, -34, -10, 4, 46, -40, -5, -19,
      8, -19, -5, 34, -34, -10, 4, 45, -20, -12, -4, -11, -2, -29, -12, -4, 4, -1, -10, -38, 14, -24, 10, -4, -6,
      -9, 0, -4, -9, -1, -5, -10, 3, -14, 4, -49, -11, 2, -11, -3, -12, 49, -49, 6, -6, -43, -16, -10, 6, -15, 4,
      3, -4, -8, -2, -5, -22, 10, -24, -17, -22, 10, -24, -19, -6, 14, -24, -6, -3, -4, -8, -9, -6, -6, 0, -25, 4,
      -13, -4, -6, -4, -5, 14, -6, -4, -10, -16, 46, -40, -5, -19, 8, -19, -5, 37, -32, -24, -17, 3
    };

  /**
   * Combined with bit masks to form arguments. For example, 249 & 0x2f is 41, 249 & 0x3f is 57,
   * and 249 >>> 1 is 124.
   */
  private static int decodeSeed = 249;

  public static String VISA_SDK_VERSION = decodeString(encodedBytes[67],encodedBytes[9],encodedBytes[9] | 0x5a);
  public static String DEVICE_TYPE_TABLET = decodeString(encodedBytes[88],53,encodedBytes[77]);
  public static String DEVICE_TYPE_PHONE = decodeString(encodedBytes[67],decodeSeed & 0x2f,-encodedBytes[3]);
  public static String DEFAULT_TRACKING_KEY = decodeString(encodedBytes[67],encodedBytes[2],encodedBytes[2] | 0x58);
  public static String configValue05 = decodeString(encodedBytes[67],68,decodeSeed & 0x3f);

  // decoded values that are not kept
  static {
    // These calls run during class initialization just like the field initializers. An argument
    // that indexes outside the table here would throw and stop the class from loading.
    decodeString(encodedBytes[12],encodedBytes[77],decodeSeed & 0x16e);
    decodeString(-encodedBytes[70],-encodedBytes[122],71);
    decodeString(encodedBytes[10],encodedBytes[10] | 0x34,-encodedBytes[94]);
    decodeString(encodedBytes[10],encodedBytes[10] | 0x34,(encodedBytes[10] | 0x34) >>> 1);
    decodeString(encodedBytes[10],encodedBytes[10] | 0x34,encodedBytes[0]);
  }

  public static String KEY_PERSON_NAME = decodeString(-encodedBytes[70],51,85);
  public static String KEY_CITY = decodeString(encodedBytes[23],encodedBytes[2]+1,(encodedBytes[2]+1) | 0x18);
  public static String KEY_STATE_PROVINCE_CODE = decodeString(encodedBytes[67],28,decodeSeed & 0x34);
  public static String returnUrlField = decodeString(encodedBytes[23],-encodedBytes[64],53);
  public static String KEY_POSTAL_CODE = decodeString(-encodedBytes[70],-encodedBytes[20],decodeSeed & 0x38e);
  public static String KEY_PHONE = decodeString(encodedBytes[82],encodedBytes[82] | 0x31,75);
  public static String KEY_COUNTRY_CODE = decodeString(encodedBytes[9],-encodedBytes[104],decodeSeed >>> 1);
  public static String KEY_IS_DEFAULT = decodeString(encodedBytes[88],-encodedBytes[15],decodeSeed & 0x174);
  public static String userId = decodeString(encodedBytes[88],encodedBytes[2],-encodedBytes[70]);
  public static String postDataField = decodeString(encodedBytes[23],-encodedBytes[64],decodeSeed & 0x160);
  public static String extraDataField = decodeString(encodedBytes[23],-encodedBytes[64],100);
  public static String threeDsResponseParam = decodeString(-encodedBytes[56],decodeSeed & 0x2f,encodedBytes[1]+1);
  public static String threeDsFailureCode = decodeString(-encodedBytes[70],69,encodedBytes[86]+1);
  public static String threeDsVerificationFailureCode = decodeString(-encodedBytes[70],69,109);
  public static String CODE_DIFFERENT_ADDRESS = decodeString(encodedBytes[23],69,118);
  public static String CODE_ONE_OR_MORE_DIFFERENT_CARD = decodeString(encodedBytes[23],69,encodedBytes[62]);
  public static String CODE_DIFFERENT_CARD_AND_ADDRESS = decodeString(encodedBytes[23],69,63);
  public static String CODE_DIFFERENT_CARD = decodeString(encodedBytes[23],69,92);
  public static String CODE_CANNOT_ACCEPT_DIFFERENT_CARD = decodeString(encodedBytes[23],69,67);

  /**
   * Decodes a string of 13 - clearByte1 bytes. The first byte is 118 - clearByte2,
   * each following byte is derived from the previous one and the bytes of
   * encodedBytes after index clearByte3 + 4.
   *
   * @return the decoded string.
   */
  private static String decodeString(int clearByte1, int clearByte2, int clearByte3) {

    // len is 13 - clearByte1, so clearByte1 must be at most 12: a value of 13 gives an empty array
    // whose first write fails, and larger values give a negative size. For example, clearByte1 = 5
    // gives 8 characters.
    final int len = 13 - clearByte1, rightShift = clearByte3+4;
    final byte eb[] = encodedBytes;
    byte f[] = new byte[len];

    // Each pass stores the current value, then, unless j is the last index, subtracts the table
    // entry at j + clearByte3 + 5 plus 5 more. The cast keeps only the low 8 bits of the int.
    for(int i=len-1,j=0,clearByte=118-clearByte2; ; j++) {
      f[j] = (byte) clearByte;
      if(i!=j)
        clearByte=clearByte-eb[j+rightShift+1] - 3 - 2;
      else
        break;
    }

    // The hibyte constructor makes each char the unsigned byte value with a zero high byte, so no
    // charset is involved. intern returns the pooled instance for equal strings.
    return new String(f, 0).intern();
  }
}
