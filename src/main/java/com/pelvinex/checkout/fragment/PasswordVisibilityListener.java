/*
 * Shows or hides the create-password text as the checkbox changes: checked applies
 * HideReturnsTransformationMethod so the characters are visible, and unchecked applies
 * PasswordTransformationMethod to mask them again.
 */
package com.pelvinex.checkout.fragment;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;

final class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
	private CreatePasswordFragment owner;

	PasswordVisibilityListener(CreatePasswordFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!isChecked) {
			owner.passwordField.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		} else {
			owner.passwordField.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		}
		// Puts the cursor back at the end of the text after the transformation swap, so typing
		// continues after the existing characters.
		owner.passwordField.setSelection(owner.passwordField.getText().length());
	}
}
