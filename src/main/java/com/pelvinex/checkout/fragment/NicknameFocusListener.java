/*
 * On losing focus, runs the fragment's nickname check, stores the result under the field's id in
 * the fragment's validity map, and marks the field with the nickname error when it fails. On every
 * focus change it then updates the hint label with the primary and secondary hint strings.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.utils.CheckoutTextUtils;

/**
 * Validates the nickname when it loses focus and keeps its hint label in step with the focus.
 */
final class NicknameFocusListener extends BaseCheckoutFragment.FocusListener {
    private AddPaymentMethodFragment fragment = null;

    NicknameFocusListener(final AddPaymentMethodFragment fragment) {
        // FocusListener is an inner class of BaseCheckoutFragment, so its constructor needs an
        // enclosing instance; the qualified super call supplies the given fragment.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public final void onFieldFocusChanged(final View v, final boolean hasFocus) {
        if (!hasFocus) {
            final boolean valid = fragment.validateNickname();
            fragment.fieldValidity.put(fragment.nicknameField.getId(), valid);
            if (!valid) {
                CheckoutTextUtils.applyFieldError(fragment.nicknameField, fragment.nicknameError);
            }
        }
        fragment.applyHintLabel(fragment.nicknameField, fragment.nicknameHint,
                R.string.com_pelvinex_checkout_pi_et_card_nickname_hint,
                R.string.com_pelvinex_checkout_pi_et_card_nickname_secondary_hint, hasFocus);
    }
}
