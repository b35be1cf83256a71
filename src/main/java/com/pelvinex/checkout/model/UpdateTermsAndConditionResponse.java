/*
 * Holds a token response: an access token, a refresh token and a numeric expires_in as public
 * fields, plus a terms acceptance status behind a getter and setter.
 */
package com.pelvinex.checkout.model;

public class UpdateTermsAndConditionResponse {

    public String access_token;

    public String refresh_token;

    public long expires_in;

    private TCAcceptanceStatus status;

    public TCAcceptanceStatus getStatus() {
        return status;
    }

    public void setStatus(TCAcceptanceStatus status) {
        this.status = status;
    }

}
