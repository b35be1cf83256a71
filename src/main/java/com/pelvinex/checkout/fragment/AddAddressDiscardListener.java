/*
 * Dialog button handler that drops the pending new address. For a billing address it sets the new
 * billing address to null on the shared AuthenticatedUserFlowData, otherwise the new shipping
 * address, and then refreshes the fragment's address views.
 */
package com.pelvinex.checkout.fragment;

import android.content.DialogInterface;

import com.pelvinex.checkout.model.AuthenticatedUserFlowData;

final class AddAddressDiscardListener
        implements DialogInterface.OnClickListener {
    private AddAddressFragment fragment;

    AddAddressDiscardListener(AddAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (fragment.isBillingAddress) {
            AuthenticatedUserFlowData.getInstance().setNewBillingAddress(null);
        } else {
            AuthenticatedUserFlowData.getInstance().setNewShippingAddress(null);
        }
        fragment.refreshAddressViews();
    }
}
