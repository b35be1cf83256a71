package com.pelvinex.checkout.model.api.dd;

import com.pelvinex.checkout.fragment.AnalyticsSubject;

import java.util.Locale;

/**
 * Where a request or analytics event comes from: sent in request contexts, and reported as the
 * source of a payment-button tap.
 */
public enum EventSource implements AnalyticsSubject {
    LightboxTW, PAYMENT_BUTTON;

    @Override
    public String getName() {
        return name().toLowerCase(Locale.US);
    }
}
