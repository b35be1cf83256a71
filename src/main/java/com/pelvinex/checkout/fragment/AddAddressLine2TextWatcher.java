/*
 * On each edit of the second address line it copies the text into addressLine2Text and runs
 * checkAddressLine2 in typing mode (false). It then sends an ADDRESS_LINE2 field-change event. The
 * focus listener applies the same check with true on blur.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class AddAddressLine2TextWatcher
        extends SimpleTextWatcher {
    private AddAddressFragment fragment;

    AddAddressLine2TextWatcher(AddAddressFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        fragment.addressLine2Text = fragment.readText(fragment.addressLine2Field, fragment.addressLine2Text);
        AddAddressFragment.checkAddressLine2(fragment, false);
        AnalyticsTracker.sendViewEvent(FlowStates.FieldChangeEvent.ADDRESS_LINE2, fragment.analyticsContext);
    }
}
