/*
 * Shows the new billing or shipping address held in AuthenticatedUserFlowData when address
 * verification found no suggestion, with buttons to edit or save it. newInstance stores an
 * optional error message and the billing flag under keys rebuilt by decodeString, and onCreate
 * reads them back. onCreateView then uses the flag to choose which address to display. Between
 * onResume and onPause the fragment is registered on the default EventBus, where it hides the
 * progress loader, shows server errors or handles payment-instrument results.
 */
package com.pelvinex.checkout.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.event.address.AddShippingAddressFailureEvent;
import com.pelvinex.checkout.event.address.AddShippingAddressSuccessSignInEvent;
import com.pelvinex.checkout.event.address.EditShippingAddressSuccessEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPIShellAccountSuccessEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPISignInSuccessEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPaymentInstrumentFailureEvent;
import com.pelvinex.checkout.event.paymentinstrument.UpdatePaymentInstrumentFailureEvent;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.walletservices.external.common.NewAddress;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.bus.EventBusHolder;

import de.greenrobot.event.EventBus;

public class AddressVerificationNoSuggestionFragment extends BaseCheckoutFragment {

    /**
     * Source data for decodeString, which builds the argument keys. Its entries are also used as
     * numeric arguments to decodeString, so changing one entry can change several keys at once.
     */
    private static final byte[] encodedData2 = new byte[]{110, -49, 71, -112, -6, 1, -8, -30, 4, -37, 19, -14, -11, -25, 2, -25, -11, -23, 11, -6, -21, -23, 18, -18, -14, -11, -8, -16, -4, -35, 19, -14, -11, -25, 2, -25, -11, -60, -10, 19, -28, -31, -9, 3, -61, -30, -9, -13, -15, -24, 6, -10, 57, -77, -34, 78};
    /**
     * Package-private; onCreate sets it to "" rather than null when no message was stored.
     */
    String message;
    /**
     * Decides whether the new billing address or the new shipping address is shown.
     */
    private boolean isBillingAddress;

    private TextView nameView;
    private TextView line1View, line2View, line3View, cityStateZipView;
    private Button editButton, saveButton;

    private static final String TAG = AddressVerificationNoSuggestionFragment.class.getSimpleName();

