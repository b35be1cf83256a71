/*
 * On focus loss it copies the second address line into addressLine2Text, validates it with
 * checkAddressLine2(true) and writes the stored text back. On focus gain it puts the cursor at the
 * end. In both cases it refreshes the hint label using the fixed second-line string resource.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;
import android.widget.EditText;

import com.pelvinex.checkout.R;

final class AddAddressLine2FocusListener
        extends BaseCheckoutFragment.FocusListener {
    private AddAddressFragment fragment;

    AddAddressLine2FocusListener(AddAddressFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onFieldFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            fragment.addressLine2Text = fragment.readText(fragment.addressLine2Field, fragment.addressLine2Text);
            AddAddressFragment.checkAddressLine2(fragment, true);
            fragment.addressLine2Field.setText(fragment.addressLine2Text);
        } else {
            EditText editText = (EditText) view;
            // Placing the selection at the text length puts the cursor after the last character.
            // For an empty field the position is 0.
            editText.setSelection(editText.getText().length());
        }
        fragment.applyHintLabel(fragment.addressLine2Field, fragment.addressLine2Hint, R.string.com_pelvinex_checkout_et_hint_add_address_addressline2, 0, hasFocus);
    }
}
