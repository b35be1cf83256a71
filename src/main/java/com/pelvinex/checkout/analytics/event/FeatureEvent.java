/*
 * Reports a feature under category "feature", with the type's name as the action and the label
 * "enabled" or "disabled".
 */
package com.pelvinex.checkout.analytics.event;

public class FeatureEvent extends FlowEvent {

    public FeatureEvent(FeatureType type, boolean enabled) {
        super("feature", type.getName());
        setLabel(enabled ? "enabled" : "disabled");
    }
}
