package com.pelvinex.checkout.analytics;

/**
 * Reached when the country changes, before the event is named. The callers hand it no event, so
 * there is no stored event to reset.
 */
public final class EventStore {

    private EventStore() {
    }

    public static void reset() {
    }
}
