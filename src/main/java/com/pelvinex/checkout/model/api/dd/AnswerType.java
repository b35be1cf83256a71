package com.pelvinex.checkout.model.api.dd;

/**
 * How an answer is typed: free text or a date.
 */
public enum AnswerType {
    TYPE_IN, TYPE_DATE_IN
}
