/*
 * Watches the CPF field of the create-account form: on each edit, unless the fragment suppresses
 * focus handling, it re-reads the CPF text into the fragment, moves focus to the phone field once
 * a full-length CPF passes validation, and re-checks the form; after every edit it reports a
 * CPF-changed view event.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class AutoAdvanceTextWatcher extends SimpleTextWatcher {
    private CreateAccountFragment fragment;

    AutoAdvanceTextWatcher(CreateAccountFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!fragment.isFocusSuppressed()) {
            fragment.cpfText = fragment.readText(fragment.cpfField, fragment.cpfText);

            // If the CPF Value is a valid CPF value, drop focus to phone.
            if (fragment.cpfText.length() == fragment.cpfLength && fragment.isValidCpf(fragment.cpfText)) fragment.phoneField.requestFocus();
            // Runs on every unsuppressed edit, even when focus does not move, so the form's valid
            // state follows each keystroke.
            fragment.isValid();
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        AnalyticsTracker.sendViewEvent(FlowStates.FieldChangeEvent.CPF_CHANGED, fragment.visaFlow);
    }
}
