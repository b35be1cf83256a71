package com.pelvinex.checkout.analytics.event;

/**
 * An action a user takes. MAIN actions get the main category; EXTENDED ones carry the SET flag.
 */
public interface ActionType extends EventType {

    ActionType MAIN = Kind.MAIN;
    ActionType EXTENDED = Kind.EXTENDED;

    enum Kind implements ActionType {
        MAIN, EXTENDED
    }
}
