/*
 * Keeps the fragment's city text in step with the city field on every edit. It copies the field
 * into cityText, runs checkCity in its while-typing mode (false), then sends a field-change
 * analytics event.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class AddAddressCityTextWatcher
        extends SimpleTextWatcher {
    private AddAddressFragment fragment;

    AddAddressCityTextWatcher(AddAddressFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // checkCity receives only the fragment, so cityText is refreshed first to make the new
        // text reachable through the fragment when the check runs.
        fragment.cityText = fragment.readText(fragment.cityField, fragment.cityText);
        // Passes false while typing. The city focus-loss listener passes true.
        AddAddressFragment.checkCity(fragment, false);
        AnalyticsTracker.sendViewEvent(FlowStates.FieldChangeEvent.EXPIRY, fragment.analyticsContext);
    }
}
