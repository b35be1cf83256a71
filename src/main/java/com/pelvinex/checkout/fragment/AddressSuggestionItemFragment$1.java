package com.pelvinex.checkout.fragment;

import android.text.TextUtils;
import android.view.View;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.walletservices.external.common.VerificationStatus;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.session.ShippingAddressManager;

/**
 * Confirms the chosen suggestion. It sets the verification status, stores the address as the new
 * billing or shipping address, then saves it with the loader shown.
 */
final class AddressSuggestionItemFragment$1 implements View.OnClickListener {
    private AddressSuggestionItemFragment fragment;
    private boolean isBillingAddress;
    private String addressId;

    AddressSuggestionItemFragment$1(AddressSuggestionItemFragment fragment, boolean z, String str) {
        this.fragment = fragment;
        this.isBillingAddress = z;
        this.addressId = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The status is set before the address is passed through toPendingAddress into the flow data.
        if (AddressSuggestionItemFragment.ItemType.YOU_ENTERED == this.fragment.addressType) {
            this.fragment.selectedAddress.setVerificationStatus(VerificationStatus.VERIFIED);
        } else {
            this.fragment.selectedAddress.setVerificationStatus(VerificationStatus.CONSUMER_OVERRIDE);
        }
        if (this.isBillingAddress) {
            AuthenticatedUserFlowData.getInstance().setNewBillingAddress(AddressSuggestionItemFragment.toPendingAddress(this.fragment.selectedAddress));
        } else {
            AuthenticatedUserFlowData.getInstance().setNewShippingAddress(AddressSuggestionItemFragment.toPendingAddress(this.fragment.selectedAddress));
        }
        this.fragment.onAddressConfirmed();
        AddressSuggestionItemFragment.requireVisaActivity().setProgressBarLoaderVisibility(true);
        // TextUtils.isEmpty is true for null too, so addAddress gets "" and never null.
        if (TextUtils.isEmpty(this.addressId)) {
            ShippingAddressManager.getInstance().addAddress(Boolean.FALSE, "");
        } else {
            ShippingAddressManager.getInstance().addAddress(Boolean.FALSE, this.addressId);
        }
        AnalyticsTracker.sendActionEventForFragment(FlowStates.EventName3.ADDRESS_SUGGESTION_SELECTED, VisaFlowType.ADDRESS_VERIFICATION);
    }
}
