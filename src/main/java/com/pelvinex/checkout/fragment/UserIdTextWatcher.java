/*
 * After every edit, replaces the user-id field's text with the trimmed text from
 * CheckoutTextUtils.getTrimmedText and sends a USER_ID_EDITED analytics event for the owner's
 * visaFlow.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class UserIdTextWatcher extends SimpleTextWatcher {
    private ForgotPasswordUserIdFragment owner;

    UserIdTextWatcher(ForgotPasswordUserIdFragment owner) {
        this.owner = owner;
    }

    @Override
    public final synchronized void afterTextChanged(Editable s) {
        String postChangeValue = CheckoutTextUtils.getTrimmedText(owner.userIdField);
        // setText calls afterTextChanged again; on that second pass the text already equals its
        // trimmed form, so this check ends the recursion. The cursor is moved to the end so typing
        // continues after the kept text.
        if (!owner.userIdField.getText().toString().equals(postChangeValue)) {
            owner.userIdField.setText(postChangeValue);
            owner.userIdField.setSelection(postChangeValue.length());
        }
        AnalyticsTracker.sendViewEvent(FlowStates.FieldEvent.USER_ID_EDITED, owner.visaFlow);
    }
}
