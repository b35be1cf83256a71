/*
 * On each focus change of the username field, it re-reads and writes back the username, validates
 * it when focus leaves a non-empty field, and updates the field's hint label.
 */
package com.pelvinex.checkout.fragment;

import android.text.TextUtils;
import android.view.View;

import com.pelvinex.checkout.R;

final class UsernameFocusListener extends BaseCheckoutFragment.FocusListener {
    private SignInFragment outer;

    UsernameFocusListener(SignInFragment outer) {
        // FocusListener is an inner class of BaseCheckoutFragment, so its constructor needs the
        // fragment as the enclosing instance.
        outer.super();
        this.outer = outer;
    }

    @Override
    public final void onFieldFocusChanged(View v, boolean hasFocus) {
        this.outer.username = this.outer.readText(this.outer.usernameField, this.outer.username);
        // Writing the value back keeps the field showing what readText returned.
        this.outer.usernameField.setText(this.outer.username);
        boolean isEmpty = TextUtils.isEmpty(this.outer.username);
        // Validates only on losing focus, and only for a non-empty username.
        if (!(hasFocus || isEmpty)) {
            this.outer.validateUsername(this.outer.username);
        }
        // Runs on both gaining and losing focus, passing hasFocus to the label logic.
        this.outer.applyHintLabel(this.outer.usernameField, this.outer.usernameLabel, R.string.com_pelvinex_checkout_username_hint, 0, hasFocus);
    }
}
