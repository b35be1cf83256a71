/*
 * After every edit, replaces the create-password field's text with the trimmed text from
 * CheckoutTextUtils.getTrimmedText and sends a PASSWORD_EDITED analytics event for the owner's
 * visaFlow.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class PasswordTextWatcher extends SimpleTextWatcher {
	private CreatePasswordFragment owner;

	PasswordTextWatcher(CreatePasswordFragment owner) {
		this.owner = owner;
	}

	@Override
	public final synchronized void afterTextChanged(Editable s) {
		String postChangeValue = CheckoutTextUtils.getTrimmedText(owner.passwordField);
		// setText calls afterTextChanged again; on that second pass the text already equals its
		// trimmed form, so this check ends the recursion. The cursor is then moved to the end of
		// the new text, for example to 2 when the trimmed text is "ab".
		if (!owner.passwordField.getText().toString().equals(postChangeValue)) {
			owner.passwordField.setText(postChangeValue);
			owner.passwordField.setSelection(postChangeValue.length());
		}
		AnalyticsTracker.sendViewEvent(FlowStates.FieldEvent.PASSWORD_EDITED, owner.visaFlow);
	}
}
