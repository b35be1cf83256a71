/*
 * Shows the shopper's shipping addresses as a paging carousel inside a ViewPager taken from the
 * activity's view tree, and tells a shared ContinueButtonListener whether the current page lets
 * the user continue. newInstance stores the adding-new-address flag in the arguments and the
 * listener in a static field. onCreate reads the flag back, and onCreateView attaches the adapter
 * and picks the first page. Page changes go to onPageSelected, which maps the page to an address
 * in reverse list order, records it for getSelectedAddress and isNoAddressSelected, and restyles
 * the current card. onDestroy releases the adapter and the pager listener, but only clearListener
 * drops the static listener.
 */
package com.pelvinex.checkout.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.cards.AddressCarouselAdapter;
import com.pelvinex.checkout.listener.ContinueButtonListener;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.IntentData;
import com.pelvinex.checkout.model.walletservices.external.common.Address;
import com.pelvinex.checkout.utils.CheckoutTextUtils;

import java.util.List;

public class AddressCarouselFragment extends BaseCheckoutFragment implements ViewPager.OnPageChangeListener {

    private static final byte[] STRING_DATA = {81, -51, 110, 21, -21, 23, 87, -12, -3, 19, -6, -14, 7, -1, 14, -81, 68, 6, 2, 4,
            -7, -67, 68, 13, 7, -6, 7, -83, 14, -12, 45, 7, -8, -7, -67, 79, 2, 6, -83, 77, 4, -13, 4, -67, 87, -12, -3,
            19, -86, 85, 3, -52, 36, 1, -67, 74, 6, -77, 87, -12, -3, 19, -6, -14, 7, -1, 14, -81, 43, -44, 45, -2, -1,
            -28, 18, 25, -11, -7, 10, 7, -42, 38, 6, 2, -1, 4, -7, -7, 10, 7, 35, 10, 7, -14, 14, -21, 23, 66, 4, 1, 15,
            -12, 15, 1, -82, 77, -2, 11, 2, -83, 68, 13, 7, -6, 7, -83, 14, -12, 50, 0, -42, 48, -12, -3, 20, -14, -14,
            20, -3, 19, 26, 2, 15, 36, 1, -33, 52, 0, 1, -4, 0, -23, 20, -3, 19, 31, 8, -88, 85, -4, -78, 66, 12, -2,
            -1, 8, -77, 72, 12, -16, 22, -12, 12, 6, -88, 14, -12, -13, 8, -6, -1, 18, -14, 0, -67, 81, 0, 5, -9, 12,
            -10, 7, 0, -51, -25};
    private static int decodeSeed = 77;

    private AuthenticatedUserFlowData userFlowData;
    private boolean addingNewAddress = false;
    private List<Address> addresses;
    private VisaActivity activity;
    /**
     * Static, so every instance shares it, and each newInstance call replaces it. It stays set
     * until clearListener runs, and onCreateView and onPageSelected call it without a null check.
     */
    private static ContinueButtonListener buttonListener;
    private Address selectedAddress;
    /**
     * Becomes true only when onPageSelected gets no list or a position outside it. Any valid
     * selection resets it to false.
     */
    private boolean noAddressSelected = false;
    private AddressCarouselAdapter adapter;
    private ViewPager viewPager;
    /**
     * -1 means no page has been chosen yet. The field outlives a view rebuild, so a recreated view
     * can reuse the last position if it is still in range.
     */
    private int scrollPosition = -1;

    private static final String TAG = AddressCarouselFragment.class.getSimpleName();

    public AddressCarouselFragment()
    {
        // All address and intent data is read from this shared flow object rather than from the
        // fragment arguments.
        userFlowData = AuthenticatedUserFlowData.getInstance();
    }

