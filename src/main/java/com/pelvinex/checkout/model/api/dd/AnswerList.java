/*
 * Pairs one sub-question id with the user's answer and how it was typed. The id can only be set,
 * while answer and type have both getters and setters.
 */
package com.pelvinex.checkout.model.api.dd;

/**
 * The answer to one sub-question.
 */
public class AnswerList {

    private String subQuestionId;
    private String answer;
    /**
     * Null until set; AnswerType has only TYPE_IN and TYPE_DATE_IN.
     */
    private AnswerType answerType;

    public void setSubQuestionId(String subQuestionId) {
        this.subQuestionId = subQuestionId;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public AnswerType getAnswerType() {
        return answerType;
    }

    public void setAnswerType(AnswerType answerType) {
        this.answerType = answerType;
    }
}
