package com.pelvinex.checkout.analytics.event;

import com.pelvinex.checkout.fragment.ButtonStyle;

public class ViewEvent extends FlowEvent {

    public ViewEvent(ViewEventType type, ButtonStyle style) {
        super(type, style);
    }
}