    /**
     * The message is stored only when it is non-empty, but the billing flag is always stored.
     */
    public static AddressVerificationNoSuggestionFragment newInstance(final String genericErrorMessage, final boolean isBillingAddress) {
        final Bundle args = new Bundle();
        final AddressVerificationNoSuggestionFragment fragment = new AddressVerificationNoSuggestionFragment();
        if (!TextUtils.isEmpty(genericErrorMessage)) {
            args.putString(decodeString(-encodedData2[42], 53, -encodedData2[5]).intern(), genericErrorMessage);
        }
        args.putBoolean(decodeString(-encodedData2[38], 41, -encodedData2[48]).intern(), isBillingAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The arguments are read here, before onCreateView, which needs isBillingAddress.
        // getArguments must be non-null, so the fragment has to be created through newInstance.
        message = getArguments().getString(decodeString(-encodedData2[42], 53, -encodedData2[5]).intern()) == null ?
                "" : getArguments().getString(decodeString(-encodedData2[42], 53, -encodedData2[5]).intern());
        isBillingAddress = getArguments().getBoolean(decodeString(-encodedData2[38], 41, -encodedData2[48]).intern());
        visaFlow = VisaFlowType.ADDRESS_VERIFICATION;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the root's XML layout parameters are not applied; the
        // system attaches the returned view itself.
        final View addressView = inflater.inflate(R.layout.com_pelvinex_checkout_fragment_address_verification_no_suggestion, null);

        nameView = (TextView) addressView.findViewById(R.id.com_pelvinex_checkout_tv_address_verification_no_suggestion_name);
        line1View = (TextView) addressView.findViewById(R.id.com_pelvinex_checkout_tv_address_verification_no_suggestion_line1);
        line2View = (TextView) addressView.findViewById(R.id.com_pelvinex_checkout_tv_address_verification_no_suggestion_line2);
        line3View = (TextView) addressView.findViewById(R.id.com_pelvinex_checkout_tv_address_verification_no_suggestion_line3);
        cityStateZipView = (TextView) addressView.findViewById(R.id.com_pelvinex_checkout_tv_address_verification_no_suggestion_citystatezip);

        editButton = (Button) addressView.findViewById(R.id.com_pelvinex_checkout_bt_address_verification_no_suggestion_edit);
        // Each click listener gets this fragment.
        editButton.setOnClickListener(new EditAddressClickListener(this));

        saveButton = (Button) addressView.findViewById(R.id.com_pelvinex_checkout_bt_address_verification_no_suggestion_save);
        saveButton.setOnClickListener(new SaveAddressClickListener(this));

        // The address comes from the shared flow-data singleton and is used without a null check,
        // so it must already be set before this screen opens.
        NewAddress address;
        if (isBillingAddress) {
            address = AuthenticatedUserFlowData.getInstance().getNewBillingAddress();
        } else {
            address = AuthenticatedUserFlowData.getInstance().getNewShippingAddress();
        }
        // A blank name hides its row instead of showing empty text.
        if (CheckoutTextUtils.isBlank(address.getPersonName())) {
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setText(address.getPersonName());
        }
        line1View.setText(address.getLine1());
        if (!CheckoutTextUtils.isBlank(address.getLine2())) {
            line2View.setVisibility(View.VISIBLE);
            line2View.setText(address.getLine2());
        }
        if (!CheckoutTextUtils.isBlank(address.getLine3())) {
            line3View.setVisibility(View.VISIBLE);
            line3View.setText(address.getLine3());
        }
        // City, state and postal code are combined into one line by
        // CheckoutTextUtils.formatAddress.
        cityStateZipView.setText(CheckoutTextUtils.formatAddress(address));

        bindErrorViews(addressView);
        bindTermsAndPrivacyLinks(addressView);

        VisaActivity.getInstance().showNavLeftActionIcon(true);
        VisaActivity.getInstance().setNavLeftListener(new NavLeftListener(this));

        return addressView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader is hidden each time the screen resumes, not only when the view is first
        // built.
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        // Checked first because the default EventBus rejects a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        getActivity().setTitle(getString(R.string.com_pelvinex_checkout_tv_label_address_suggestion_verify));
        getActivity().getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    @Override
    public void onPause() {
        decodeString(encodedData2[5] - 1, -encodedData2[7], 2 + (-encodedData2[7])).intern();
        super.onPause();
        // Unregistering here means no handler runs while the fragment is paused.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public final String getScreenName() {
        return TAG;
    }

    @Override
    public final void navigateBack() {
        // Makes a tracking call, then pops one entry from the activity's back stack.
        AnalyticsTracker.track();
        AnalyticsEvent backEvent = AnalyticsEvent.ADDRESS_VERIFICATION_BACK;
        VisaActivity.getInstance().popBackOnce();
    }

    public void onEvent(final AddShippingAddressSuccessSignInEvent event) {
        // Address events are ignored unless the fragment is visible.
        if (!isVisible())
            return;

        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
    }

    public void onEvent(final EditShippingAddressSuccessEvent event) {
        if (!isVisible())
            return;

        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
    }

    /**
     * On failure the loader is hidden and the event's message goes to the base error views.
     */
    public void onEvent(final AddShippingAddressFailureEvent event) {
        if (!isVisible())
            return;

        decodeString(encodedData2[50] - 1, (encodedData2[50] - 1) - 5, ((encodedData2[50] - 1) - 5) | 39).intern();
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        showServerError(event.getErrMsg());
    }

    public void onEvent(final AddPIShellAccountSuccessEvent event) {
        // Payment-instrument handlers check isAdded, not isVisible; on success the pending new
        // payment-instrument data is cleared.
        if (isAdded()) {
            AuthenticatedUserFlowData.getInstance().clearNewPIData();
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        }
    }

    public void onEvent(final AddPISignInSuccessEvent event){
        if (isAdded()) {
            AuthenticatedUserFlowData.getInstance().clearNewPIData();
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        }
    }

    /**
     * The error is stored in the shared flow data before the activity pops back to
     * AddPaymentMethodFragment.FRAGMENT_NAME, and EventBusHolder is then cleared.
     */
    public void onEvent(final AddPaymentInstrumentFailureEvent event) {
        if (isAdded()) {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
            AuthenticatedUserFlowData.getInstance().setNewBillingAddressError(event.getMessage());
            VisaActivity.getInstance().popTillThisFragment(AddPaymentMethodFragment.FRAGMENT_NAME);
            EventBusHolder.INSTANCE.clear();
        }
    }

    /**
     * Handles an update failure the same way as an add failure.
     */
    public void onEvent(final UpdatePaymentInstrumentFailureEvent event) {
        if (isAdded()) {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
            AuthenticatedUserFlowData.getInstance().setNewBillingAddressError(event.getMessage());
            VisaActivity.getInstance().popTillThisFragment(AddPaymentMethodFragment.FRAGMENT_NAME);
            EventBusHolder.INSTANCE.clear();
        }
    }

    // Rebuilds a string from the byte table; each character is derived from the previous one.
    private static String decodeString(int length, int first, int offset) {
        // Produces length + 8 bytes; the first byte is first + 32, and each later byte is the
        // previous one minus table[position] minus 11. Reads start at offset + 5 and move forward
        // by one per byte; for example, length 0 gives 8 bytes and reads entries offset + 5
        // through offset + 11.
        int index = -1;
        int size = length + 8;
        int position = offset + 4;
        int current = first + 32;
        byte[] table = encodedData2;
        byte[] result = new byte[size];
        int last = size - 1;
        while (true) {
            index++;
            result[index] = (byte) current;
            position++;
            if (index == last) {
                // Not interned here; the callers intern the result themselves. Each byte b becomes
                // the char (b & 0xFF).
                return new String(result, 0);
            }
            current = current - table[position] - 11;
        }
    }
}
