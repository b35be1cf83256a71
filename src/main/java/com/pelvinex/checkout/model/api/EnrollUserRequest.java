package com.pelvinex.checkout.model.api;

/**
 * Creates an account for the user described in vuser.
 */
public class EnrollUserRequest {

    private Vuser vuser;

    public Vuser getVuser() {
        return vuser;
    }

    public static class Vuser {

        private String emailAddress;

        public String getEmailAddress() {
            return emailAddress;
        }
    }
}
