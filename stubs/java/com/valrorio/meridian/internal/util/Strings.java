// Stand-in for the indoor-maps SDK's string helper.
package com.valrorio.meridian.internal.util;

public class Strings {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
