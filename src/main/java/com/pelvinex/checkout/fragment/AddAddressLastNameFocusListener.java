/*
 * On focus loss it copies the last-name field into lastNameText, validates it with checkNameField
 * in on-blur mode (true), and writes the stored text back. On focus gain it moves the cursor to
 * the end. In both cases it refreshes the floating hint label using the fixed last-name string
 * resource.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;
import android.widget.EditText;

import com.pelvinex.checkout.R;

final class AddAddressLastNameFocusListener
        extends BaseCheckoutFragment.FocusListener {
    private AddAddressFragment fragment;

    AddAddressLastNameFocusListener(AddAddressFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onFieldFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            fragment.lastNameText = fragment.readText(fragment.lastNameField, fragment.lastNameText);
            AddAddressFragment.checkNameField(fragment, true, fragment.lastNameText, fragment.lastNameField);
            fragment.lastNameField.setText(fragment.lastNameText);
        } else {
            EditText editText = (EditText) view;
            // The cast assumes this listener is attached only to an EditText. Any other view type
            // throws ClassCastException.
            editText.setSelection(editText.getText().length());
        }
        fragment.applyHintLabel(fragment.lastNameField, fragment.lastNameHint, R.string.com_pelvinex_checkout_sup_etSignUpLastName_hint, 0, hasFocus);
    }
}
