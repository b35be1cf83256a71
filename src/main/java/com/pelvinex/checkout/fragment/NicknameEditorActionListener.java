/*
 * On the keyboard's done action, trims outer spaces from the nickname text. Sign-up flows then
 * submit the form directly, while others only hide the keyboard.
 */
package com.pelvinex.checkout.fragment;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.pelvinex.checkout.utils.CheckoutTextUtils;

final class NicknameEditorActionListener implements TextView.OnEditorActionListener {
    private AddPaymentMethodFragment fragment = null;

    NicknameEditorActionListener(final AddPaymentMethodFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // make sure any extra spaces at the beginning or end are trimmed away
            fragment.nicknameField.setText(CheckoutTextUtils.getTrimmedText(fragment.nicknameField));
            if (fragment.isSignUpFlow) {
                fragment.submitPaymentInstrument();
            } else {
                AddPaymentMethodFragment.requireVisaActivity().showOrHideKeyboard(fragment.nicknameField, false);
            }
        }
        // Returning false leaves the action unconsumed, so the default handling still runs.
        return false;
    }
}