    /**
     * Use this factory instead of the bare constructor, because onCreate needs the argument bundle
     * and the page callbacks need the static listener set here.
     */
    public static AddressCarouselFragment newInstance(boolean isAddingNewAddress, ContinueButtonListener listener) {

        AddressCarouselFragment fragment    = new AddressCarouselFragment();
        Bundle argument                     = new Bundle();
        // onCreate rebuilds the key with the same decodeString arguments, so the writer and the
        // reader always agree on it.
        argument.putBoolean(decodeString(-STRING_DATA[159], 99, 41), isAddingNewAddress);
        fragment.setArguments(argument);
        buttonListener = listener;
        return fragment;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        activity = VisaActivity.getInstance();
        // getArguments() is null unless the fragment came from newInstance, and this line would
        // then throw.
        addingNewAddress = getArguments().getBoolean(decodeString(-STRING_DATA[159], 99, 41));
        super.onCreate(savedInstanceState);
    }

	@Override
    public void onResume() {
        super.onResume();
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        decodeString(STRING_DATA[130], STRING_DATA[118] - 1, STRING_DATA[145] - 1);

        int contentWidth = getResources().getDimensionPixelSize(R.dimen.com_pelvinex_checkout_carousel_item_width_px);
        int screenWidth = CheckoutTextUtils.getScreenWidth(getActivity());
        int defaultOffset = getResources().getDimensionPixelSize(R.dimen.com_pelvinex_checkout_twenty_px);
        // This is the width of the space left beside one centred item. For example, a 1080 px
        // screen with an 800 px item and a 20 px offset gives 260.
        int xOffset = screenWidth - contentWidth - defaultOffset;

        // The field is reset first so that, when there is no intent data, no pager from an earlier
        // view is kept or wired.
        viewPager = null;
        IntentData intentData = userFlowData.getIntentData();
        if(null != intentData)
        {
            addresses = intentData.getShippingAddresses();
            adapter = new AddressCarouselAdapter(VisaActivity.getInstance(), activity, addingNewAddress);
            // The pager is looked up on the activity, not in this fragment's layout, so the
            // activity layout must already hold it. If it is missing, the method returns null and
            // the fragment shows no view.
            viewPager = (ViewPager)VisaActivity.getInstance().findViewById(R.id.com_pelvinex_checkout_vp_address_carousel_container);

            if (viewPager == null)
            {
                return null;
            }
            // Drops pages left from any earlier adapter before the new one is attached.
            viewPager.removeAllViews();
            viewPager.setAdapter(adapter);
            viewPager.setDrawingCacheEnabled(false);
            // Negative margin lets the neighbouring items show beside the current one
            viewPager.setPageMargin(-xOffset);
            viewPager.setOnPageChangeListener(this);

            if(!CheckoutTextUtils.isEmptyList(addresses)) {
                // Keeping every page alive lets onPageScrolled and the tag lookup in
                // updateCarouselItem find any address's child view.
                viewPager.setOffscreenPageLimit(addresses.size());
                // Falls back to the last address
                int defaultSelected = addresses.size() - 1;
                // Only when the flow data flags a newly added address does its stored position
                // replace the current scrollPosition.
                if(userFlowData.isNeedToScrollToNewlyAddedAddress()) {
                    scrollPosition = userFlowData.getAddressPositionToScrollTo();
                }

                if (scrollPosition < 0 || scrollPosition >= addresses.size())
                {
                    scrollPosition = defaultSelected;
                }

                Address selected = addresses.get(addresses.size() - 1 - scrollPosition);
                // Outside adding mode the continue button is always enabled here. In adding mode
                // it depends on the billing-country check. On the else branch no page is set and
                // onPageSelected is not called, so selectedAddress keeps its previous value.
                if(!addingNewAddress || CheckoutTextUtils.isBillingCountrySupported(userFlowData.getIntentData(), selected.getCountryCode())) {
                    buttonListener.setSecondaryReady(true);
                    // The scroll waits 100 ms, until after the pager has been attached. The null
                    // check covers onDestroy clearing viewPager before the task runs.
                    viewPager.postDelayed(new Runnable() {
						@Override
                        public void run() {
                            if (viewPager != null) {
                                viewPager.setCurrentItem(scrollPosition);
                            }
                        }
                    }, 100L);
                    // Called directly so that the selection, the button state and the card style
                    // are set at once, without waiting for the delayed scroll.
                    onPageSelected(scrollPosition);
                } else {
                    buttonListener.setSecondaryReady(false);
                }
            } else {
                buttonListener.setSecondaryReady(false);
            }
        }
        // The carousel lives in the activity's pager, so the fragment's own view comes from the
        // base class.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
	public final String getScreenName() {
        return TAG;
    }

	@Override
	public final void navigateBack() {

    }

    /* ================================================================================================ */
    /* ========================================== Listener  =========================================== */
    /* ================================================================================================ */

	@Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Page child ids are compared with page positions, so the adapter must give each page root
        // its position as id. As the offset runs from 0 to 1, the current page shrinks from 1 to
        // 0.75 and the next page grows from 0.75 to 1. For example, an offset of 0.4 gives scales
        // of 0.9 and 0.85.
        for (int i = 0; i < viewPager.getChildCount(); ++i)
        {
            // Every page root must be a LinearLayout, or this cast throws.
            LinearLayout child = (LinearLayout) viewPager.getChildAt(i);
            assert (null != child);

            final int pageChildId = child.getId();
            if (pageChildId == position)
            {
                child.setSelected(true);
                child.setScaleX(1 - (positionOffset / 4));
                child.setScaleY(1 - (positionOffset / 4));

            }
            if (pageChildId == position + 1)
            {
                child.setScaleX(0.75f + (positionOffset / 4));
                child.setScaleY(0.75f + (positionOffset / 4));
            }
        }
    }

