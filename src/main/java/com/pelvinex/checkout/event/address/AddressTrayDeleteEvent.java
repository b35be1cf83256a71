/*
 * Carries the address the user chose to delete from the tray, along with the context the deletion
 * was started from.
 */
package com.pelvinex.checkout.event.address;

import android.content.Context;

import com.pelvinex.checkout.event.VmeEvent;
import com.pelvinex.checkout.model.walletservices.external.common.Address;

/**
 * The user chose to delete an address from the tray.
 */
public class AddressTrayDeleteEvent extends VmeEvent {

	private final Address selectedAddress;
	/**
	 * The context is held exactly as it was given and is handed back unchanged by getContext.
	 */
	private final Context context;

	public AddressTrayDeleteEvent(Address selectedAddress, Context context) {
		this.selectedAddress = selectedAddress;
		this.context = context;
	}

	public Address getSelectedAddress() {
		return selectedAddress;
	}

	public Context getContext() {
		return context;
	}
}
