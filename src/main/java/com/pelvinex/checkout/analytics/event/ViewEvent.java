/*
 * A view event that passes its view event type and subject straight to FlowEvent.
 */
package com.pelvinex.checkout.analytics.event;

import com.pelvinex.checkout.fragment.AnalyticsSubject;

public class ViewEvent extends FlowEvent {

    public ViewEvent(ViewEventType type, AnalyticsSubject subject) {
        super(type, subject);
    }
}
