/*
 * On every focus change of the user-id field, copies the field text into owner.userId and writes
 * it back to the field, validates a non-empty value when focus leaves, and updates the hint label
 * through applyHintLabel.
 */
package com.pelvinex.checkout.fragment;

import android.text.TextUtils;
import android.view.View;

import com.pelvinex.checkout.R;

final class UserIdFocusListener extends BaseCheckoutFragment.FocusListener {
    private ForgotPasswordUserIdFragment owner;

    UserIdFocusListener(ForgotPasswordUserIdFragment owner) {
        // FocusListener is an inner class of BaseCheckoutFragment, so it must be built with the
        // owner as its enclosing instance.
        owner.super();
        this.owner = owner;
    }

    @Override
    public final void onFieldFocusChanged(View v, boolean hasFocus) {
        owner.userId = owner.readText(owner.userIdField, owner.userId);
        // Writing the text back triggers UserIdTextWatcher, which trims the text and sends an edit
        // analytics event.
        owner.userIdField.setText(owner.userId);
        boolean isEmpty = TextUtils.isEmpty(owner.userId);

        // Only a non-empty value is checked on blur, so leaving the field blank shows no error
        // until submit.
        if (!hasFocus && !isEmpty) {
            owner.validateUserId(owner.userId);
        }
        owner.applyHintLabel(owner.userIdField, owner.hintText,
                R.string.com_pelvinex_checkout_tv_forgotPassword_email_hint, 0, hasFocus);
    }
}
