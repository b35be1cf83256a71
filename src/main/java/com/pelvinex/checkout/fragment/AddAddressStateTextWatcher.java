/*
 * Keeps the address form's state in step with typing: each edit rereads the state field into
 * stateText, may clear the state error, and always reports a state field change to analytics.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class AddAddressStateTextWatcher
        extends SimpleTextWatcher {
    private AddAddressFragment fragment;

    AddAddressStateTextWatcher(AddAddressFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Reread on every edit before the check below, whether or not updates are suppressed.
        fragment.stateText = fragment.readText(fragment.stateField, fragment.stateText);
        // clearStateError is skipped while suppressUpdates is set or when checkState returns false.
        // The analytics event still goes out.
        if (!fragment.suppressUpdates && AddAddressFragment.checkState(fragment, false)) {
            AddAddressFragment.clearStateError(fragment);
        }
        AnalyticsTracker.sendViewEvent(FlowStates.FieldChangeEvent.STATE, fragment.analyticsContext);
    }
}
