package com.pelvinex.checkout.model.walletservices.internal.xo;

import com.pelvinex.checkout.model.walletservices.external.common.NewAddress;

/**
 * Adds or replaces an address; with validate set the service checks it and may suggest another.
 */
public class AddressCreateRequest {

	private NewAddress address;
	private boolean validate;
	private String intentId;

	public void setAddress(NewAddress address) {
		this.address = address;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public void setIntentId(String intentId) {
		this.intentId = intentId;
	}
}
