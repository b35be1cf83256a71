/*
 * Keeps the sign-in fragment's password in step with its field on each edit, then validates,
 * rechecks the form and reports a password-change event. Every step is skipped while the fragment
 * reports focus changes as suppressed.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;
import android.text.TextUtils;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.AnswerFormatter;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class FieldTextWatcher extends SimpleTextWatcher {
    private SignInFragment outer;

    FieldTextWatcher(SignInFragment outer) {
        this.outer = outer;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Any assignment, validation or analytics event only happens when edits are not
        // suppressed.
        if (!this.outer.isFocusSuppressed()) {
            this.outer.password = CheckoutTextUtils.trimOrEmpty(editable.toString());
            // An empty password with no error already recorded for the password field is validated
            // only if AnswerFormatter rates it VALID. Any other value is always validated.
            if (TextUtils.isEmpty(CheckoutTextUtils.trimOrEmpty(this.outer.password))
                    && this.outer.fieldErrors.indexOfKey(this.outer.passwordField.getId()) < 0) {
                if (AnswerFormatter.ValidationResult.VALID.equals(AnswerFormatter.validate(this.outer.password))) {
                    this.outer.validatePassword(this.outer.password);
                }
            } else {
                this.outer.validatePassword(this.outer.password);
            }
            // Runs after either branch, so the form state reflects the latest password.
            this.outer.isValid();
            AnalyticsTracker.sendViewEvent(FlowStates.FieldChangeEvent.PASSWORD_CHANGED, this.outer.visaFlow);
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
    }
}
