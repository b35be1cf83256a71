/*
 * Read-only answer to opening an intent: no setters are declared, so callers only read the id, the
 * config, the cards, the addresses and the art, along with the common fields inherited from
 * Response.
 */
package com.pelvinex.checkout.model.walletservices.internal.xo;

import com.pelvinex.checkout.model.walletservices.external.common.Address;
import com.pelvinex.checkout.model.walletservices.external.common.CardArt;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;
import com.pelvinex.checkout.model.walletservices.external.common.Response;
import com.pelvinex.checkout.model.walletservices.internal.common.MerchantConfig;

import java.util.List;

/**
 * The opened intent: its id, the merchant's config as applied, and the user's cards, shipping
 * addresses and button art.
 */
public class IntentCreateResponse extends Response {

	private String intentId;
	private MerchantConfig merchantConfig;
	/**
	 * Neither list has a default, so a list missing from the body stays null rather than empty.
	 */
	private List<PaymentInstrument> paymentInstruments;
	private List<Address> shippingAddresses;
	private CardArt uiArt;

	public String getIntentId() {
		return intentId;
	}

	public MerchantConfig getMerchantConfig() {
		return merchantConfig;
	}

	public List<PaymentInstrument> getPaymentInstruments() {
		return paymentInstruments;
	}

	public List<Address> getShippingAddresses() {
		return shippingAddresses;
	}

	public CardArt getUiArt() {
		return uiArt;
	}
}
