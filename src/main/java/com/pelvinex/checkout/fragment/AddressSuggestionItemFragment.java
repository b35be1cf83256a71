package com.pelvinex.checkout.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.walletservices.external.common.NewAddress;
import com.pelvinex.checkout.model.walletservices.external.common.VerificationStatus;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.session.ShippingAddressManager;
import com.pelvinex.checkout.utils.AddressUtils;
import com.pelvinex.checkout.utils.CheckoutTextUtils;

/**
 * One of the two cards on the address suggestion screen: the address as entered or as the service
 * suggests it, with a button that saves that one (UseAddressClickListener). The suggestion
 * screen's layout declares both cards and binds them.
 */
public class AddressSuggestionItemFragment extends BaseCheckoutFragment {

    public enum ItemType {
        YOU_ENTERED, SUGGESTED
    }

    private static final String TAG = AddressSuggestionItemFragment.class.getSimpleName();

    ItemType addressType;
    NewAddress selectedAddress;
    private TextView titleView, nameView, line1View, line2View, cityStateZipView;
    private Button useButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        visaFlow = VisaFlowType.ADDRESS_VERIFICATION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.com_pelvinex_checkout_address_suggestion_item, container, false);
        titleView = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_address_suggestion_title);
        nameView = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_address_suggestion_name);
        line1View = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_address_suggestion_line1);
        line2View = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_address_suggestion_line2);
        cityStateZipView = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_address_suggestion_citystatezip);
        useButton = (Button) root.findViewById(R.id.com_pelvinex_checkout_bt_address_suggestion_use);
        return root;
    }

    /**
     * Shows the address. The message is what the suggestion screen was handed with the address:
     * the id of the address being edited, which the chosen one replaces ("" for a new address).
     */
    public final void bind(NewAddress address, ItemType type, String message, boolean isBillingAddress) {
        selectedAddress = address;
        addressType = type;
        titleView.setText(type == ItemType.YOU_ENTERED ? R.string.com_pelvinex_checkout_tv_address_suggestion_you_entered
                : R.string.com_pelvinex_checkout_tv_address_suggestion_suggested);
        nameView.setText(address.getPersonName());
        line1View.setText(address.getLine1());
        line2View.setText(address.getLine2());
        line2View.setVisibility(CheckoutTextUtils.isBlank(address.getLine2()) ? View.GONE : View.VISIBLE);
        cityStateZipView.setText(CheckoutTextUtils.formatAddress(address));
        useButton.setEnabled(true);
        useButton.setOnClickListener(new UseAddressClickListener(this, isBillingAddress, message));
    }

    /**
     * The chosen card's button stays off while the address is saved.
     */
    final void onAddressConfirmed() {
        hideServerError();
        useButton.setEnabled(false);
    }

    @Override
    public final String getScreenName() {
        return TAG;
    }

    @Override
    public final void navigateBack() {
        requireVisaActivity().popBackOnce();
    }

    /**
     * The pending address to save: a plain copy of the chosen one, with its verification status.
     */
    static NewAddress toPendingAddress(NewAddress address) {
        return AddressUtils.toNewAddress(address);
    }

    /**
     * Confirms the chosen suggestion. It sets the verification status, stores the address as the new
     * billing or shipping address, then saves it with the loader shown.
     */
    static final class UseAddressClickListener implements View.OnClickListener {
        private AddressSuggestionItemFragment fragment;
        private boolean isBillingAddress;
        private String addressId;

        UseAddressClickListener(AddressSuggestionItemFragment fragment, boolean isBillingAddress, String addressId) {
            this.fragment = fragment;
            this.isBillingAddress = isBillingAddress;
            this.addressId = addressId;
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            // The status is set before the address is passed through toPendingAddress into the flow data.
            if (AddressSuggestionItemFragment.ItemType.YOU_ENTERED == this.fragment.addressType) {
                this.fragment.selectedAddress.setVerificationStatus(VerificationStatus.CONSUMER_OVERRIDE);
            } else {
                this.fragment.selectedAddress.setVerificationStatus(VerificationStatus.VERIFIED);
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
            AnalyticsTracker.sendActionEventForFragment(FlowStates.ButtonEvent.ADDRESS_SUGGESTION_SELECTED, VisaFlowType.ADDRESS_VERIFICATION);
        }
    }
}
