package com.pelvinex.checkout.model.api;

import com.pelvinex.checkout.model.api.dd.RequestContext;

/**
 * Asks for a password reset code to be sent to the user.
 */
public class UserLostPasswordRequest {

    private String userName;
    private String sessionId;
    private RequestContext context;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setContext(RequestContext context) {
        this.context = context;
    }
}
