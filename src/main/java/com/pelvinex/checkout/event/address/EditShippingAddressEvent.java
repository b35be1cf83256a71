/*
 * Carries the address whose shipping form should open for editing; getAddress returns it as given.
 */
package com.pelvinex.checkout.event.address;

import com.pelvinex.checkout.event.VmeEvent;
import com.pelvinex.checkout.model.walletservices.external.common.Address;

/**
 * Opens the shipping address form on an address.
 */
public class EditShippingAddressEvent extends VmeEvent {

	private final Address address;

	public EditShippingAddressEvent(Address address) {
		this.address = address;
	}

	public Address getAddress() {
		return address;
	}
}
