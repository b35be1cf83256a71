/*
 * Copies the expiration text into the fragment after each change. It validates when the field was
 * invalid before or holds five characters, and moves focus to the CVV on a pass.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.analytics.AnalyticsEvents;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class ExpirationTextWatcher extends SimpleTextWatcher {
    private AddPaymentMethodFragment fragment = null;

    ExpirationTextWatcher(final AddPaymentMethodFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void afterTextChanged(final Editable s) {
        fragment.expirationDate = fragment.readText(fragment.expirationField, fragment.expirationDate);
        // move on to the security code once the date is complete and valid
        if (!fragment.fieldValidity.get(fragment.expirationField.getId()) || s.length() == 5) {
            if (fragment.validateExpiration()) {
                fragment.cvvField.requestFocus();
            }
        }
        // Once the form is dirty, editing a pre-populated date clears that flag; every change also
        // sends a field analytics event.
        if (fragment.dirty && fragment.expirationField.isPrePopulated()) {
            fragment.expirationField.setPrePopulatedFlag(false);
        }
        AnalyticsTracker.sendViewEvent(AnalyticsEvents.FieldEvent.EXPIRATION_DATE, fragment.visaFlow);
    }
}
