package com.pelvinex.checkout.event.signinsignup;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Opens the sign-in screen, with a message to show or null.
 */
public class LaunchSignInScreenEvent extends VmeEvent {

	private String message;

	public LaunchSignInScreenEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
