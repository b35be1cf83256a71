package com.pelvinex.checkout.event.login;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Opens the forgot-password screen for a username, which may be null.
 */
public class ForgotPasswordEvent extends VmeEvent {

	private final String username;
	private final boolean fromSignIn;

	public ForgotPasswordEvent(String username, boolean fromSignIn) {
		this.username = username;
		this.fromSignIn = fromSignIn;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * True when the sign-in screen opened it, so back returns there.
	 */
	public boolean isFromSignIn() {
		return fromSignIn;
	}
}
