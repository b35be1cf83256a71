package com.pelvinex.checkout.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Simple utility class to check permission grants.
 */
public final class PermissionChecker {

  private final Context context;

  /**
   * Constructs a {@link PermissionChecker} object.
   *
   * @param context the context.
   */
  public PermissionChecker(Context context) {
    this.context = context;
  }

  /**
   * Checks if a permission has been granted by this application.
   *
   * @param permission the permission to check.
   * @return true if the permission has been granted.
   */
  public final boolean hasPermission(String permission) {
    // A null context or a null PackageManager reports the permission as not granted.
    boolean result = false;
    if (this.context != null) {
      PackageManager packageManager = context.getPackageManager();
      if (packageManager != null) {
        result = (packageManager.checkPermission(permission,
                this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
      }
    }
    return result;
  }

  /**
   * Checks if the primary required permission has been granted.
   *
   * @return true if permission is granted.
   */
  public final boolean hasPrimaryPermission() {
    // This and hasSecondaryPermission differ only in the selectors they pass. The result is
    // interned here because decodeString does not intern.
    return hasPermission(decodeString(encodedBytes[17], encodedBytes[17], encodedBytes[17] - 1).intern());
  }

  /**
   * Checks if the secondary permission has been granted.
   *
   * @return true if permission is granted.
   */
  public final boolean hasSecondaryPermission() {
    return hasPermission(decodeString(encodedBytes[17] - 1, encodedBytes[17] - 1, encodedBytes[17] - 1).intern());
  }

  private static final byte encodedBytes[] = {
      77, 12, 100, -112, -12, 11, -13, 4, 7, 6, 55, -65,
      12, -12, 6, 5, -9, 1, 11, -5, 2, 65, -20, 3,
      -11, 9, -12, 18, -12, 11, -13, 4, 7, 6, 55, -65,
      12, -12, 6, 5, -9, 1, 11, -5, 2, 65, -38, 3,
      15, -25, 26, -2, -4, 8, 3, -12, 3, -1, 10, -4,
      -5
    };

  /**
   * Length is 34 - 9 * lengthSelector, so lengthSelector must be at most 3; 2 gives 16 bytes and 3
   * gives 7. Reading starts at 28 - 24 * offsetSelector, so 0 gives 28 and 1 gives 4.
   */
  private static String decodeString(int offsetSelector, int lengthSelector, int charSelector) {
    final byte f[] = new byte[34 - lengthSelector * 9];
    int clearByte = charSelector * 4 + 97;
    for(int j = 0, index = 28 - offsetSelector * 24; ; j++, index++) {
      f[j] = (byte) clearByte;
      if(j + 1 == f.length)
        break;
      clearByte = clearByte - encodedBytes[index] + 1;
    }
    return new String(f, 0);
  }
}
