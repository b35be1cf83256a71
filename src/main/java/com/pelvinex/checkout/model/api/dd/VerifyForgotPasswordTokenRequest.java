/*
 * Holds the user name, the reset code received and the risk context for checking that code. All
 * three are set through setters and have no getters.
 */
package com.pelvinex.checkout.model.api.dd;

/**
 * Checks the reset code (the activation token) the user received.
 */
public class VerifyForgotPasswordTokenRequest {

    private String userName;
    private String activationToken;
    private RequestContext context;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setActivationToken(String activationToken) {
        this.activationToken = activationToken;
    }

    public void setContext(RequestContext context) {
        this.context = context;
    }
}
