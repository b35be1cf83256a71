/*
 * Shows an address the user typed next to a suggested correction during checkout. newInstance
 * packs both addresses, the billing flag and an optional error message into the argument Bundle.
 * Some keys are ConfigStrings constants and the rest are strings rebuilt at run time by
 * decodeString. onCreateView reads them back and binds each address to one of two
 * AddressSuggestionItemFragment children found by id in the activity's support FragmentManager.
 * Between onResume and onPause the fragment is registered on the default EventBus, and
 * onDestroyView removes both children.
 */
package com.pelvinex.checkout.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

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
import com.pelvinex.checkout.model.SuggestedAddress;
import com.pelvinex.checkout.model.walletservices.external.common.Address;
import com.pelvinex.checkout.utils.ConfigStrings;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.bus.EventBusHolder;

import de.greenrobot.event.EventBus;

/**
 * Relies on BaseCheckoutFragment for visaFlow, bindErrorViews, bindTermsAndPrivacyLinks and
 * showServerError.
 */
public class AddressSuggestionFragment extends BaseCheckoutFragment {

    /**
     * Source data for decodeString, which builds every Bundle key that is not a ConfigStrings
     * constant. Some entries are also passed as numeric arguments to decodeString, so editing one
     * entry can change several keys at once, and values saved under the old keys would no longer
     * be found.
     */
    private static final byte[] encodedData3 = new byte[]{92, -32, -25, -70, -38, 1, -8, -30, 4, 25, -46, -11, -25, 2, -25, -11, 31, -38, -45, 3, -11, -9, -25, -12, 4, -10, -19, -8, -16, -2, 39, -45, 3, -11, -9, -25, -12, 4, -10, -19, -8, -16, -2, 40, -45, 3, -11, -9, -25, -12, 4, -10, -19, -8, -16, -2, 41, -45, 3, -11, -9, -25, -12, 4, -10, 22, -48, -4, -24, -4, -9, -10, -21, -23, 18, -18, -14, -11, -8, -16, -4, -35, 19, -14, -11, -25, 2, -25, -11, -60, -10, 19, -28, -31, -9, 3, -45, 3, -11, -9, -25, -12, 4, -10, -61, -30, -9, -13, -15, -24, 6, -10, 57, -77, -34, 78, -8, -16, -2, 41, 0, -35, -1, -17, -10, 10, -21, -16, -3, -17, 0, -30, 4, -24, -8, -16, -2, 39, -8, -16, -2, 40};
    /**
     * Error text handed to both item fragments; onCreateView sets it to an empty string, not null,
     * when no message was stored.
     */
    private String message;
    /**
     * Comes from the arguments in onCreateView and is passed to both item fragments; it is false
     * when newInstance received a null address, because that Bundle holds no flag and getBoolean
     * defaults to false.
     */
    private boolean isBillingAddress;

    /**
     * Canonical class name, returned as the screen name.
     */
    private static final String TAG = AddressSuggestionFragment.class.getCanonicalName();

    /**
     * Only read. The static key fields below use it once during class initialization, while
     * newInstance and onCreateView use it on every call, so both sides must see the same value for
     * their keys to match.
     */
    private static int offsetSeed = 44;

    /**
     * Each suggested* key is one decoded prefix plus the matching ConfigStrings key, so the
     * suggested address and the entered address can share one Bundle without collisions; the
     * entered values sit under the bare ConfigStrings keys.
     */
    private static final String suggestedPersonNameKey = decodeString(offsetSeed - 2, encodedData3[8], 51) + ConfigStrings.KEY_PERSON_NAME;
    private static final String suggestedCityKey = decodeString(offsetSeed - 2, encodedData3[8], 51) + ConfigStrings.KEY_CITY;
    private static final String suggestedStateKey =  decodeString(offsetSeed - 2, encodedData3[8], 51) + ConfigStrings.KEY_STATE_PROVINCE_CODE;
    private static final String suggestedPostalCodeKey =  decodeString(offsetSeed - 2, encodedData3[8], 51) + ConfigStrings.KEY_POSTAL_CODE;
    private static final String suggestedPhoneKey =  decodeString(offsetSeed - 2, encodedData3[8], 51) + ConfigStrings.KEY_PHONE;
    private static final String suggestedCountryKey =  decodeString(offsetSeed - 2, encodedData3[8], 51) + ConfigStrings.KEY_COUNTRY_CODE;
    private static final String suggestedIsDefaultKey = decodeString(offsetSeed - 2, encodedData3[8], 51) + ConfigStrings.KEY_IS_DEFAULT;

