/*
 * Copies the CVV text into the fragment after each change and sends a field analytics event.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.analytics.AnalyticsEvents;
import com.pelvinex.checkout.model.CardBrand;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class CvvTextWatcher extends SimpleTextWatcher {
    private AddPaymentMethodFragment fragment = null;

    CvvTextWatcher(final AddPaymentMethodFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void afterTextChanged(final Editable s) {
        fragment.cvv = fragment.readText(fragment.cvvField, fragment.cvv);
        // move on to the nickname once the security code is complete and valid
        if (!(fragment.fieldValidity.get(fragment.cvvField.getId())
                && (!CardBrand.AMEX.equals(fragment.detectedBrand) || s.length() != 4)
                && (CardBrand.AMEX.equals(fragment.detectedBrand) || s.length() != 3))
                && fragment.validateCvv()) {
            // Reached when the field was invalid before, or when its length equals the guessed
            // brand's code length (4 for AMEX, 3 otherwise), and validateCvv passes. For example,
            // this happens on the third digit of a non-AMEX card in a valid field.
            fragment.nicknameField.requestFocus();
            fragment.cvvField.setError(null);
        }
        AnalyticsTracker.sendViewEvent(AnalyticsEvents.FieldEvent.SECURITY_CODE, fragment.visaFlow);
    }
}
