package com.pelvinex.checkout.analytics.event;

import com.pelvinex.checkout.fragment.ButtonStyle;

/**
 * A result code met on a screen, with its message as the label.
 */
public class CodeEvent extends FlowEvent {

    public CodeEvent(String code, String message, ButtonStyle style) {
        super(style.getName(), code);
        setLabel(message);
    }
}
