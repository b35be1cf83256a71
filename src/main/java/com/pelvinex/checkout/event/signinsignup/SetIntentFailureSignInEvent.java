package com.pelvinex.checkout.event.signinsignup;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Setting the payment intent failed for a signed-in user.
 */
public class SetIntentFailureSignInEvent extends VmeEvent {

	private final String message;

	public SetIntentFailureSignInEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
