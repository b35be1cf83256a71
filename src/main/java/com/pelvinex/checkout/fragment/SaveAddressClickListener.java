package com.pelvinex.checkout.fragment;

import android.view.View;

import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.session.ShippingAddressManager;

/**
 * Keeps the address as entered: it is saved again without validation, which the service records
 * as a consumer override. The fragment's message holds the id of an address being edited ("" for a
 * new one). The fragment's event handlers hide the loader again.
 */
final class SaveAddressClickListener implements View.OnClickListener {
    private AddressVerificationNoSuggestionFragment fragment;

    SaveAddressClickListener(AddressVerificationNoSuggestionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.hideServerError();
        VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
        ShippingAddressManager.getInstance().addAddress(Boolean.FALSE, fragment.message);
    }
}
