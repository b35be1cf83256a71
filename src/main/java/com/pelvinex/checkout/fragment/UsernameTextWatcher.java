/*
 * Copies each edit of the username field, trimmed, into the sign-in fragment, clears the field's
 * pre-populated flag, and reports a username-change event. All of this is skipped while the
 * fragment reports focus changes as suppressed.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class UsernameTextWatcher extends SimpleTextWatcher {
    private SignInFragment outer;

    UsernameTextWatcher(SignInFragment outer) {
        this.outer = outer;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // While suppressed, the stored username is not updated and no event is sent.
        if (!this.outer.isFocusSuppressed()) {
            this.outer.username = CheckoutTextUtils.trimOrEmpty(editable.toString());
            // Any edit that is not suppressed marks the field as no longer pre-populated.
            if (this.outer.usernameField.isPrePopulated()) {
                this.outer.usernameField.setPrePopulatedFlag(false);
            }
            // Sent on every edit that is not suppressed, not only the first.
            AnalyticsTracker.sendViewEvent(FlowStates.FieldChangeEvent.USERNAME_CHANGED, this.outer.visaFlow);
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
    }
}
