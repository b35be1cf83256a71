/*
 * A request body that holds the new user's details in a nested Vuser and the risk context of the
 * call. Callers fill both through setters, and of the nested fields only the email address can be
 * read back.
 */
package com.pelvinex.checkout.model.api;

import com.pelvinex.checkout.model.api.dd.RequestContext;

/**
 * Creates an account for the user described in vuser.
 */
public class EnrollUserRequest {

    /**
     * Null until setVuser is called. getVuser returns this same object, so changes made through it
     * change the request.
     */
    private Vuser vuser;
    private RequestContext context;

    public Vuser getVuser() {
        return vuser;
    }

    public void setVuser(Vuser vuser) {
        this.vuser = vuser;
    }

    public void setContext(RequestContext context) {
        this.context = context;
    }

    /**
     * The new user: signed in by email address or mobile number, with where to reach them.
     */
    public static class Vuser {

        private String emailAddress;
        /**
         * Stored apart from phoneNumber, so setting one leaves the other null.
         */
        private String mobileNumber;
        private String phoneNumber;
        private String stateProvinceCode;
        private String countryCode;
        private String nationalId;
        private String locale;
        /**
         * A primitive, so it stays false unless setContactBySms(true) is called.
         */
        private boolean contactBySms;

        public String getEmailAddress() {
            return emailAddress;
        }

        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }

        public void setMobileNumber(String mobileNumber) {
            this.mobileNumber = mobileNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public void setStateProvinceCode(String stateProvinceCode) {
            this.stateProvinceCode = stateProvinceCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public void setNationalId(String nationalId) {
            this.nationalId = nationalId;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        public void setContactBySms(boolean contactBySms) {
            this.contactBySms = contactBySms;
        }
    }
}
