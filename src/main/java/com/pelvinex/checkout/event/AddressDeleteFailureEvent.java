package com.pelvinex.checkout.event;

import com.pelvinex.checkout.model.walletservices.external.common.Address;

/**
 * Deleting the address failed; it is offered again.
 */
public class AddressDeleteFailureEvent extends VmeEvent {

	private final Address address;

	public AddressDeleteFailureEvent(Address address) {
		this.address = address;
	}

	public Address getAddress() {
		return address;
	}
}
