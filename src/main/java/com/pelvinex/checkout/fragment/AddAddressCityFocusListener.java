package com.pelvinex.checkout.fragment;

import android.view.View;
import android.widget.EditText;

/**
 * City focus listener. On blur it re-reads the text, calls checkCity with true and always
 * writes the text back.
 */
final class AddAddressCityFocusListener
        extends BaseCheckoutFragment.FocusListener {
    private AddAddressFragment fragment;

    AddAddressCityFocusListener(AddAddressFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onFieldFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            fragment.cityText = fragment.readText(fragment.cityField, fragment.cityText);
            AddAddressFragment.checkCity(fragment, true);
            fragment.cityField.setText(fragment.cityText);
        } else {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
        // The hint text depends on the current country and is refreshed on both focus changes.
        fragment.applyHintLabel(fragment.cityField, fragment.cityHint, AddAddressFragment.cityHintFor(fragment.country), 0, hasFocus);
    }
}