    /**
     * If either address is null the Bundle stays empty, so onCreateView later reads a null message
     * (shown as ""), a false billing flag and null address fields.
     */
    public static AddressSuggestionFragment newInstance(final SuggestedAddress suggestedAddress,
                                                        final Address enteredAddress, final String genericErrorMessage, final boolean isBillingAddress) {
        Bundle args = new Bundle();
        final AddressSuggestionFragment addressSuggestionFragment = new AddressSuggestionFragment();

        // Both addresses are required; otherwise not even the billing flag or the message is
        // stored.
        if (enteredAddress != null && suggestedAddress != null) {
            args.putString(ConfigStrings.KEY_PERSON_NAME, enteredAddress.getPersonName());
            // Line keys are decoded on each call instead of being kept in fields, so onCreateView
            // must repeat exactly these decodeString arguments to read the lines back.
            byte b = encodedData3[65];
            byte b2 = encodedData3[120];
            args.putString(decodeString(b, b2, b2 | 76).intern(), enteredAddress.getLine1());
            byte b3 = encodedData3[120];
            args.putString(decodeString(b3, b3, b3 | 76).intern(), enteredAddress.getLine2());
            byte b4 = encodedData3[8];
            byte b5 = encodedData3[120];
            args.putString(decodeString(b4, b5, b5 | 76).intern(), enteredAddress.getLine3());
            args.putString(ConfigStrings.KEY_CITY, enteredAddress.getCity());
            args.putString(ConfigStrings.KEY_STATE_PROVINCE_CODE, enteredAddress.getStateProvinceCode());
            args.putString(ConfigStrings.KEY_POSTAL_CODE, enteredAddress.getPostalCode());
            args.putString(ConfigStrings.KEY_PHONE, enteredAddress.getPhone());
            args.putString(ConfigStrings.KEY_COUNTRY_CODE, enteredAddress.getCountryCode());
            // Boolean.TRUE.equals is true only for a TRUE value, so a null isDefault is stored as
            // false instead of being unboxed.
            args.putBoolean(ConfigStrings.KEY_IS_DEFAULT, Boolean.TRUE.equals(enteredAddress.isDefault()));
            args.putString(suggestedPersonNameKey, suggestedAddress.getPersonName());
            args.putString(decodeString(offsetSeed + 50, -encodedData3[21], 51).intern(), suggestedAddress.getLine1());
            args.putString(decodeString(offsetSeed + 63, -encodedData3[21], 51).intern(), suggestedAddress.getLine2());
            args.putString(decodeString(offsetSeed + 76, -encodedData3[21], 51).intern(), suggestedAddress.getLine3());
            args.putString(suggestedCityKey, suggestedAddress.getCity());
            args.putString(suggestedStateKey, suggestedAddress.getStateProvinceCode());
            args.putString(suggestedPostalCodeKey, suggestedAddress.getPostalCode());
            args.putString(suggestedPhoneKey, suggestedAddress.getPhone());
            args.putString(suggestedCountryKey, suggestedAddress.getCountryCode());
            // The changed-field array is stored as given and later passed straight to the
            // SUGGESTED item.
            args.putStringArray(decodeString(offsetSeed + 37, -encodedData3[11], 51).intern(), suggestedAddress.getChanged());
            args.putBoolean(suggestedIsDefaultKey, Boolean.TRUE.equals(suggestedAddress.isDefault()));
            args.putBoolean(decodeString(66, -encodedData3[107], encodedData3[56]).intern(), isBillingAddress);
            // A null or empty message is not stored; onCreateView turns the missing entry into "".
            if (!TextUtils.isEmpty(genericErrorMessage)) {
                args.putString(decodeString(134, encodedData3[125], 53).intern(), genericErrorMessage);
            }
        }
        addressSuggestionFragment.setArguments(args);
        return addressSuggestionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Tells the base class which flow this screen belongs to, and must be set in onCreate
        // before any base logic reads it.
        visaFlow = VisaFlowType.ADDRESS_SUGGESTION;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Fall back to the arguments when there is no saved state
        savedInstanceState = savedInstanceState == null ? getArguments() : savedInstanceState;

        // The base class receives the arguments in place of a null saved state.
        super.onCreateView(inflater, container, savedInstanceState);

        // Hides the activity-wide progress loader as soon as this screen builds its view.
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);

        // The message key is decoded twice; a missing entry becomes "", so bind never receives
        // null.
        message = getArguments().getString(decodeString(134, encodedData3[125], 53).intern()) == null ?
                "" : getArguments().getString(decodeString(134, encodedData3[125], 53).intern());
        isBillingAddress = getArguments().getBoolean(decodeString(66, -encodedData3[107], encodedData3[56]).intern());

