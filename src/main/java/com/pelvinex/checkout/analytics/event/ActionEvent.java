package com.pelvinex.checkout.analytics.event;

import java.util.Locale;

/**
 * An action outside a screen; its category tells main actions from the others.
 */
public class ActionEvent extends FlowEvent {

    public ActionEvent(ActionType type) {
        super("action", type.getName());
    }

    public ActionEvent setCategory(ActionCategory category) {
        setCategory(category.name().toLowerCase(Locale.US));
        return this;
    }
}