	@Override
    public void onPageSelected(int position) {
        decodeString(STRING_DATA[124], STRING_DATA[119], -STRING_DATA[27]);
        // No list or an out-of-range page clears the selection, disables continuing, and switches
        // the card to the no-address CENTER style.
        if (null == addresses || position < 0 || position >= addresses.size())
        {
            selectedAddress = null;
            buttonListener.setSecondaryReady(false);
            noAddressSelected = true;
            updateCarouselItem(Gravity.CENTER);
            return;
        }
        /*
         * Pages are shown in the reverse order of the address list, so the
         * address is taken with the inverse index.
         */
        selectedAddress = addresses.get(addresses.size() - 1 - position);
        /*
         * Enables or disables the continue button for the selected address.
         * The same check is done in onCreateView() for the initial position.
         */
        boolean isEnabled = selectedAddress.isAccepted()
                || addingNewAddress;
        // In adding mode, isEnabled starts true, so only the billing-country check decides.
        // Outside adding mode, isAccepted alone decides.
        if(addingNewAddress && !CheckoutTextUtils.isBillingCountrySupported(userFlowData.getIntentData(), selectedAddress.getCountryCode())) {
            isEnabled = false;
        }
        if (isEnabled) {
            buttonListener.setSecondaryReady(true);
        } else {
            buttonListener.setSecondaryReady(false);
        }

        noAddressSelected = false;
        updateCarouselItem(Gravity.LEFT);

    }

	@Override
    public void onPageScrollStateChanged(int state) {
    }

    public final boolean isNoAddressSelected() {
        return noAddressSelected;
    }

    /**
     * Returns null before any valid page has been selected and after an out-of-range selection.
     */
    public final Address getSelectedAddress() {
        return selectedAddress;
    }

