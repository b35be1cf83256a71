package com.pelvinex.checkout.model.walletservices.internal.xo;

import com.pelvinex.checkout.model.SuggestedAddresses;
import com.pelvinex.checkout.model.walletservices.external.common.Address;
import com.pelvinex.checkout.model.walletservices.external.common.Response;

/**
 * The saved address, and the service's suggestions when it could not verify it.
 */
public class AddressCreateResponse extends Response {

	private Address address;
	private SuggestedAddresses suggestions;

	public Address getAddress() {
		return address;
	}

	public SuggestedAddresses getSuggestions() {
		return suggestions;
	}
}
