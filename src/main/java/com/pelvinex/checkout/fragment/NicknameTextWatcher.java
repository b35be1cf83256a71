/*
 * Copies the nickname into the fragment after each change and sends a field analytics event. It
 * validates when the field was invalid before or the nickname has more than one character.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;
import android.text.TextUtils;

import com.pelvinex.checkout.analytics.AnalyticsEvents;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class NicknameTextWatcher extends SimpleTextWatcher {
    private AddPaymentMethodFragment fragment = null;

    NicknameTextWatcher(final AddPaymentMethodFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void afterTextChanged(final Editable s) {
        fragment.nickName = fragment.readText(fragment.nicknameField, fragment.nickName);
        if (!fragment.fieldValidity.get(fragment.nicknameField.getId()) || fragment.nickName.length() > 1) {
            if (fragment.validateNickname()) {
                // The field error is cleared only when the nickname, expiration and CVV errors are
                // all empty; a failing nickname puts its own error on the field instead.
                if (TextUtils.isEmpty(fragment.nicknameError)
                        && TextUtils.isEmpty(fragment.expirationError)
                        && TextUtils.isEmpty(fragment.cvvError)) {
                    fragment.nicknameField.setError(null);
                }
            } else {
                CheckoutTextUtils.setFieldError(fragment.nicknameField, fragment.nicknameError);
            }
        }
        // Once the form is dirty, editing a pre-populated nickname clears that flag.
        if (fragment.dirty && fragment.nicknameField.isPrePopulated()) {
            fragment.nicknameField.setPrePopulatedFlag(false);
        }
        AnalyticsTracker.sendViewEvent(AnalyticsEvents.FieldEvent.NICKNAME, fragment.visaFlow);
    }
}
