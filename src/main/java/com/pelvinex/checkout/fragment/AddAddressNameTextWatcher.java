/*
 * On each edit of the name field it copies the text into nameText, runs checkNameField in typing
 * mode (false), and then sends a field-change analytics event.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class AddAddressNameTextWatcher
        extends SimpleTextWatcher {
    private AddAddressFragment fragment;

    AddAddressNameTextWatcher(AddAddressFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        fragment.nameText = fragment.readText(fragment.nameField, fragment.nameText);
        // Passes false on each keystroke. The name field's focus-loss listener passes true for the
        // same field.
        AddAddressFragment.checkNameField(fragment, false, fragment.nameText, fragment.nameField);
        AnalyticsTracker.sendViewEvent(FlowStates.FieldChangeEvent.CARD, fragment.analyticsContext);
    }
}
