package com.pelvinex.checkout.model.api;

import com.pelvinex.checkout.model.api.dd.ChallengeStatus;
import com.pelvinex.checkout.model.api.dd.ChallengeUserInfo;
import com.pelvinex.checkout.model.api.dd.TCEntry;
import com.pelvinex.checkout.model.walletservices.external.common.Response;

import java.util.List;

/**
 * The outcome of a sign-in or password step: success with the OAuth tokens, the challenge to
 * answer first, or the terms to accept (tcEntryInfo for a password sign-in, tncEntryInfo for an
 * OAuth one).
 */
public class LoginResponse extends Response {

    public String access_token;
    public String refresh_token;
    private ChallengeStatus status;
    private ChallengeUserInfo challengeInfo;
    private List<TCEntry> tcEntryInfo;
    private List<TCEntry> tncEntryInfo;

    public ChallengeStatus getStatus() {
        return status;
    }

    public ChallengeUserInfo getChallengeInfo() {
        return challengeInfo;
    }

    public List<TCEntry> getTcEntryInfo() {
        return tcEntryInfo;
    }

    public List<TCEntry> getTncEntryInfo() {
        return tncEntryInfo;
    }
}
