/*
 * Builds a screen-view hit whose category is the subject's name and whose action is the fixed text
 * "screen", with extra parameters added through chained setters.
 */
package com.pelvinex.checkout.analytics.event;

import com.pelvinex.checkout.fragment.AnalyticsSubject;

/**
 * A screen shown, with the session, the merchant and what is known of the user's name.
 */
public class ScreenEvent extends FlowEvent {

    public ScreenEvent(AnalyticsSubject subject) {
        super(subject.getName(), "screen");
    }

    /**
     * Each setter stores one custom parameter under its own key and returns this, so calls can
     * chain.
     */
    public ScreenEvent setSessionId(String sessionId) {
        set("sessionId", sessionId);
        return this;
    }

    public ScreenEvent setApiKey(String apiKey) {
        set("apiKey", apiKey);
        return this;
    }

    /**
     * Overridden only to return ScreenEvent, so a chain keeps its type after setLabel.
     */
    @Override
    public ScreenEvent setLabel(String label) {
        super.setLabel(label);
        return this;
    }

    /**
     * Sends the enum's name unchanged; a null format throws when name() is called.
     */
    public ScreenEvent setUsernameFormat(UsernameFormat format) {
        set("usernameFormat", format.name());
        return this;
    }

    public ScreenEvent setUsernameState(UsernameState state) {
        set("usernameState", state.name());
        return this;
    }

    /**
     * Stored as the text "true" or "false".
     */
    public ScreenEvent setHasUsername(boolean hasUsername) {
        set("hasUsername", String.valueOf(hasUsername));
        return this;
    }

    public ScreenEvent setLocale(String locale) {
        set("locale", locale);
        return this;
    }
}
