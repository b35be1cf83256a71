package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class AddAddressPostalTextWatcher
        extends SimpleTextWatcher {
    private AddAddressFragment fragment;

    AddAddressPostalTextWatcher(AddAddressFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        fragment.postalText = fragment.readText(fragment.postalField, fragment.postalText);
        // clearPostalError is skipped while suppressUpdates is set or when checkPostal returns false.
        // The analytics event still goes out on every change.
        if (!fragment.suppressUpdates && AddAddressFragment.checkPostal(fragment, false)) {
            AddAddressFragment.clearPostalError(fragment);
        }
        AnalyticsTracker.sendViewEvent(FlowStates.FieldChangeEvent.POSTAL, fragment.analyticsContext);
    }
}
