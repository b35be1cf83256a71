/*
 * Reports a screenless event under category "generic", with the type's name as the action.
 */
package com.pelvinex.checkout.analytics.event;

public class GenericEvent extends FlowEvent {

    public GenericEvent(GenericEventType type) {
        super("generic", type.getName());
    }
}
