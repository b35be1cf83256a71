package com.pelvinex.checkout.metrics;

import com.pelvinex.checkout.analytics.event.ActionType;

/**
 * Actions of the review screen.
 */
public final class ActionEvents {

    private ActionEvents() {
    }

    /**
     * The pay button's action; getName() is its English label, so a button that reads "Pay"
     * reports PAY.
     */
    public enum PayButtonEvent implements ActionType {
        PAY, CONTINUE
    }
}
