/*
 * On blur, refreshes the fragment's phone state, runs stripDialingCodeAndCheckPhone and writes
 * phoneText back into the field. On focus, it moves the cursor to the end. Both paths then update
 * the phone hint label.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;
import android.widget.EditText;

import com.pelvinex.checkout.R;

final class AddAddressPhoneFocusListener
        extends BaseCheckoutFragment.FocusListener {
    private AddAddressFragment fragment;

    AddAddressPhoneFocusListener(AddAddressFragment fragment) {
        // The qualified super call supplies the enclosing fragment that the inner FocusListener
        // class needs.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onFieldFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            fragment.readPhoneText();
            AddAddressFragment.stripDialingCodeAndCheckPhone(fragment);
            // phoneText is written back after the check, so any change the check made appears in
            // the field.
            fragment.phoneField.setText(fragment.phoneText);
        } else {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
        // Runs on both focus gain and loss, so the hint label always follows the current focus
        // state.
        fragment.applyHintLabel(fragment.phoneField, fragment.phoneHint, R.string.com_pelvinex_checkout_et_hint_add_address_phone_number, 0, hasFocus);
    }
}
