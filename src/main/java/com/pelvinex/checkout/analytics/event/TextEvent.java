/*
 * Records a value the user picks as text: the category is the subject's name, the action is the
 * type's name, and the text is the label.
 */
package com.pelvinex.checkout.analytics.event;

import com.pelvinex.checkout.fragment.AnalyticsSubject;

public class TextEvent extends FlowEvent {

    public TextEvent(TextEventType type, AnalyticsSubject subject) {
        super(type, subject);
    }

    /**
     * Returns this so the call can chain.
     */
    public TextEvent setText(String text) {
        setLabel(text);
        return this;
    }
}
