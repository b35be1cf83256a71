package com.pelvinex.checkout.analytics.event;

import com.pelvinex.checkout.fragment.ButtonStyle;

public class CardEvent extends FlowEvent {

    public CardEvent(CardEventType type, ButtonStyle style) {
        super(type, style);
    }
}
