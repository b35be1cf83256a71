package com.pelvinex.checkout.model.api.dd;

import java.util.List;

/**
 * One part of a challenge question: its label, how it is answered, and the options to pick from,
 * if any.
 */
public class SubQuestionList {

    private String subQuestionId;
    private String questionLabel;
    private AnswerType answerType;
    private List<String> answerOptions;

    public String getSubQuestionId() {
        return subQuestionId;
    }

    public String getQuestionLabel() {
        return questionLabel;
    }

    public AnswerType getAnswerType() {
        return answerType;
    }

    public List<String> getAnswerOptions() {
        return answerOptions;
    }
}
