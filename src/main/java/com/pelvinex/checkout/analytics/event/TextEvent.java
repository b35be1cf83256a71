package com.pelvinex.checkout.analytics.event;

import com.pelvinex.checkout.fragment.AnalyticsSubject;

public class TextEvent extends FlowEvent {

    public TextEvent(TextEventType type, AnalyticsSubject style) {
        super(type, style);
    }

    public TextEvent setText(String text) {
        setLabel(text);
        return this;
    }
}
