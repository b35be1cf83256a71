/*
 * Ties the card number field's focus to AddPaymentMethodFragment's record of valid fields, keyed
 * by field id. Leaving the field refreshes the card brand, validates, stores the result and shows
 * the error text on failure. Entering a field marked invalid restores only the error background.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.utils.CheckoutTextUtils;

/**
 * Validates the card number when it loses focus and keeps its hint label in step with the focus.
 */
final class CardNumberFocusListener extends BaseCheckoutFragment.FocusListener {
    private AddPaymentMethodFragment fragment = null;

    CardNumberFocusListener(final AddPaymentMethodFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public final void onFieldFocusChanged(final View v, final boolean hasFocus) {
        if (!hasFocus) {
            fragment.refreshCardBrand();
            final boolean valid = fragment.validateCardNumber();
            // Stored for valid results too; CardNumberTextWatcher reads this entry to decide
            // whether to revalidate while typing.
            fragment.fieldValidity.put(fragment.cardNumberField.getId(), valid);
            if (!valid) {
                CheckoutTextUtils.applyFieldError(fragment.cardNumberField, fragment.cardNumberError);
            }
        } else if (!fragment.fieldValidity.get(fragment.cardNumberField.getId())) {
            CheckoutTextUtils.setErrorBackground(fragment.cardNumberField, true);
        }
        fragment.applyHintLabel(fragment.cardNumberField, fragment.cardNumberHint,
                fragment.getString(R.string.com_pelvinex_checkout_pi_et_card_number_hint), null, hasFocus);
    }
}
