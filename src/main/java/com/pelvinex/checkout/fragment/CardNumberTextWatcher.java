package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.utils.SimpleTextWatcher;

/**
 * Revalidates a card number that was marked invalid on each change and drops the pre-populated
 * mark once the form has changed. The formatter's listener handles brand detection.
 */
final class CardNumberTextWatcher extends SimpleTextWatcher {
    private AddPaymentMethodFragment fragment = null;

    CardNumberTextWatcher(final AddPaymentMethodFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void afterTextChanged(final Editable s) {
        final int id = fragment.cardNumberField.getId();
        if (!fragment.fieldValidity.get(id) && fragment.validateCardNumber()) {
            fragment.fieldValidity.put(id, true);
            fragment.cardNumberField.setError(null);
        }
        if (fragment.dirty && fragment.cardNumberField.isPrePopulated()) {
            fragment.cardNumberField.setPrePopulatedFlag(false);
        }
    }
}
