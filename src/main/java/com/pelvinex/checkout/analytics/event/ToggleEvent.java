package com.pelvinex.checkout.analytics.event;

import com.pelvinex.checkout.fragment.AnalyticsSubject;

/**
 * A switch turned on or off; matching tells whether it kept its earlier state.
 */
public class ToggleEvent extends FlowEvent {

    public ToggleEvent(ToggleType type, AnalyticsSubject subject) {
        super(type, subject);
    }

    public ToggleEvent setState(ToggleState state) {
        setLabel(state.name());
        return this;
    }

    public ToggleEvent setMatching(boolean matching) {
        set("matching", String.valueOf(matching));
        return this;
    }
}
