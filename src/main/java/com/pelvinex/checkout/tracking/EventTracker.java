package com.pelvinex.checkout.tracking;

/**
 * The tracker the screens reach before they name an event. The callers hand it no event, so it
 * keeps nothing: Google Analytics hits go through session.AnalyticsTracker.
 */
public final class EventTracker {

    private static final EventTracker INSTANCE = new EventTracker();

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Called when a link leaves the screen; there is nothing pending to drop.
     */
    public static void clearTracker() {
    }
}
