package com.pelvinex.checkout.fragment;

import android.view.View;
import android.widget.EditText;

/**
 * Expiry focus listener. On blur it re-reads the text, calls checkCity with true and always
 * writes the text back.
 */
final class AddAddressFragment$6
        extends BaseCheckoutFragment.FocusListener {
    private AddAddressFragment fragment;

    AddAddressFragment$6(AddAddressFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onFieldFocusChanged(View view, boolean visible) {
        if (!visible) {
            fragment.expiryText = fragment.readText(fragment.expiryField, fragment.expiryText);
            AddAddressFragment.checkCity(fragment, true);
            fragment.expiryField.setText(fragment.expiryText);
        } else {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
        // The hint text depends on the current cardBrand and is refreshed on both focus changes.
        fragment.applyHintLabel(fragment.expiryField, fragment.expiryHint, AddAddressFragment.cityHintFor(fragment.cardBrand), 0, visible);
    }
}
