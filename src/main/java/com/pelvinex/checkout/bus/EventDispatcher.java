package com.pelvinex.checkout.bus;

/**
 * The review screen's name for the checkout bus.
 */
public final class EventDispatcher {

    public static final EventBusHolder instance = EventBusHolder.INSTANCE;

    private EventDispatcher() {
    }
}
