/*
 * On focus loss it copies the state field into stateText and validates it with checkState(true).
 * Only when that passes does it upper-case the text and write it back when it differs. On focus
 * gain it moves the cursor to the end. It refreshes the country-dependent hint label either way.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;
import android.widget.EditText;

final class AddAddressStateFocusListener
        extends BaseCheckoutFragment.FocusListener {
    private AddAddressFragment fragment;

    AddAddressStateFocusListener(AddAddressFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onFieldFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            fragment.stateText = fragment.readText(fragment.stateField, fragment.stateText);
            // The write-back and upperCaseState run only when checkState returns true.
            if (AddAddressFragment.checkState(fragment, true)) {
                // upperCaseState runs before the comparison, so a typed value that differs only in
                // case still gets written back, now upper-cased.
                AddAddressFragment.upperCaseState(fragment);
                if (!fragment.stateText.equals(fragment.stateField.getText().toString())) {
                    fragment.stateField.setText(fragment.stateText);
                }
            }
        } else {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
        // The hint text depends on the current country, not on a fixed string resource.
        fragment.applyHintLabel(fragment.stateField, fragment.stateHint, AddAddressFragment.stateHintFor(fragment.country), 0, hasFocus);
    }
}
