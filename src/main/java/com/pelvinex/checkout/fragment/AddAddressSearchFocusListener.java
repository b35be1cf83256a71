package com.pelvinex.checkout.fragment;

import android.view.View;
import android.widget.EditText;

/**
 * Address search focus listener. On blur it re-reads the text, calls checkSearchField with true and
 * always writes the text back.
 */
final class AddAddressSearchFocusListener
        extends BaseCheckoutFragment.FocusListener {
    private AddAddressFragment fragment;

    AddAddressSearchFocusListener(AddAddressFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onFieldFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            fragment.addressSearchText = fragment.readText(fragment.addressSearchField, fragment.addressSearchText);
            AddAddressFragment.checkSearchField(fragment, true);
            fragment.addressSearchField.setText(fragment.addressSearchText);
        } else {
            EditText editText = (EditText) view;
            // On focus the cursor goes to the end of the current search text.
            editText.setSelection(editText.getText().length());
        }
        // The hint text comes from searchHintFor and is refreshed on both focus changes.
        fragment.applyHintLabel(fragment.addressSearchField, fragment.addressSearchHint, AddAddressFragment.searchHintFor(fragment), 0, hasFocus);
    }
}
