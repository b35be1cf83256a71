/*
 * Response to answer verification holding tokens, a device id, a ChallengeStatus and an expiry.
 * getTcEntryInfos lazily creates tcEntryInfo, a list separate from the public tncEntryInfo.
 */
package com.pelvinex.checkout.model.api.dd;

import java.util.ArrayList;
import java.util.List;

public class VerifyChallengeAnswerResponse extends ChallengeUserInfo {

    public String access_token;
    public String refresh_token;
    public String deviceID;
    private ChallengeStatus status;
    public long expires_in;
    private List<TCEntry> tcEntryInfo;

    public List<TCEntry> tncEntryInfo;

    public ChallengeStatus getStatus() {
        return status;
    }

    public void setStatus(ChallengeStatus status) {
        this.status = status;
    }

    public List<TCEntry> getTcEntryInfos() {
        if (this.tcEntryInfo == null)
            this.tcEntryInfo = new ArrayList<>();
        return this.tcEntryInfo;
    }
}
