package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class AddAddressFragment$13
        extends SimpleTextWatcher {
    private AddAddressFragment fragment;

    AddAddressFragment$13(AddAddressFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        fragment.postalText = fragment.readText(fragment.postalField, fragment.postalText);
        // access$3000 is skipped while suppressUpdates is set or when access$3400 returns false.
        // The analytics event still goes out on every change.
        if (!fragment.suppressUpdates && AddAddressFragment.access$3400(fragment, false)) {
            AddAddressFragment.access$3000(fragment);
        }
        AnalyticsTracker.sendViewEvent(FlowStates.EventName2.POSTAL, fragment.analyticsContext);
    }
}
