/*
 * On each edit of the last-name field it copies the text into lastNameText and runs checkNameField
 * in typing mode (false). It then sends a LAST_NAME field-change event. The matching focus
 * listener runs the same check with true on blur.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class AddAddressLastNameTextWatcher
        extends SimpleTextWatcher {
    private AddAddressFragment fragment;

    AddAddressLastNameTextWatcher(AddAddressFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        fragment.lastNameText = fragment.readText(fragment.lastNameField, fragment.lastNameText);
        AddAddressFragment.checkNameField(fragment, false, fragment.lastNameText, fragment.lastNameField);
        AnalyticsTracker.sendViewEvent(FlowStates.FieldChangeEvent.LAST_NAME, fragment.analyticsContext);
    }
}
