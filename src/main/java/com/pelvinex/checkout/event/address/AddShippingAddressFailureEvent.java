package com.pelvinex.checkout.event.address;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Adding or editing a shipping address failed with the given message.
 */
public class AddShippingAddressFailureEvent extends VmeEvent {

	private final String errMsg;

	public AddShippingAddressFailureEvent(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
