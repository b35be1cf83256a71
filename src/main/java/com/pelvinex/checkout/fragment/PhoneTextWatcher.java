/*
 * Watches the phone field. On each unsuppressed edit it caches the text on the fragment, decides
 * whether to validate it and re-checks the whole form. Once the number is long enough and no hint
 * is showing, it reveals the next field, and after each edit it reports a phone-changed event.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.utils.AnswerFormatter;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class PhoneTextWatcher extends SimpleTextWatcher {
    private CreateAccountFragment fragment;

    PhoneTextWatcher(CreateAccountFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!fragment.isFocusSuppressed()) {
            // Computed before the cache is overwritten, so it compares against the previous text;
            // a first edit with nothing cached counts as a change.
            boolean text_changed = fragment.phoneText == null || !fragment.phoneText.equals(s.toString());
            fragment.phoneText = s.toString();

            // Non-empty text in a field with no fieldDirty entry is validated only when
            // AnswerFormatter returns an empty result; otherwise validation runs only if the text
            // changed.
            if (!TextUtils.isEmpty(fragment.phoneText) && fragment.fieldDirty.indexOfKey(fragment.phoneField.getId()) < 0) {
                if (AnswerFormatter.format(fragment.context, fragment.phoneText, CreateAccountFragment.getCpfText(fragment)).isEmpty()) {
                    fragment.validatePhone(fragment.phoneText);
                }
            } else if (text_changed) {
                fragment.validatePhone(fragment.phoneText);
            }

            fragment.isValid();
            // For example, typing the sixth character with the hint hidden reveals the next field,
            // while four or five characters reveal nothing.
            if (fragment.phoneHintView.getVisibility() != View.VISIBLE && s.length() >= 6) CreateAccountFragment.revealNextField(fragment);
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        AnalyticsTracker.sendViewEvent(FlowStates.FieldChangeEvent.PHONE_CHANGED, fragment.visaFlow);
    }
}
