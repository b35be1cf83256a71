/*
 * Static wrappers that forward to android.util.Log with a tag from tagOf; a null message is logged
 * as "null" through String.valueOf.
 */
package com.cynetor.vncore.utils;

import android.util.Log;

/**
 * App log. The tag is a String, or any object whose simple class name becomes the tag.
 */
public class CyneTorLog {

    public static void d(Object tag, String message) {
        Log.d(tagOf(tag), String.valueOf(message));
    }

    public static void i(Object tag, String message) {
        Log.i(tagOf(tag), String.valueOf(message));
    }

    public static void v(Object tag, String message) {
        Log.v(tagOf(tag), String.valueOf(message));
    }

    public static void w(Object tag, String message) {
        Log.w(tagOf(tag), String.valueOf(message));
    }

    public static void e(Object tag, String message) {
        Log.e(tagOf(tag), String.valueOf(message));
    }

    public static void e(Object tag, String message, Throwable throwable) {
        Log.e(tagOf(tag), String.valueOf(message), throwable);
    }

    /**
     * A null tag gives "AppLog" and a WebSocket instance gives "WebSocket"; an anonymous class has
     * an empty simple name, so it gives an empty tag.
     */
    private static String tagOf(Object tag) {
        if (tag == null) {
            return "AppLog";
        }
        return (tag instanceof String) ? (String)tag : tag.getClass().getSimpleName();
    }
}
