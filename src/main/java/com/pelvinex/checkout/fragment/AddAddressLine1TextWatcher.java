/*
 * On each edit of the first address line it copies the text into addressLine1Text and runs
 * checkAddressLine1 in typing mode (false). It then sends an ADDRESS_LINE1 field-change event. The
 * focus listener uses true on blur.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class AddAddressLine1TextWatcher
        extends SimpleTextWatcher {
    private AddAddressFragment fragment;

    AddAddressLine1TextWatcher(AddAddressFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        fragment.addressLine1Text = fragment.readText(fragment.addressLine1Field, fragment.addressLine1Text);
        AddAddressFragment.checkAddressLine1(fragment, false);
        AnalyticsTracker.sendViewEvent(FlowStates.FieldChangeEvent.ADDRESS_LINE1, fragment.analyticsContext);
    }
}
