/*
 * On focus loss it copies the postal field into postalText and validates it with
 * checkPostal(true), then writes the text back only when it differs from the field. On focus gain
 * it puts the cursor at the end. In both cases it refreshes the country-dependent hint label.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;
import android.widget.EditText;

final class AddAddressPostalFocusListener
        extends BaseCheckoutFragment.FocusListener {
    private AddAddressFragment fragment;

    AddAddressPostalFocusListener(AddAddressFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onFieldFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            fragment.postalText = fragment.readText(fragment.postalField, fragment.postalText);
            AddAddressFragment.checkPostal(fragment, true);
            // Skipping setText when nothing differs avoids firing any attached TextWatcher again
            // and avoids resetting the cursor on an unchanged value.
            if (!fragment.postalText.equals(fragment.postalField.getText().toString())) {
                fragment.postalField.setText(fragment.postalText);
            }
        } else {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
        // The hint text depends on the current country, not on a fixed string resource.
        fragment.applyHintLabel(fragment.postalField, fragment.postalHint, AddAddressFragment.postalHintFor(fragment.country), 0, hasFocus);
    }
}
