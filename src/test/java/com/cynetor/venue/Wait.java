/*
 * Test and start helper: runs the app's main looper (Robolectric's) until a condition holds, while
 * the venue server stand-in and Volley's threads answer in the background.
 */
package com.cynetor.venue;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

public final class Wait {
    private Wait() {}

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }
}
