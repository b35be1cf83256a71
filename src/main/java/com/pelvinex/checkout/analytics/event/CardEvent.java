/*
 * Builds a hit whose category is the subject's name and whose action is the card event type's
 * name.
 */
package com.pelvinex.checkout.analytics.event;

import com.pelvinex.checkout.fragment.AnalyticsSubject;

public class CardEvent extends FlowEvent {

    public CardEvent(CardEventType type, AnalyticsSubject subject) {
        super(type, subject);
    }
}
