package com.pelvinex.checkout.analytics.event;

import com.pelvinex.checkout.fragment.ButtonStyle;

public class TextEvent extends FlowEvent {

    public TextEvent(TextEventType type, ButtonStyle style) {
        super(type, style);
    }

    public TextEvent setText(String text) {
        setLabel(text);
        return this;
    }
}
