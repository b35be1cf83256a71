/*
 * Ties the expiration field's focus to the payment form's record of valid fields, keyed by field
 * id. Leaving the field validates it, stores the result and shows the error text on failure.
 * Entering a field marked invalid restores only the error background, without validating again.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.utils.CheckoutTextUtils;

/**
 * Validates the expiration date when it loses focus and keeps its hint label in step with the
 * focus.
 */
final class ExpirationFocusListener extends BaseCheckoutFragment.FocusListener {
    private AddPaymentMethodFragment fragment = null;

    ExpirationFocusListener(final AddPaymentMethodFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public final void onFieldFocusChanged(final View v, final boolean hasFocus) {
        if (!hasFocus) {
            final boolean valid = fragment.validateExpiration();
            fragment.fieldValidity.put(fragment.expirationField.getId(), valid);
            if (!valid) {
                CheckoutTextUtils.applyFieldError(fragment.expirationField, fragment.expirationError);
            }
        } else if (!fragment.fieldValidity.get(fragment.expirationField.getId())) {
            CheckoutTextUtils.setErrorBackground(fragment.expirationField, true);
        }
        // Hint and secondary hint go in as string resource ids, where the card number field passes
        // a resolved string and null.
        fragment.applyHintLabel(fragment.expirationField, fragment.expirationHint,
                R.string.com_pelvinex_checkout_pi_et_card_expiration_hint,
                R.string.com_pelvinex_checkout_pi_et_card_expiration_secondary_hint, hasFocus);
    }
}
