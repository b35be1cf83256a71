/*
 * Handles the server's answer to a delete-address call: on success it updates the session's cached
 * shipping-address list, and in every outcome it posts a bus event and sends analytics for the
 * address-delete challenge state. The callback is created with the deleted address and passed to
 * the delete request. The session list it edits is the shared list from AuthenticatedUserFlowData,
 * which the manager's add and edit paths also change.
 */
package com.pelvinex.checkout.session;

import com.pelvinex.checkout.event.AddressDeleteFailureEvent;
import com.pelvinex.checkout.event.AddressDeleteSuccessEvent;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.walletservices.external.common.Address;

import de.greenrobot.event.EventBus;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

final class AddressDeleteCallback extends ResponseHeaderCallback<com.pelvinex.checkout.model.walletservices.external.common.Response> {
    private Address address;
    private ShippingAddressManager owner;
    private static final byte[] deleteCipher = {29, 52, 53, -39, -6, -33, -7, 7, -15, 15, 69, -65, -3, 0, -14, 13, -14, 0, 83, -82, 13, -14, 3, 1, 1, -5, 14, 69, -13, 13};

    /**
     * Keeps the address being deleted so both outcomes can refer to it; a null address skips the
     * list update but still reports success.
     */
    AddressDeleteCallback(ShippingAddressManager owner, Address address) {
        this.owner = owner;
        this.address = address;
    }

    @Override
    public final void success(com.pelvinex.checkout.model.walletservices.external.common.Response response, Response rawResponse) {
        // The base callback runs first, then this method decides success or failure from the body.
        super.success(response, rawResponse);
        // An HTTP success still counts as a failure when the body is missing or carries any
        // response status, so only an empty status means the delete took effect.
        if (response == null || response.getResponseStatus() != null) {
            EventBus.getDefault().post(new AddressDeleteFailureEvent(address));
            AnalyticsTracker.sendDisabledEvent(FlowStates.ChallengeStates.ADDRESS_DELETE);
            AnalyticsTracker.sendCodeEvent(ShippingAddressManager.getResponseStatusCode(response), ShippingAddressManager.getResponseMessage(response), FlowStates.ChallengeStates.ADDRESS_DELETE.getSubject());
            return;
        }
        // The cache is rebuilt in place because other code holds the same List instance from the
        // session.
        if (address != null) {
            final AuthenticatedUserFlowData data = AuthenticatedUserFlowData.getInstance();
            final List<Address> shippingAddresses = data.getIntentData().getShippingAddresses();
            // Removes duplicates by id, keeping the first entry for each id. The rebuilt list
            // keeps the previous order.
            Map<String, Address> uniqueAddresses = new LinkedHashMap<>();
            // Example: entries with ids a, b, a, c collapse to a, b, c, and the object kept for a
            // is the first one seen.
            for (int i = 0; i < shippingAddresses.size(); i++) { //Maintain unique address

                if (!uniqueAddresses.containsKey(shippingAddresses.get(i).getId())) {
                    uniqueAddresses.put(shippingAddresses.get(i).getId(), shippingAddresses.get(i));
                }
            }
            shippingAddresses.clear();
            shippingAddresses.addAll(uniqueAddresses.values());
            // contains and remove use Address.equals, so the entry is removed only if an equal
            // object survived the de-duplication.
            if (!shippingAddresses.isEmpty() && shippingAddresses.contains(address)) {
                shippingAddresses.remove(address);
                // If the deleted address was the default and others remain, the first remaining
                // entry becomes the default, so a default stays set while the list is non-empty.
                if (address.isDefault() && shippingAddresses.size() > 0) {
                    shippingAddresses.get(0).setDefault(true);
                }
            }
        }
        // The success event and analytics are sent whether or not the list changed.
        EventBus.getDefault().post(new AddressDeleteSuccessEvent());
        AnalyticsTracker.sendEnabledEvent(FlowStates.ChallengeStates.ADDRESS_DELETE);
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
        super.failure(retrofitError);
        String tag = ShippingAddressManager.TAG;
        // Decodes an obfuscated string from deleteCipher; the result is unused
        byte key = deleteCipher[13];
        byte[] table = deleteCipher;
        int index = 0;
        int doubled = key * 2;
        int length = doubled + 27;
        byte[] result = new byte[length];
        int last = length - 1;
        int value = doubled + 62;
        int pos = 3 - (key * 4);
        // Reporting of the failure happens inside the final pass of this loop, just before it
        // returns, so it runs exactly once per failure.
        while (true) {
            result[index] = (byte) value;
            int next = index + 1;
            if (index == last) {
                new String(result, 0).intern();
                retrofitError.getMessage();
                // The error body is parsed into the service Response type so its status code and
                // message can go to analytics.
                final com.pelvinex.checkout.model.walletservices.external.common.Response errResponse = (com.pelvinex.checkout.model.walletservices.external.common.Response) errorBody(retrofitError, com.pelvinex.checkout.model.walletservices.external.common.Response.class);
                // The failure event carries the address so listeners can tell which delete failed.
                EventBus.getDefault().post(new AddressDeleteFailureEvent(address));
                AnalyticsTracker.sendDisabledEvent(FlowStates.ChallengeStates.ADDRESS_DELETE);
                AnalyticsTracker.sendCodeEvent(ShippingAddressManager.getResponseStatusCode(errResponse), ShippingAddressManager.getResponseMessage(errResponse), FlowStates.ChallengeStates.ADDRESS_DELETE.getSubject());
                return;
            }
            pos++;
            value -= table[pos];
            index = next;
        }
    }
}
