/*
 * Drives the checkout address forms: it builds add or edit requests from the session's pending
 * shipping or billing address, sends them, and routes the reply to a suggestions screen, a
 * no-suggestion screen, an error event or an update of session data. One lazily created instance
 * is registered on the default EventBus, so tray delete events reach onEvent, which hands the
 * reply to AddressDeleteCallback. The fields addressType and validate are set by startAddAddress
 * and addAddress and read later by the request callback and by handleSuggestions and
 * handleAddressCreated, so they must be set before a request goes out and hold until its reply
 * arrives. Successful billing changes continue into PaymentInstrumentManager to add or update the
 * card.
 */
package com.pelvinex.checkout.session;

import android.content.res.Resources;
import android.text.TextUtils;

import com.pelvinex.checkout.DigestHelper;
import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.VisaUserInfo;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.event.VmeEvent;
import com.pelvinex.checkout.event.address.AddShippingAddressFailureEvent;
import com.pelvinex.checkout.event.address.AddShippingAddressOnboardingSuccessEvent;
import com.pelvinex.checkout.event.address.AddShippingAddressSuccessSignInEvent;
import com.pelvinex.checkout.event.address.AddressTrayDeleteEvent;
import com.pelvinex.checkout.event.address.EditShippingAddressSuccessEvent;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.fragment.AddAddressFragment;
import com.pelvinex.checkout.fragment.AddAddressFragment.AddressType;
import com.pelvinex.checkout.fragment.AddressSuggestionFragment;
import com.pelvinex.checkout.fragment.AddressVerificationNoSuggestionFragment;
import com.pelvinex.checkout.fragment.AnalyticsSubject;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.SuggestedAddress;
import com.pelvinex.checkout.model.walletservices.external.common.Address;
import com.pelvinex.checkout.model.walletservices.external.common.AddressVerificationStatusOverride;
import com.pelvinex.checkout.model.walletservices.external.common.NewAddress;
import com.pelvinex.checkout.model.walletservices.internal.xo.AddressCreateRequest;
import com.pelvinex.checkout.model.walletservices.internal.xo.AddressCreateResponse;
import com.pelvinex.checkout.utils.AddressUtils;
import com.pelvinex.checkout.utils.AnalyticsBuilder;

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShippingAddressManager extends SdkComponent {
    private static ShippingAddressManager instance;
    private static final byte[] cipherBytes = {57, 88, -56, -113, 27, 8, 3, -7, -1, -68, 84, -5, -79, 67, 12, -1, 8, -17, 13, 2, -84, 45, -9, -15, -21, 40, 25, 18, -11, 14, 21, 20, -7, -11, 5, -39, 35, 0, -35, 35, 0, 14, -13, 14, 0, 3, 35, 0, 14, -13, 14, 0, -83, 65, 3, 0, -68, 83, 2, -18, 0, 2, 14, 0, -13, 15, -9, -64, -12, 83, -11, 1, 7, 0, -7, 5, -7, -71, 65, 3, 0, 14, -13, 14, 0, -71, -12, 69, 19, -15, 10, 1, -11, 5, -7, -71, 85, -2, -14, 13, 35, 0, 14, -13, 14, 0, -83, 82, -13, 12, 4, -16, 14, 1, -58, -26};
    private static int seed = 124;

    /**
     * Also read by AddressDeleteCallback in the same package.
     */
    static final String TAG = ShippingAddressManager.class.getSimpleName();

    /**
     * Read when the reply arrives, not when the request is sent, so a second addAddress before the
     * first reply changes how the first is routed.
     */
    private Boolean validate = false;
    /**
     * Filled by handleSuggestions from the first suggestion and passed, with responseAddress, to
     * the suggestion screen.
     */
    private SuggestedAddress suggestedAddress = null;
    private Address responseAddress = null;

    /**
     * Selects which pending address is sent, which analytics state is used and whether a success
     * continues into the payment-instrument flow; null is treated like a shipping flow.
     */
    private AddressType addressType = null;

    /**
     * Resets the shared flow fields on the current singleton and drops it, so the next getInstance
     * call builds and registers a new one.
     */
    @Override
    public final void release() {
        instance.validate = false;
        instance.addressType = null;
        instance.responseAddress = null;
        instance.addressType = null;

        instance = null;
    }

    public static ShippingAddressManager getInstance() {
        // A new instance is made when none exists or the current one is no longer registered, and
        // registering it is what lets onEvent receive AddressTrayDeleteEvent.
        if (instance == null || !EventBus.getDefault().isRegistered(instance)) {
            instance = new ShippingAddressManager();
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    /**
     * Always asks the server to validate; only EDIT_SHIPPING passes an id, and the empty id used
     * by every other type makes addAddress send a POST rather than a PUT.
     */
    public final void startAddAddress(AddressType addressType, String addressIdToBeEdited) {
        this.addressType = addressType;
        if (addressType == AddressType.EDIT_SHIPPING) {
            addAddress(true, addressIdToBeEdited);
        } else { // Other address types always create a new address
            addAddress(true, "");
        }
    }

    public final void addAddress(Boolean doValidate, final String addressIdToBeEdited) {
        validate = doValidate;
        final NewAddress newAddress;

        // Only the two billing types read the pending billing address; every other type, including
        // null, reads the pending shipping address.
        if (AddressType.EDIT_BILLING.equals(addressType) || AddressType.NEW_BILLING.equals(addressType)) {
            newAddress = AuthenticatedUserFlowData.getInstance().getNewBillingAddress();
        } else {
            newAddress = AuthenticatedUserFlowData.getInstance().getNewShippingAddress();
        }

        // buildCreateRequest may change newAddress itself, which is the same object held in the
        // session.
        final AddressCreateRequest addressCreateRequest = buildCreateRequest(newAddress, validate);
        new StringBuilder().append(decodeText(-cipherBytes[111], -cipherBytes[35], cipherBytes[34])).append(addressCreateRequest);

        ResponseHeaderCallback callback = new ResponseHeaderCallback<AddressCreateResponse>() {
            private static final byte[] encodedBytes = {55, 50, -37, -60, -5, -37, -2, 66, -67, -5, -2, -16, 11, -16, -2, 81, -72, 3, -10, -5, -11, 1, 11, 67, -84, 11, -16, 1, -1, -1, -7, 12, 67, -28, -39, -10, 19, -13, 1, 3, 66, -67, -5, -2, -16, 11, -16, -2, 81, -70, -3, -17, 17, -10, -5, -9, 81, -85, 1, 9, 0, -8, 1, -5, 2, -1, 52, -22, -12, 1, -10, 12, -7, 5, 69, -80, 7, -20, 85, -35, -37, -2, 15, -23, -3, -9, -2, 5, -7, 5, 36, -37, -2, -16, 11, -16, -2, 43, -29, -10, -5, -11, 1, 11, 30, -51, 15, -11, -8};
            private static int seedValue = 156;

            @Override
            public final void success(AddressCreateResponse addressCreateResponse, Response response) {
                super.success(addressCreateResponse, response);
                // With validation the reply may carry suggestions and goes through
                // handleSuggestions; without it the address is taken as final.
                if (validate) {
                    handleSuggestions(addressCreateResponse, addressIdToBeEdited);
                } else {
                    handleAddressCreated(addressCreateResponse, addressIdToBeEdited);
                }

                // Analytics state by type: EDIT_SHIPPING gives SHIPPING_ADDRESS, NEW_SHIPPING
                // gives SHIPPING_ADDRESS_EDIT, NEW_BILLING gives BILLING_ADDRESS, and EDIT_BILLING
                // falls to NEW_ADDRESS.
                if (addressType != null) {
                    FlowStates.ChallengeStates addressState;
                    switch (addressType) {
                        case EDIT_SHIPPING:
                            addressState = FlowStates.ChallengeStates.SHIPPING_ADDRESS;
                            break;
                        case NEW_SHIPPING:
                            addressState = FlowStates.ChallengeStates.SHIPPING_ADDRESS_EDIT;
                            break;
                        case NEW_BILLING:
                            addressState = FlowStates.ChallengeStates.BILLING_ADDRESS;
                            break;
                        default:
                            addressState = FlowStates.ChallengeStates.NEW_ADDRESS;
                            break;
                    }
                    AnalyticsTracker.sendEnabledEvent(addressState);
                }
            }

            @Override
            public final void failure(RetrofitError retrofitError) {
                boolean isBillingFlow = false;
                super.failure(retrofitError);
                String tag = ShippingAddressManager.TAG;
                int i = seedValue & 7;
                decodeString(i, i | 17, encodedBytes[64]).intern();
                retrofitError.getMessage();
                // If the error body or its status is missing, code stays 0 and the generic-error
                // branch below is taken.
                final AddressCreateResponse addressCreateErrorResponse = (AddressCreateResponse) errorBody(retrofitError, AddressCreateResponse.class);
                int code = 0;
                if (addressCreateErrorResponse != null && addressCreateErrorResponse.getResponseStatus() != null) {
                    code = addressCreateErrorResponse.getResponseStatus().getStatus();
                }
                // Status 422 opens the no-suggestion verification screen, told whether it serves a
                // billing form and which address id was being edited.
                if (code == 422) {
                    isBillingFlow = addressType == AddressType.EDIT_BILLING || addressType == AddressType.NEW_BILLING;
                    final AddressVerificationNoSuggestionFragment noSuggestionsFragment = AddressVerificationNoSuggestionFragment.newInstance(addressIdToBeEdited, isBillingFlow);
                    if (VisaActivity.getInstance() != null) {
                        VisaActivity.getInstance().addFragmentToView(noSuggestionsFragment, true);
                    }
                    addFragment(noSuggestionsFragment);
                } else if (code == 400) {
                    String tag2 = ShippingAddressManager.TAG;
                    decodeString(encodedBytes[17], encodedBytes[12], encodedBytes[21]).intern();
                    EventBus.getDefault().post(new AddShippingAddressFailureEvent(getContext().getString(R.string.com_pelvinex_checkout_tv_add_address_invalid_address)));
                } else {
                    String tag3 = ShippingAddressManager.TAG;
                    byte b = encodedBytes[60];
                    decodeString(b, b, b).intern();
                    EventBus.getDefault().post(new AddShippingAddressFailureEvent(getContext().getString(R.string.com_pelvinex_checkout_tv_error_generic)));
                }

                // The same type-to-state mapping as in success is used, so success and failure
                // analytics for one request share a state.
                if (addressType != null) {
                    FlowStates.ChallengeStates addressState;
                    switch (addressType) {
                        case EDIT_SHIPPING:
                            addressState = FlowStates.ChallengeStates.SHIPPING_ADDRESS;
                            break;
                        case NEW_SHIPPING:
                            addressState = FlowStates.ChallengeStates.SHIPPING_ADDRESS_EDIT;
                            break;
                        case NEW_BILLING:
                            addressState = FlowStates.ChallengeStates.BILLING_ADDRESS;
                            break;
                        default:
                            addressState = FlowStates.ChallengeStates.NEW_ADDRESS;
                            break;
                    }
                    AnalyticsTracker.sendDisabledEvent(addressState);

                    // The parsed body may be null here, and it is passed on to the status and
                    // message helpers as it is.
                    AnalyticsTracker.sendCodeEvent(ShippingAddressManager.getResponseStatusCode(addressCreateErrorResponse), ShippingAddressManager.getResponseMessage(addressCreateErrorResponse), addressState.getSubject());
                }
            }

            // Decodes an obfuscated string from the byte table above
            private static String decodeString(int lengthKey, int offsetKey, int startKey) {
                int length = 43 - (lengthKey * 3);
                byte[] table = encodedBytes;
                byte[] result = new byte[length];
                int last = length - 1;
                int value = 84 - (startKey * 11);
                int pos = 67 - (offsetKey * 3);
                int index = 0;
                while (true) {
                    result[index] = (byte) value;
                    if (index == last) {
                        return new String(result, 0);
                    }
                    index++;
                    value = (value - table[pos]) - 2;
                    pos++;
                }
            }
        };
        // An empty or null id means a new address and uses postAddress; otherwise putAddress
        // replaces the address with that id. On an exception buildAddressKey has already posted a
        // failure event and returns null, and that null is passed as the key.
        if (TextUtils.isEmpty(addressIdToBeEdited)) {
            ApiService.INSTANCE.getService().postAddress(VisaLibrary.getInstance().getMerchantApiKey(),
                    DeviceProfiler.getInstance().getSessionId(),
                    CheckoutInitializer.getClientId(), CheckoutInitializer.getToken(), buildAddressKey(newAddress), addressCreateRequest, callback);
        } else {
            ApiService.INSTANCE.getService().putAddress(
                    addressIdToBeEdited,
                    VisaLibrary.getInstance().getMerchantApiKey(), DeviceProfiler.getInstance().getSessionId(),
                    CheckoutInitializer.getClientId(), CheckoutInitializer.getToken(), buildAddressKey(newAddress), addressCreateRequest, callback);
        }

    }

    /**
     * When not validating, the address is marked CONSUMER_OVERRIDE so the server keeps it as
     * entered. The request also carries the validate flag and the current intent id, so an intent
     * must already exist in the session.
     */
    private static AddressCreateRequest buildCreateRequest(NewAddress newAddress, boolean shouldValidate) {
        AddressCreateRequest addressCreateRequest = new AddressCreateRequest();

        if (!shouldValidate) {
            newAddress.setAddressVerificationStatusOverride(AddressVerificationStatusOverride.CONSUMER_OVERRIDE);
        }
        addressCreateRequest.setAddress(newAddress);
        addressCreateRequest.setValidate(shouldValidate);
        addressCreateRequest.setIntentId(AuthenticatedUserFlowData.getInstance().getIntentData().getIntentCreateResponse().getIntentId());
        if (!shouldValidate) {
            newAddress.setAddressVerificationStatusOverride(AddressVerificationStatusOverride.CONSUMER_OVERRIDE);
        }
        addressCreateRequest.setAddress(newAddress);
        addressCreateRequest.setValidate(shouldValidate);
        addressCreateRequest.setIntentId(AuthenticatedUserFlowData.getInstance().getIntentData().getIntentCreateResponse().getIntentId());
        return addressCreateRequest;
    }

    /**
     * The key is the digest of the first address line, a fixed separator and the postal code. Any
     * exception, from the digest or from reading the address, posts a generic failure and leaves
     * the key null.
     */
    private static String buildAddressKey(NewAddress newAddress) {
        String key = null;

        try {
            String digest = DigestHelper.digest(newAddress.getLine1());
            byte b = cipherBytes[37];
            key = digest + decodeText(b, b | 55, -cipherBytes[28]) + newAddress.getPostalCode();
        } catch (Exception e) {
            decodeText(seed & 496, 30, cipherBytes[37]);
            EventBus.getDefault().post(new AddShippingAddressFailureEvent(getContext().getString(R.string.com_pelvinex_checkout_tv_error_generic)));
        }
        return key;
    }

    /**
     * Acts only when validating with a reply and resources present; in any other case nothing is
     * shown and no event is posted.
     */
    public final void handleSuggestions(AddressCreateResponse addressCreateResponse, String addressIdToBeEdited) {
        Resources resources = VisaActivity.getVisaActivityContext().getResources();
        if (validate && addressCreateResponse != null && resources != null) {
            if (addressCreateResponse.getSuggestions() != null) {
                Boolean hasSuggestion = false;
                if (addressCreateResponse != null) {

                    // responseAddress is the server's version of what the user typed, shown beside
                    // the suggestion.
                    responseAddress = addressCreateResponse.getAddress();
                    if (addressCreateResponse.getSuggestions() != null && addressCreateResponse.getSuggestions().getAddresses() != null && addressCreateResponse.getSuggestions().getAddresses().size() > 0) {
                        // Only the first suggestion is used even if the server returns several.
                        suggestedAddress = addressCreateResponse.getSuggestions().getAddresses().get(0);
                        // The default flag the user chose is copied onto the suggestion so
                        // accepting it keeps that choice.
                        if (responseAddress.isDefault() != null && responseAddress.isDefault()) {
                            suggestedAddress.setDefault(true);
                        }
                        hasSuggestion = true;
                    }

                }
                // The fragment is shown and also recorded through addFragment, then the method
                // returns so the address is not stored as created.
                if (hasSuggestion) {
                    boolean isBillingFlow = addressType == AddressType.EDIT_BILLING || addressType == AddressType.NEW_BILLING;
                    AddressSuggestionFragment addressSuggestionFragment = AddressSuggestionFragment.newInstance(suggestedAddress, responseAddress, addressIdToBeEdited, isBillingFlow);
                    if (VisaActivity.getInstance() != null) {
                        VisaActivity.getInstance().addFragmentToView(addressSuggestionFragment, true);
                    }
                    addFragment(addressSuggestionFragment);
                    return;
                }
            }
            // A reply with a null or empty suggestion list is treated as an accepted address.
            handleAddressCreated(addressCreateResponse, addressIdToBeEdited);
        }
    }

    /**
     * A reply without an address is reported as a generic error and changes no session data.
     */
    public final void handleAddressCreated(AddressCreateResponse addressCreateResponse, String addressIdToBeEdited) {
        if (addressCreateResponse == null || addressCreateResponse.getAddress() == null) {
            EventBus.getDefault().post(new AddShippingAddressFailureEvent(getContext().getString(R.string.com_pelvinex_checkout_tv_error_generic)));
            return;
        }
        Address newlyAddedAddress = addressCreateResponse.getAddress();
        AuthenticatedUserFlowData sessionData = AuthenticatedUserFlowData.getInstance();

        // A non-empty id means an edit: the cached entry with that id is replaced and the list is
        // asked to scroll to it.
        if (!TextUtils.isEmpty(addressIdToBeEdited)) {
            replaceShippingAddress(addressIdToBeEdited, newlyAddedAddress, AuthenticatedUserFlowData.getInstance());
            AuthenticatedUserFlowData.getInstance().setNeedToScrollToNewlyAddedAddress(true, newlyAddedAddress);
            VmeEvent event = new EditShippingAddressSuccessEvent();
            // Sign-up and shell-account flows get the onboarding event and keep the pending
            // shipping data; other flows clear it. The event is posted on both buses.
            if (sessionData.isSignUpFlow() || sessionData.isShellAccount()) {
                event = new AddShippingAddressOnboardingSuccessEvent();
            } else {
                AuthenticatedUserFlowData.getInstance().clearNewShippingData();
            }
            EventBus.getDefault().post(event);
            EventBusHolder.INSTANCE.postEvent(event);
            return;
        }

        // New addresses are appended to the session list and marked for scrolling before the type
        // decides what comes next.
        addShippingAddress(newlyAddedAddress);
        AuthenticatedUserFlowData.getInstance().setNeedToScrollToNewlyAddedAddress(true, newlyAddedAddress);

        // Shipping types, and a null type, log an add-address click and post a success event.
        if (addressType != AddressType.NEW_BILLING && addressType != AddressType.EDIT_BILLING) {
            decodeText(-cipherBytes[77], cipherBytes[37], cipherBytes[5]);
            LogReporter.getInstance();
            LogReporter.sendLog(AnalyticsBuilder.build(new AnalyticsBuilder.AnalyticsBuilderStep().with(AnalyticsBuilder.AnalyticsField.ADDRESS_TYPE).with(AnalyticsBuilder.AnalyticsScreen.ADD_ADDRESS).with(AnalyticsBuilder.AnalyticsAction.CLICK).with(AnalyticsSubject.PRIMARY)));

            VmeEvent event = new AddShippingAddressSuccessSignInEvent();
            if (sessionData.isSignUpFlow() || sessionData.isShellAccount()) {
                event = new AddShippingAddressOnboardingSuccessEvent();
            } else {
                AuthenticatedUserFlowData.getInstance().clearNewShippingData();
            }

            EventBus.getDefault().post(event);
            EventBusHolder.INSTANCE.postEvent(event);
            return;
        }

        // Billing types clear the pending shipping data and the pending billing address, and store
        // the new address id for the card request.
        AuthenticatedUserFlowData.getInstance().clearNewShippingData();
        AuthenticatedUserFlowData.getInstance().setNewBillingAddress(null);
        AuthenticatedUserFlowData.getInstance().setNewBillingAddressId(newlyAddedAddress.getId());

        // NEW_BILLING copies the address's person name onto the pending card when present, then
        // adds the card; EDIT_BILLING updates the card being edited with the new billing id.
        if (addressType == AddressType.NEW_BILLING) { // add flow
            if (!TextUtils.isEmpty(newlyAddedAddress.getPersonName())) {
                AuthenticatedUserFlowData.getInstance().getNewPaymentInstrument().setNameOnCard(newlyAddedAddress.getPersonName());
            }
            AuthenticatedUserFlowData authenticatedUserFlowData = AuthenticatedUserFlowData.getInstance();
            PaymentInstrumentManager.getInstance().addPaymentInstrument(authenticatedUserFlowData.getNewPaymentInstrument(), authenticatedUserFlowData.getNewBillingAddressId());
        } else {
            AuthenticatedUserFlowData authenticatedUserFlowData = AuthenticatedUserFlowData.getInstance();
            PaymentInstrumentManager.getInstance().updatePaymentInstrument(authenticatedUserFlowData.getEditPaymentInstrument(), authenticatedUserFlowData.getNewBillingAddressId());
        }
    }

    /**
     * When the new address is default, every entry's default flag is cleared, and each entry whose
     * id equals addressIdToBeReplaced is swapped for the new address. Example: A(default), B with
     * B replaced by a default B' gives A, B'(default). No match leaves the list without the new
     * address.
     */
    private static AuthenticatedUserFlowData replaceShippingAddress(String addressIdToBeReplaced, Address newlyAddedAddress, AuthenticatedUserFlowData sessionData) {
        List<Address> addressList = sessionData.getIntentData().getShippingAddresses();
        if (addressList != null && addressList.size() > 0) {
            for (int i = 0; i < addressList.size(); i++) {
                if (newlyAddedAddress.isDefault() != null && newlyAddedAddress.isDefault()) { //in edit flow reset previous default address if new address is marked as default
                    addressList.get(i).setDefault(false);
                }
                if (!(addressList.get(i) == null || addressList.get(i).getId() == null || !addressList.get(i).getId().equals(addressIdToBeReplaced))) {
                    sessionData.getIntentData().getShippingAddresses().set(i, newlyAddedAddress);
                }
            }
        }
        return sessionData;
    }

    /**
     * A new default address first clears the flag on every existing entry, so at most one default
     * is added by this call; the address is appended at the end.
     */
    private static void addShippingAddress(Address newlyAddedAddress) {
        List<Address> addressList = AuthenticatedUserFlowData.getInstance().getIntentData().getShippingAddresses();
        if (newlyAddedAddress.isDefault() != null && newlyAddedAddress.isDefault()) {
            for (int i = 0; i < addressList.size(); i++) {
                addressList.get(i).setDefault(false);
            }
        }
        AuthenticatedUserFlowData.getInstance().getIntentData().getShippingAddresses().add(newlyAddedAddress);
    }

    /**
     * Without a selected address the form is prefilled: NEW_BILLING from the user's billing
     * address, NEW_SHIPPING from the user's shipping address, else from the session's pending
     * shipping address for NEW_SHIPPING or pending billing address for other types. EDIT_BILLING
     * without a selection gets a null address. With a selection the form opens on that address.
     */
    public static void showAddressFragment(AddressType editAddressType, Address addressSelected) {
        NewAddress localAddress = null;
        decodeText(cipherBytes[1] - 1, -cipherBytes[35], cipherBytes[5]);
        AddAddressFragment addressFragment;
        if (addressSelected == null) {
            if (editAddressType != AddressType.EDIT_BILLING) {
                VisaUserInfo info = AuthenticatedUserFlowData.getInstance().getPaymentInfo().getVisaUserInfo();
                if (info != null) {
                    if (!(info.getBillingAddress() == null || editAddressType != AddressType.NEW_BILLING)) {
                        localAddress = AddressUtils.toNewAddress(info.getBillingAddress());
                    } else if (!(info.getShippingAddress() == null || editAddressType != AddressType.NEW_SHIPPING)) {
                        localAddress = AddressUtils.toNewAddress(info.getShippingAddress());
                    }
                }
                if (localAddress == null) {
                    if (editAddressType == AddressType.NEW_SHIPPING) {
                        localAddress = AuthenticatedUserFlowData.getInstance().getNewShippingAddress();
                    } else {
                        localAddress = AuthenticatedUserFlowData.getInstance().getNewBillingAddress();
                    }
                }
            }

            addressFragment = AddAddressFragment.newInstance(localAddress, editAddressType);
        } else {
            addressFragment = AddAddressFragment.newInstance(addressSelected, editAddressType, null);
        }
        if (VisaActivity.getInstance() != null) {
            VisaActivity.getInstance().addFragmentToView(addressFragment, true);
        }
        addFragment(addressFragment);
    }

    /**
     * EventBus calls this because getInstance registers the instance. The delete request carries
     * the selected address's id, and AddressDeleteCallback receives the same address so it can
     * update the session list and report the outcome.
     */
    public void onEvent(AddressTrayDeleteEvent addressTrayDeleteEvent) {
        Address deletedAddress = addressTrayDeleteEvent.getSelectedAddress();

        AddressDeleteCallback callback = new AddressDeleteCallback(this, deletedAddress);
        ApiService.INSTANCE.getService().deleteAddress(deletedAddress.getId(),
                VisaLibrary.getInstance().getMerchantApiKey(),
                DeviceProfiler.getInstance().getSessionId(),
                CheckoutInitializer.getClientId(), CheckoutInitializer.getToken(), callback);
    }

    // Decodes an obfuscated string from cipherBytes
    private static String decodeText(int offsetKey, int lengthKey, int startKey) {
        int length = 56 - lengthKey;
        byte[] table = cipherBytes;
        byte[] result = new byte[length];
        int last = length - 1;
        int pos = 116 - offsetKey;
        int value = 70 - startKey;
        int index = 0;
        while (true) {
            result[index] = (byte) value;
            if (index == last) {
                return new String(result, 0).intern();
            }
            byte step = table[pos];
            index++;
            value += step;
            pos++;
        }
    }
}