        View addressView = null;
        try {
            // Inflates through a LayoutInflater fetched from the activity by a decoded service
            // name, not through the inflater parameter. If the service is null or inflation throws
            // InflateException, addressView stays null and the method returns null without binding
            // anything.
            LayoutInflater layoutInflater = (LayoutInflater)VisaActivity.getInstance().getSystemService(decodeString(encodedData3[74], encodedData3[125], 76));
            if (layoutInflater != null) {
                addressView = layoutInflater.inflate(R.layout.com_pelvinex_checkout_fragment_add_address_suggestions, container, false);
            }
        }
        catch (InflateException e) {
            e.getLocalizedMessage();
        }

        if (addressView != null) {
            // The two item fragments are looked up in the activity's FragmentManager by id rather
            // than in a child manager, so they must already be attached there.
            final FragmentManager fragmentManager = VisaActivity.getInstance().getSupportFragmentManager();
            final Bundle bundle = getArguments();
            if (fragmentManager != null && bundle != null) {
                AddressSuggestionItemFragment suggestionItemFragment = (AddressSuggestionItemFragment) fragmentManager
                        .findFragmentById(R.id.com_pelvinex_checkout_fg_address_suggestion_suggested);
                AddressSuggestionItemFragment entertedFragment = (AddressSuggestionItemFragment) fragmentManager
                        .findFragmentById(R.id.com_pelvinex_checkout_fg_address_suggestion_you_entered);

                // Binding happens only when both items exist; if either is missing, neither is
                // bound.
                if (entertedFragment != null && suggestionItemFragment != null) {
                    // Rebuilds the entered address from the bare ConfigStrings keys, using the
                    // same line-key decode arguments as newInstance.
                    Address tempEnteredAddress = new Address();
                    tempEnteredAddress.setPersonName(bundle.getString(ConfigStrings.KEY_PERSON_NAME));
                    byte b = encodedData3[65];
                    byte b2 = encodedData3[120];
                    tempEnteredAddress.setLine1(bundle.getString(decodeString(b, b2, b2 | 76).intern()));
                    byte b3 = encodedData3[120];
                    tempEnteredAddress.setLine2(bundle.getString(decodeString(b3, b3, b3 | 76).intern()));
                    tempEnteredAddress.setCity(bundle.getString(ConfigStrings.KEY_CITY));
                    tempEnteredAddress.setStateProvinceCode(bundle.getString(ConfigStrings.KEY_STATE_PROVINCE_CODE));
                    tempEnteredAddress.setPostalCode(bundle.getString(ConfigStrings.KEY_POSTAL_CODE));
                    tempEnteredAddress.setPhone(bundle.getString(ConfigStrings.KEY_PHONE));
                    tempEnteredAddress.setCountryCode(bundle.getString(ConfigStrings.KEY_COUNTRY_CODE));
                    // getBoolean defaults to false when the key is absent.
                    tempEnteredAddress.setDefault(bundle.getBoolean(ConfigStrings.KEY_IS_DEFAULT));
                    entertedFragment.bind(tempEnteredAddress, AddressSuggestionItemFragment.ItemType.YOU_ENTERED,
                            message, isBillingAddress);

                    // Rebuilds the suggested address from the prefixed keys, so its values stay
                    // apart from the entered address.
                    SuggestedAddress suggestedAddress = new SuggestedAddress();
                    suggestedAddress.setPersonName(bundle.getString(suggestedPersonNameKey));
                    suggestedAddress.setLine1(bundle.getString(decodeString(offsetSeed + 50, -encodedData3[21], 51).intern()));
                    suggestedAddress.setLine2(bundle.getString(decodeString(offsetSeed + 63, -encodedData3[21], 51).intern()));
                    suggestedAddress.setCity(bundle.getString(suggestedCityKey));
                    suggestedAddress.setStateProvinceCode(bundle.getString(suggestedStateKey));
                    suggestedAddress.setPostalCode(bundle.getString(suggestedPostalCodeKey));
                    suggestedAddress.setPhone(bundle.getString(suggestedPhoneKey));
                    suggestedAddress.setCountryCode(bundle.getString(suggestedCountryKey));
                    // Null when newInstance stored no array.
                    suggestedAddress.setChanged(bundle.getStringArray(decodeString(offsetSeed + 37, -encodedData3[11], 51).intern()));
                    suggestedAddress.setDefault(bundle.getBoolean(suggestedIsDefaultKey));
                    suggestionItemFragment.bind(suggestedAddress, AddressSuggestionItemFragment.ItemType.SUGGESTED,
                            message, isBillingAddress);

                }
            }

            // Shows the back icon and routes its clicks through NavLeftListener, which receives
            // this fragment.
            VisaActivity.getInstance().showNavLeftActionIcon(true);
            VisaActivity.getInstance().setNavLeftListener(new NavLeftListener(this));

            // Runs only when the layout inflated, because both helpers need the root view.
            bindErrorViews(addressView);
            bindTermsAndPrivacyLinks(addressView);
        }

