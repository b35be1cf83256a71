package com.pelvinex.checkout.model;

import com.pelvinex.checkout.model.walletservices.external.common.Address;
import com.pelvinex.checkout.model.walletservices.external.common.CardArt;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;
import com.pelvinex.checkout.model.walletservices.internal.xo.IntentCreateResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The open intent as the session edits it: the user's cards and shipping addresses are copied
 * into lists that screens add to and remove from, never null.
 */
public class IntentData {

    private final IntentCreateResponse intentCreateResponse;
    private final List<PaymentInstrument> paymentInstruments = new ArrayList<>();
    private final List<Address> shippingAddresses = new ArrayList<>();

    public IntentData(IntentCreateResponse intentCreateResponse) {
        this.intentCreateResponse = intentCreateResponse;
        if (intentCreateResponse.getPaymentInstruments() != null) {
            paymentInstruments.addAll(intentCreateResponse.getPaymentInstruments());
        }
        if (intentCreateResponse.getShippingAddresses() != null) {
            shippingAddresses.addAll(intentCreateResponse.getShippingAddresses());
        }
    }

    public IntentCreateResponse getIntentCreateResponse() {
        return intentCreateResponse;
    }

    public List<PaymentInstrument> getPaymentInstruments() {
        return paymentInstruments;
    }

    public List<Address> getShippingAddresses() {
        return shippingAddresses;
    }

    /**
     * The art of the personalised payment button.
     */
    public CardArt getUiArt() {
        return intentCreateResponse.getUiArt();
    }
}
