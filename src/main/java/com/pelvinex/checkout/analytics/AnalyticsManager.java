package com.pelvinex.checkout.analytics;

/**
 * Reached when sign-up succeeds, before the event is named. The callers hand it no event, so
 * there is no state to reset.
 */
public final class AnalyticsManager {

    private AnalyticsManager() {
    }

    public static void reset() {
    }
}
