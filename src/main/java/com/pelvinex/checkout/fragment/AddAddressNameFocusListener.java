/*
 * On focus loss it copies the name field into nameText, validates it with checkNameField in
 * on-blur mode (true) and writes the stored text back. On focus gain it moves the cursor to the
 * end. In both cases it refreshes the floating hint label.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;
import android.widget.EditText;

final class AddAddressNameFocusListener
        extends BaseCheckoutFragment.FocusListener {
    private AddAddressFragment fragment;

    AddAddressNameFocusListener(AddAddressFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onFieldFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            fragment.nameText = fragment.readText(fragment.nameField, fragment.nameText);
            AddAddressFragment.checkNameField(fragment, true, fragment.nameText, fragment.nameField);
            // The field is set from nameText even when the text is unchanged, so any attached
            // TextWatcher fires again on each blur.
            fragment.nameField.setText(fragment.nameText);
        } else {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
        // The hint text comes from nameHintFor, so it can differ per fragment state.
        fragment.applyHintLabel(fragment.nameField, fragment.nameHint, AddAddressFragment.nameHintFor(fragment), 0, hasFocus);
    }
}
