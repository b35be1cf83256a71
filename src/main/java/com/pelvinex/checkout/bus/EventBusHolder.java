package com.pelvinex.checkout.bus;

import de.greenrobot.event.EventBus;

/**
 * The checkout's own bus, apart from EventBus.getDefault(): the host activity subscribes here for
 * the flow's navigation and result events. bus, mainEventBus and eventBus are other names for
 * INSTANCE. Results handed in through postEvent or processEvent stay sticky, so a subscriber that
 * registers later with registerSticky still gets them, until clear() drops them.
 */
public final class EventBusHolder extends EventBus {

    public static final EventBusHolder INSTANCE = new EventBusHolder();
    public static final EventBusHolder bus = INSTANCE;
    public static final EventBusHolder mainEventBus = INSTANCE;
    public static final EventBusHolder eventBus = INSTANCE;

    private EventBusHolder() {
    }

    public void postEvent(Object event) {
        postSticky(event);
    }

    public void processEvent(Object event) {
        postSticky(event);
    }

    /**
     * Drops the kept results, when a flow fails, goes back or closes.
     */
    public void clear() {
        removeAllStickyEvents();
    }

    public void notifyBackPressed() {
        clear();
    }
}
