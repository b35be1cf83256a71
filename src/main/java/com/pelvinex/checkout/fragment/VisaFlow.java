package com.pelvinex.checkout.fragment;

import java.util.Locale;

/**
 * Flows reported by the payment method and password screens.
 */
public enum VisaFlow implements AnalyticsSubject {
    ADD_PAYMENT_METHOD, EDIT_PAYMENT_METHOD, forgotPasword;

    @Override
    public String getName() {
        return name().toLowerCase(Locale.US);
    }
}
