package com.pelvinex.checkout.model.api.dd;

/**
 * The outcome of a sign-in or challenge answer.
 */
public enum ChallengeStatus {
    SUCCESS, CHALLENGE, ACCEPT_NEW_TERMS
}
