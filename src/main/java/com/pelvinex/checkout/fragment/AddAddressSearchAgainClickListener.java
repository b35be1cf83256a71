/*
 * Returns the form to search mode. It clears the second address line, hides that line through the
 * fragment, and hides the manual entry container.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;

final class AddAddressSearchAgainClickListener
        implements View.OnClickListener {
    private AddAddressFragment fragment;

    AddAddressSearchAgainClickListener(AddAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        AddAddressFragment.clearField(fragment.addressLine2Field);
        fragment.hideAddressLine2();
        fragment.manualEntryContainer.setVisibility(View.GONE);
    }
}
