/*
 * Moves focus from the card number to the expiration field when the keyboard's next action is
 * pressed, and reports every other action as unconsumed so the default handling runs.
 */
package com.pelvinex.checkout.fragment;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Card number {@link TextView.OnEditorActionListener}
 */
final class CardNumberEditorActionListener implements TextView.OnEditorActionListener {
    private AddPaymentMethodFragment fragment = null;

    CardNumberEditorActionListener(final AddPaymentMethodFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        boolean consumed = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                fragment.expirationField.requestFocus();
                consumed = true;
                break;
            default:
                consumed = false;
        }
        return consumed;
    }
}