	/**
	 * Mode Gravity.CENTER is the no-address state and shows the right add-address icon. Any other
	 * mode shows the left one. Lookup or cast failures are caught, so selection handling still finishes.
	 */
	private void updateCarouselItem(int mode)
	{
    	try {
			decodeString(-STRING_DATA[159], STRING_DATA[160], STRING_DATA[136]);

			if (mode == Gravity.LEFT)
			{
				byte start = STRING_DATA[90];
				decodeString(start, start + 2, -STRING_DATA[69]);
			}
			else
			{
				decodeString(-STRING_DATA[135], decodeSeed, STRING_DATA[90]);
			}

			decodeString(STRING_DATA[152], 163, STRING_DATA[119]);

			LinearLayout currentView;
			viewPager.getChildCount();

			decodeString(STRING_DATA[100], STRING_DATA[157], STRING_DATA[119]);

			addresses.size();

			// The current page is found by this computed tag, so the adapter must tag the page
			// with the same value. If no page matches, currentView is null and the next lookup
			// throws into the catch block.
			currentView = (LinearLayout) viewPager.findViewWithTag(
					decodeString(STRING_DATA[130], STRING_DATA[90] - 1, -STRING_DATA[135]));

			final LinearLayout contentView = (LinearLayout) currentView
					.findViewById(R.id.com_pelvinex_checkout_ll_visa_address_carousel_item);

			// setBackground exists only from API 16. Older devices use setBackgroundDrawable with
			// the same drawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				contentView.setBackground(VisaActivity.getInstance()
						.getResources()
						.getDrawable(R.drawable.com_pelvinex_checkout_carousel_bkgnd));
			} else {
				contentView
						.setBackgroundDrawable(VisaActivity.getInstance()
								.getResources()
								.getDrawable(R.drawable.com_pelvinex_checkout_carousel_bkgnd));
			}

			final ImageView addNewAddressLeft = (ImageView) currentView
					.findViewById(R.id.com_pelvinex_checkout_iv_add_new_address_left);
			final ImageView addNewAddress = (ImageView) currentView
					.findViewById(R.id.com_pelvinex_checkout_iv_add_new_address);

			if (mode == Gravity.CENTER)
			{
				addNewAddress.setVisibility(View.VISIBLE);
				addNewAddressLeft.setVisibility(View.GONE);
			}
			else
			{
				addNewAddress.setVisibility(View.GONE);
				addNewAddressLeft.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			StringBuilder builder = new StringBuilder();
			byte start = STRING_DATA[119];
			builder.append(decodeString(start, start | 0x89, STRING_DATA[90])).append(ex.getCause());
		}
    }

	@Override
	public void onDestroy()
    {
        // The base class is torn down first. The pager listener is then removed so the pager stops
        // calling back into this fragment, and nulling viewPager turns any pending delayed scroll
        // into a no-op.
        super.onDestroy();
        if (null != adapter)
        {
            adapter.clear();
            adapter = null;
        }

        if (null != viewPager)
        {
            viewPager.setOnPageChangeListener(null);
        }
        viewPager = null;
        scrollListener = null;
    }

    /**
     * Clears the listener shared by every instance. After this, view creation or page selection
     * needs a fresh newInstance call, because both call the listener directly.
     */
    public static void clearListener() {
        buttonListener = null;
    }

    /**
     * Builds a string of 39 - lengthKey bytes. The first byte is startKey + 32, and each later
     * byte adds data[i] - 1 to the previous one, with i starting at 167 - indexKey. For example,
     * lengthKey 37 gives two bytes: startKey + 32, then that value plus data[167 - indexKey] - 1.
     * The bytes become chars with a zero high byte, and the result is interned.
     */
    private static String decodeString(int lengthKey, int indexKey, int startKey) {
		byte[] data = STRING_DATA;
		int length = 39 - lengthKey;
		byte[] result = new byte[length];
		int lastIndex = length - 1;
		int value = startKey + 32;
		int dataIndex = 167 - indexKey;
		int resultIndex = 0;
		while (true) {
			result[resultIndex] = (byte) value;
			int nextIndex = resultIndex + 1;
			if (resultIndex == lastIndex) {
				return new String(result, 0).intern();
			}
			value = data[dataIndex] + value - 1;
			dataIndex++;
			resultIndex = nextIndex;
		}
	}
}
