/*
 * Supplies the pages of a swipeable checkout address carousel in either shipping or billing mode.
 * The constructor snapshots addresses from the shared AuthenticatedUserFlowData into a list whose
 * last entry is a blank Address standing for an add-address page. instantiateItem builds one view
 * per position and wires its click handling, and the view itself serves as the page key. Taps on
 * the last page post events that start adding an address; in shipping mode, taps on other pages
 * open a PaymentTrayDialog. clear releases the list and activities.
 */
package com.pelvinex.checkout.cards;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.event.SignInModalEvent;
import com.pelvinex.checkout.event.address.LaunchShippingAddressForSignedInEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddBAFromPICarouselEvent;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.session.ChallengeDataStore;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.IntentData;
import com.pelvinex.checkout.model.walletservices.external.common.Address;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.widget.PaymentTrayDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddressCarouselAdapter extends PagerAdapter {
    private static final String TAG = AddressCarouselAdapter.class.getSimpleName();
    /**
     * Used for the add-address accessibility text and for the fragment manager that shows
     * PaymentTrayDialog.
     */
    private VisaActivity hostActivity;
    /**
     * Supplies the billing-not-supported text and is handed to PaymentTrayDialog.
     */
    private VisaActivity activity;
    /**
     * True when built for billing addresses; it swaps which notice a page shows and changes what
     * taps do.
     */
    boolean billingMode = false;
    /**
     * Set by the first page created and never reset.
     */
    private boolean firstScaled = false;
    /**
     * Address entries in display order, with the blank add-address placeholder last, so getCount
     * includes that page.
     */
    private ArrayList addresses;
    private AuthenticatedUserFlowData flowData = AuthenticatedUserFlowData.getInstance();

    public AddressCarouselAdapter(VisaActivity mHost, VisaActivity mActivity, boolean fromBillingAddress) {
        this.activity = mActivity;
        this.hostActivity = mHost;
        this.billingMode = fromBillingAddress;
        addresses = new ArrayList();
        // Without intent data the carousel holds only the blank add-address page.
        IntentData intentData = flowData.getIntentData();

        if (intentData != null) {
            if (intentData.getShippingAddresses() != null) {
                addresses.addAll(intentData.getShippingAddresses());
            }

            if (fromBillingAddress && intentData != null) {
                List<PaymentInstrument> paymentInstruments = intentData.getPaymentInstruments();

                // The selected instrument's billing address is added only when there is exactly
                // one payment instrument and its billing address id matches no shipping address id
                // (ignoring case), so the same address is not shown twice.
                if (paymentInstruments != null && paymentInstruments.size() == 1) {
                    PaymentInstrument currentlySelectedPi = flowData.getCurrentlySelectedPi();
                    if (currentlySelectedPi != null && currentlySelectedPi.getBillingAddress() != null && intentData.getShippingAddresses() != null) {
                        boolean found = false;
                        for (Address address : intentData.getShippingAddresses()) {
                            if (address.getId().equalsIgnoreCase(currentlySelectedPi.getBillingAddressId())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            addresses.add(currentlySelectedPi.getBillingAddress());
                        }
                    }
                }
            }
        }
        // Reversal runs before the blank entry is added, so an extra billing address shows first
        // and the shipping addresses appear in reverse order, while the add-address page stays
        // last.
        Collections.reverse(addresses);

        // add a special blank address entry at the end of the list
        // which will be used as an "add address" button instead of
        // an actual address
        Address blankAddress = new Address();
        addresses.add(blankAddress);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LinearLayout itemView = (LinearLayout) View.inflate(container.getContext(), R.layout.com_pelvinex_checkout_address_carousel_item, null);
        itemView.setId(position);

        final Address address = (Address) addresses.get(position);

        TextView merchantShipMsg = itemView.findViewById(R.id.com_pelvinex_checkout_tv_merchant_ship_msg);
        // In shipping mode an unaccepted address shows the merchant shipping notice; in billing
        // mode the same view instead shows the billing-not-supported text when the country fails
        // isBillingCountrySupported.
        if (!address.isAccepted() && !billingMode) {
            merchantShipMsg.setVisibility(View.VISIBLE);
        }
        if (billingMode && !CheckoutTextUtils.isBillingCountrySupported(flowData.getIntentData(), address.getCountryCode())) {
            merchantShipMsg.setVisibility(View.VISIBLE);
            merchantShipMsg.setText(activity.getResources().getString(R.string.com_pelvinex_checkout_rc_tv_merchant_not_support_billing_msg));
        }

        View addAddressCell = itemView.findViewById(R.id.com_pelvinex_checkout_ll_visa_address_carousel_item);
        ImageView addAddressImageView = itemView.findViewById(R.id.com_pelvinex_checkout_iv_add_new_address);
        addAddressImageView.setVisibility(View.GONE);//only show add address button on last page
        ImageView addAddressLeftImageView = itemView.findViewById(R.id.com_pelvinex_checkout_iv_add_new_address_left);
        addAddressLeftImageView.setVisibility(View.GONE);

        TextView name = itemView.findViewById(R.id.com_pelvinex_checkout_tv_address_carousel_name);
        String fullName = address.getPersonName();
        if (!TextUtils.isEmpty(fullName)) {
            name.setText(fullName);
        } else {
            name.setVisibility(View.GONE);
        }
        TextView line1 = itemView.findViewById(R.id.com_pelvinex_checkout_tv_address_carousel_line1);
        line1.setText(address.getLine1());

        TextView line2 = itemView.findViewById(R.id.com_pelvinex_checkout_tv_address_carousel_line2);
        if (!TextUtils.isEmpty(address.getLine2())) {
            line2.setText(address.getLine2());
        } else {
            line2.setVisibility(View.GONE);
        }

        TextView line3 = itemView.findViewById(R.id.com_pelvinex_checkout_tv_address_carousel_line3);
        if (!TextUtils.isEmpty(address.getLine3())) {
            line3.setText(address.getLine3());
        } else {
            line3.setVisibility(View.GONE);
        }

        TextView cityStateZipNode = itemView.findViewById(R.id.com_pelvinex_checkout_tv_address_carousel_citystatezip);
        String cityStateZip = com.pelvinex.checkout.utils.CheckoutTextUtils.formatAddress(address);
        if (!TextUtils.isEmpty(cityStateZip)) {
            cityStateZipNode.setText(cityStateZip);
        } else {
            cityStateZipNode.setVisibility(View.GONE);
        }

        TextView country = itemView.findViewById(R.id.com_pelvinex_checkout_tv_address_carousel_country);
        country.setText(address.getCountryCode());
        // The country code is set, but its view is always hidden.
        country.setVisibility(View.GONE);


        // begin special "add address" cell handling
        if (position == addresses.size() - 1) {
            itemView.setTag(decodeText(0, 1).intern());
            addAddressCell.setContentDescription(hostActivity.getResources().getString(R.string.com_pelvinex_checkout_acc_add_address));
            addAddressLeftImageView.setTag(decodeText(6, 1).intern());
            addAddressImageView.setTag(decodeText(13, 0).intern());

            IntentData intentData = flowData.getIntentData();

            if (intentData != null) {
                List<Address> shippingAddresses = intentData.getShippingAddresses();
                if (shippingAddresses != null && shippingAddresses.size() > 0) {
                    addAddressLeftImageView.setVisibility(View.VISIBLE);
                    addAddressImageView.setVisibility(View.GONE);
                } else {
                    addAddressLeftImageView.setVisibility(View.GONE);
                    addAddressImageView.setVisibility(View.VISIBLE);
                }
            }
            name.setVisibility(View.GONE);
            merchantShipMsg.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
            cityStateZipNode.setVisibility(View.GONE);
            country.setVisibility(View.GONE);
        }
        // end special "add address" cell handling

        if (!firstScaled) {
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            firstScaled = true;
        } else {
            itemView.setScaleX(.75f);
            itemView.setScaleY(.75f);
        }

        addAddressCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // position is fixed when the page is built and compared to the list size at tap
                // time, so only the final page takes the add-address branch.
                if (position == addresses.size() - 1) {
                    // Billing mode posts AddBAFromPICarouselEvent on the default EventBus and
                    // skips tracking.
                    if (billingMode) {
                        decodeBillingMessage().intern();
                        EventBus.getDefault().post(new AddBAFromPICarouselEvent());
                        return;
                    }
                    AnalyticsTracker.track();

                    AnalyticsEvent analyticsEvent = AnalyticsEvent.INSTANCE;

                    // Users signed in with OAUTH_LOGIN_WITH_FP get a sign-in modal with code 5
                    // published through ChallengeDataStore; other auth types post
                    // LaunchShippingAddressForSignedInEvent on EventBusHolder.bus.
                    if (AuthenticatedUserFlowData.getInstance().getAuthType() == AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_FP) {
                        SignInModalEvent signInModalEvent = new SignInModalEvent(5);
                        ChallengeDataStore.getInstance().publish(signInModalEvent);
                    } else {
                        EventBusHolder.bus.post(new LaunchShippingAddressForSignedInEvent());
                    }
                    return;
                }

                // Taps on real addresses open the payment tray only in shipping mode; in billing
                // mode they do nothing.
                if (!billingMode) {
                    Address address = (Address) addresses.get(position);
                    PaymentTrayDialog paymentTrayDialog = new PaymentTrayDialog(flowData, address, activity);
                    paymentTrayDialog.show(hostActivity.getSupportFragmentManager(), TAG);
                }

            }
        });

        // add the cell to the container view
        container.addView(itemView);

        return itemView;
    }

    /**
     * instantiateItem returns the inflated view as its key, so an identity comparison is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added, which is also the key it returned.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // forces every page to be recreated on data changes
        return POSITION_NONE;
    }

    /**
     * Nulls the list and activity references. getCount, instantiateItem and pending click handlers
     * all read addresses, so call this only once the pager no longer uses the adapter.
     */
    public final void clear() {
        addresses = null;
        activity = null;
        hostActivity = null;
    }

    /**
     * Produces 15 - 2 * lenPadding characters. The first has code 65, and each next one is the
     * previous minus encoded[j] plus 4, with j starting at 30 - 2 * offsetLen. The three calls
     * read separate slices: (0, 1) gives 13 characters from encoded[30..41], (6, 1) gives 13 from
     * encoded[18..29], and (13, 0) gives 15 from encoded[4..17]. Arguments must keep j within the
     * 42-byte table.
     */
    private static String decodeText(int offsetLen, int lenPadding) {

        byte[] plainChars = new byte[15 - (lenPadding * 2)];

        int lastCharIndex = plainChars.length - 1;
        int i = 65;
        int j = 30 - (offsetLen * 2);
        int k = 0;
        while (true) {
            plainChars[k] = (byte) i;

            if (k == lastCharIndex) break;

            // step to the next char
            i -= encoded[j];
            i += 4;
            j += 1;
            k += 1;
        }

        return new String(plainChars, 0);
    }

    /**
     * billingEncoded[6] and [7] set the start index and the length, giving 42 characters. The
     * first has code 34, and each later one subtracts the next of billingEncoded[4..44] plus 2,
     * ending exactly at the table's last entry.
     */
    private static String decodeBillingMessage() {
        int index = -billingEncoded[6];
        byte base = billingEncoded[7];
        byte[] plainChars = new byte[base * 4 + 42];
        int lastCharIndex = plainChars.length - 1;
        int value = base * 3 + 34;
        index += 4;
        int k = 0;
        while (true) {
            plainChars[k] = (byte) value;

            if (k == lastCharIndex) break;

            index += 1;
            value = value - billingEncoded[index] - 2;
            k += 1;
        }

        return new String(plainChars, 0);
    }


    /**
     * Delta table for decodeText; entries 0 to 3 are not reached by any of its calls here.
     */
    private static final byte[] encoded = new byte[]{
            25, 108, 38, -126, -31, 4, 38, -47, 5, 4, 9, 5, 47, -30, -5, -2, 19, -9, -31, 4, 38, -47,
            5, 4, 9, 5, 38, -21, 3, -10, -31, 4, 38, -47, 5, 4, 9, 5, 28, -15, 8, -14
    };

    /**
     * Delta table for decodeBillingMessage; entries 6 and 7 also fix its start index and length.
     */
    private static final byte[] billingEncoded = new byte[]{
            56, -85, 43, 106, -38, -46, 1, 0, 75, -82, 13, -26, 10, 6, -11, -8, 82, -75, -7, -7, -3, 0, -5,
            6, 6, -11, -8, 82, -67, -5, -2, -16, 11, -16, -2, 81, -69, 0, -19, 1, -8, 0, 12, -9, 72
    };

}
