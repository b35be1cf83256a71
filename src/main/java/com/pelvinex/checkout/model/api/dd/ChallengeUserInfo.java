/*
 * Describes a step-up challenge and, because it extends Response, may also carry a responseStatus.
 * The three token fields and the locale have both getters and setters, so a challenge object can
 * be read or filled in. The question itself is a code, its text and a list of SubQuestionList
 * parts.
 */
package com.pelvinex.checkout.model.api.dd;

import com.pelvinex.checkout.model.walletservices.external.common.Response;

import java.util.List;

/**
 * A step-up challenge: the tokens that tie the answer to it, its locale, and the question with
 * its sub-questions. Replies that carry it may carry a failure status as well.
 */
public class ChallengeUserInfo extends Response {

    /**
     * smChallengeToken, tmSessionId and eventId are held as opaque text, with no parsing or checks
     * here.
     */
    private String smChallengeToken;
    private String tmSessionId;
    private String eventId;
    private String locale;
    private String questionCode;
    private String questionText;
    /**
     * Has no setter and may be null, so check it before iterating.
     */
    private List<SubQuestionList> subQuestionList;

    public String getSmChallengeToken() {
        return smChallengeToken;
    }

    public void setSmChallengeToken(String smChallengeToken) {
        this.smChallengeToken = smChallengeToken;
    }

    public String getTmSessionId() {
        return tmSessionId;
    }

    public void setTmSessionId(String tmSessionId) {
        this.tmSessionId = tmSessionId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getQuestionCode() {
        return questionCode;
    }

    public void setQuestionCode(String questionCode) {
        this.questionCode = questionCode;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public List<SubQuestionList> getSubQuestionList() {
        return subQuestionList;
    }
}
