package com.pelvinex.checkout.analytics.event;

/**
 * A feature or service step that is turned on or succeeds, or off or fails; MAIN features carry
 * the SET flag.
 */
public interface FeatureType extends EventType {

    FeatureType MAIN = Kind.MAIN;

    enum Kind implements FeatureType {
        MAIN
    }
}
