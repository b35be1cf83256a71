package com.pelvinex.checkout.fragment;

import android.view.View;

/**
 * Goes back to the address form so the unverified address can be corrected.
 */
final class EditAddressClickListener implements View.OnClickListener {
    private AddressVerificationNoSuggestionFragment fragment;

    EditAddressClickListener(AddressVerificationNoSuggestionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.navigateBack();
    }
}
