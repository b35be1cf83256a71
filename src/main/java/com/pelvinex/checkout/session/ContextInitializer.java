package com.pelvinex.checkout.session;

import android.content.Context;

/**
 * The last init step, for what needs the application context: analytics and the crash handler.
 */
final class ContextInitializer {

    private ContextInitializer() {
    }

    static void initialize(Context context) {
        AnalyticsTracker.initialize(context);
        CrashReporter.getInstance().installHandler();
    }
}
