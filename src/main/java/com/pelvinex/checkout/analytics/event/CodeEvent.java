package com.pelvinex.checkout.analytics.event;

import com.pelvinex.checkout.fragment.AnalyticsSubject;

/**
 * A result code met on a screen, with its message as the label.
 */
public class CodeEvent extends FlowEvent {

    public CodeEvent(String code, String message, AnalyticsSubject subject) {
        super(subject.getName(), code);
        setLabel(message);
    }
}
