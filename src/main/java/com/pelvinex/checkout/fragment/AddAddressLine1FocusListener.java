/*
 * Handles focus changes on the first address line. On blur while the fragment is visible, it reads
 * the text, validates it with checkAddressLine1(true) and writes it back. In every other case it
 * moves the cursor to the end. It then refreshes the hint label.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;
import android.widget.EditText;

final class AddAddressLine1FocusListener
        implements View.OnFocusChangeListener {
    private AddAddressFragment fragment;

    AddAddressLine1FocusListener(AddAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // A blur while the fragment is not visible falls into the else branch, so the text is
        // neither validated nor rewritten and only the cursor moves.
        if (!hasFocus && fragment.isVisible()) {
            fragment.addressLine1Text = fragment.readText(fragment.addressLine1Field, fragment.addressLine1Text);
            AddAddressFragment.checkAddressLine1(fragment, true);
            fragment.addressLine1Field.setText(fragment.addressLine1Text);
        } else {
            EditText editText = (EditText) view;
            editText.setSelection(editText.getText().length());
        }
        // The label state comes from the field's current focus, not from the hasFocus argument,
        // and the hint text is chosen by country.
        fragment.applyHintLabel(fragment.addressLine1Field, fragment.addressLine1Hint, AddAddressFragment.addressLine1HintFor(fragment.country), 0, fragment.addressLine1Field.hasFocus());
    }
}
