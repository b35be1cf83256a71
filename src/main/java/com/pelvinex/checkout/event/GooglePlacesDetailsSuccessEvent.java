package com.pelvinex.checkout.event;

import com.pelvinex.checkout.model.walletservices.external.common.NewAddress;

/**
 * A place picked from the suggestions, turned into an address.
 */
public class GooglePlacesDetailsSuccessEvent extends VmeEvent {

	private final NewAddress address;

	public GooglePlacesDetailsSuccessEvent(NewAddress address) {
		this.address = address;
	}

	public NewAddress getAddress() {
		return address;
	}
}
