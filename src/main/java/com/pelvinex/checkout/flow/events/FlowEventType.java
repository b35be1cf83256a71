package com.pelvinex.checkout.flow.events;

import com.pelvinex.checkout.analytics.event.ActionType;

/**
 * Actions on the text of a screen.
 */
public enum FlowEventType implements ActionType {
    LINK_CLICK
}
