package com.pelvinex.checkout.metrics;

/**
 * The analytics session the forgot-password screen reaches before it names an event. The callers
 * hand it no event, so it keeps nothing.
 */
public final class AnalyticsSession {

    private static final AnalyticsSession INSTANCE = new AnalyticsSession();

    private AnalyticsSession() {
    }

    public static AnalyticsSession getInstance() {
        return INSTANCE;
    }
}
