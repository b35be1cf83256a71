package com.pelvinex.checkout.analytics.event;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvinex.checkout.fragment.AnalyticsSubject;

/**
 * An analytics hit of the checkout: the flow's name is the category and the event kind's name the
 * action.
 */
class FlowEvent extends HitBuilders.EventBuilder {

    FlowEvent(String category, String action) {
        setCategory(category);
        setAction(action);
    }

    FlowEvent(EventType type, AnalyticsSubject subject) {
        this(subject.getName(), type.getName());
    }

    public void setFlag(EventFlag flag) {
        set("flag", flag.name());
    }
}
