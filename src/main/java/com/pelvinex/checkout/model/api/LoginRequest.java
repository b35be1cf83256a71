/*
 * Holds the user name, password and risk context for a password sign-in. Each is set through its
 * own setter, and none can be read back from this object.
 */
package com.pelvinex.checkout.model.api;

import com.pelvinex.checkout.model.api.dd.RequestContext;

/**
 * Signs a user in with a password.
 */
public class LoginRequest {

    private String userName;
    private String password;
    private RequestContext context;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setContext(RequestContext context) {
        this.context = context;
    }
}
