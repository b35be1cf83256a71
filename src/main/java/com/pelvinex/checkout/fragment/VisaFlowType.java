/*
 * Each constant reports its name in lower case under Locale.US, so SIGN_IN reports sign_in
 * whatever the device locale.
 */
package com.pelvinex.checkout.fragment;

import java.util.Locale;

/**
 * The screens and flows a fragment reports itself as (BaseCheckoutFragment.visaFlow).
 */
public enum VisaFlowType implements AnalyticsSubject {
    DEFAULT, NONE, AUTHENTICATED, GUEST, PRIMARY, SESSION_EXPIRED, TERMS_UPDATE, DELETE_PAYMENT, DELETE_ADDRESS,
    INITIAL, TOKEN_PRESENT, FORGOT_PASSWORD, CODE_NOT_SENT, CODE_EXPIRED, CREATE_PASSWORD, DEVICE_LOCKED,
    ADDRESS_SUGGESTION, ADDRESS_VERIFICATION, THREE_DS_PAGE, LINKED_PAGE, ALTERNATE_LINKED_PAGE, DIGITAL, WALLET,
    SIGN_IN, SIGN_UP, ADD_ADDRESS, EDIT_ADDRESS;

    @Override
    public String getName() {
        return name().toLowerCase(Locale.US);
    }
}