        return addressView;
    }

    /**
     * Removes both item fragments in one transaction before the base class tears down the view.
     * Any exception is caught, so super.onDestroyView always runs.
     */
    @Override
    public void onDestroyView()
    {
        try {
            final FragmentManager fragmentManager = VisaActivity.getInstance().getSupportFragmentManager();
            if (fragmentManager != null) {
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (fragmentTransaction != null) {
                    AddressSuggestionItemFragment suggestionItemFragment = (AddressSuggestionItemFragment) fragmentManager
                            .findFragmentById(R.id.com_pelvinex_checkout_fg_address_suggestion_suggested);
                    AddressSuggestionItemFragment entertedFragment = (AddressSuggestionItemFragment) fragmentManager
                            .findFragmentById(R.id.com_pelvinex_checkout_fg_address_suggestion_you_entered);
    
                    if (entertedFragment != null) {
                        fragmentTransaction.remove(entertedFragment);
                    }
                    if (suggestionItemFragment != null) {
                        fragmentTransaction.remove(suggestionItemFragment);
                    }
    
                    // commit schedules the removals; FragmentManager runs them later, not during
                    // this call.
                    fragmentTransaction.commit();
                    VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }

        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Checked first because the default EventBus rejects a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Sets the screen title, then sends a window-state-changed event so accessibility services
        // announce the new screen.
        getActivity().setTitle(getString(R.string.com_pelvinex_checkout_tv_label_address_suggestion_verify));
        getActivity().getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);

    }

    @Override
    public void onPause() {
        decodeString(offsetSeed + 5, encodedData3[19], -encodedData3[7]);
        super.onPause();
        // Unregistering here means no onEvent handler runs while the fragment is paused.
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
        AnalyticsEvent backEvent = AnalyticsEvent.ADDRESS_SUGGESTION_BACK;
        VisaActivity.getInstance().popBackOnce();
    }

    public void onEvent(final AddShippingAddressSuccessSignInEvent event) {
        // Address events are ignored unless the fragment is visible; the only effect is hiding the
        // loader.
        if (!isVisible()) {
            return;
        }
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
    }

    public void onEvent(final EditShippingAddressSuccessEvent event) {
        if (!isVisible()) {
            return;
        }
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
    }

    /**
     * On failure the loader is hidden and the event's error message goes to the base error views.
     */
    public void onEvent(final AddShippingAddressFailureEvent event) {
        if (!isVisible()) {
            return;
        }
        decodeString(-encodedData3[114], -encodedData3[6], encodedData3[120]);
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        showServerError(event.getErrMsg());
    }

    /**
     * Payment-instrument handlers check isAdded rather than isVisible, so they also act while the
     * fragment is attached but hidden; on success the pending new payment-instrument data is
     * cleared.
     */
    public void onEvent(final AddPIShellAccountSuccessEvent event) {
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
     * The error is stored in the shared AuthenticatedUserFlowData before the activity pops back to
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
     * Handles an update failure the same way as an add failure: record the error, pop back to the
     * add-payment-method screen, clear EventBusHolder.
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
    private static String decodeString(int start, int length, int first)
    {
        // Produces length + 5 bytes; the first byte is first + 32. Each later byte is the previous
        // one minus table[position] minus 11, and position advances by one per byte starting at
        // 138 - start. For example, length 0 gives 5 bytes and reads entries 138 - start through
        // 141 - start. If a read position falls outside the table, an
        // ArrayIndexOutOfBoundsException is thrown. A length of -5 gives size 0, and writing
        // result[0] then throws.
        int index = -1;
        int current = first + 32;
        int size = length + 5;
        int position = 137 - start;
        byte[] table = encodedData3;
        byte[] result = new byte[size];
        int last = size - 1;
        while (true) {
            position++;
            index++;
            result[index] = (byte) current;
            if (index == last) {
                // new String(result, 0) maps each byte b to the char (b & 0xFF), so every char
                // lies in 0..255; the result is interned.
                return new String(result, 0).intern();
            }
            // The byte cast at the next store keeps only the low 8 bits, so running below -128 or
            // above 127 wraps instead of failing.
            current = current - table[position] - 11;
        }
    }

}
