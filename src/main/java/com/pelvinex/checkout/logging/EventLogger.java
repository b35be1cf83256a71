package com.pelvinex.checkout.logging;

/**
 * The event log the session close reaches before it names its event. The callers hand it no
 * event, so there is nothing buffered and flush() has nothing to send.
 */
public final class EventLogger {

    private static final EventLogger INSTANCE = new EventLogger();

    private EventLogger() {
    }

    public static EventLogger getInstance() {
        return INSTANCE;
    }

    public static void flush() {
    }
}
