/*
 * Request body for adding a card: the new card, the id of an address already on the account for
 * billing, and the intent it belongs to. Only the card can be read back; both ids are set-only.
 */
package com.pelvinex.checkout.model.walletservices.internal.xo;

import com.pelvinex.checkout.model.walletservices.external.common.NewPaymentInstrument;

/**
 * Adds a card to the account, billed to an existing address.
 */
public class PaymentInstrumentCreateRequest {

	private NewPaymentInstrument paymentInstrument;
	private String billingAddressId;
	private String intentId;

	public NewPaymentInstrument getPaymentInstrument() {
		return paymentInstrument;
	}

	public void setPaymentInstrument(NewPaymentInstrument paymentInstrument) {
		this.paymentInstrument = paymentInstrument;
	}

	public void setBillingAddressId(String billingAddressId) {
		this.billingAddressId = billingAddressId;
	}

	public void setIntentId(String intentId) {
		this.intentId = intentId;
	}
}
