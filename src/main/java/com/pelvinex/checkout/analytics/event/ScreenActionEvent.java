package com.pelvinex.checkout.analytics.event;

import com.pelvinex.checkout.fragment.AnalyticsSubject;

/**
 * An action taken on a screen: labelled with the screen's flow.
 */
public class ScreenActionEvent extends ActionEvent {

    public ScreenActionEvent(ActionType type, AnalyticsSubject subject) {
        super(type);
        setLabel(subject.getName());
    }

    @Override
    public ScreenActionEvent setCategory(ActionCategory category) {
        super.setCategory(category);
        return this;
    }
}
