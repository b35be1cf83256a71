package com.pelvinex.checkout.model.api;

import com.pelvinex.checkout.model.api.dd.ChallengeStatus;
import com.pelvinex.checkout.model.api.dd.ChallengeUserInfo;
import com.pelvinex.checkout.model.walletservices.external.common.Response;

/**
 * The outcome of a sign-in or password step: success, or the challenge to answer first.
 */
public class LoginResponse extends Response {

    private ChallengeStatus status;
    private ChallengeUserInfo challengeInfo;

    public ChallengeStatus getStatus() {
        return status;
    }

    public ChallengeUserInfo getChallengeInfo() {
        return challengeInfo;
    }
}
