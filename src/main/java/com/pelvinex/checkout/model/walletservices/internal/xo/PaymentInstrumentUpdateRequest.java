/*
 * Request body for changing a card, filled through setters only. The billing address can come as
 * an existing id or as a new address; nothing here checks which of the two is set, so callers
 * decide.
 */
package com.pelvinex.checkout.model.walletservices.internal.xo;

import com.pelvinex.checkout.model.walletservices.external.common.MutablePaymentInstrument;
import com.pelvinex.checkout.model.walletservices.external.common.NewAddress;

/**
 * Changes a card, and its billing address by id or as a new address.
 */
public class PaymentInstrumentUpdateRequest {

	private MutablePaymentInstrument paymentInstrument;
	private String billingAddressId;
	private NewAddress newBillingAddress;
	private String intentId;

	public void setPaymentInstrument(MutablePaymentInstrument paymentInstrument) {
		this.paymentInstrument = paymentInstrument;
	}

	public void setBillingAddressId(String billingAddressId) {
		this.billingAddressId = billingAddressId;
	}

	public void setNewBillingAddress(NewAddress newBillingAddress) {
		this.newBillingAddress = newBillingAddress;
	}

	public void setIntentId(String intentId) {
		this.intentId = intentId;
	}
}
