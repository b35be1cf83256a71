package com.pelvinex.checkout.model.api.dd;

/**
 * What a risk-checked request is for.
 */
public enum ContextTypeEnum {
    CHALLENGE_ADVICE, FORGOT_PASSWORD, LOGIN, ENROLL
}
