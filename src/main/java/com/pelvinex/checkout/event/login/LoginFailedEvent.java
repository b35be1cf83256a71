package com.pelvinex.checkout.event.login;

import com.pelvinex.checkout.event.ResourceErrorEvent;

/**
 * Signing in failed: the resource names the message, unless a server message is given.
 */
public class LoginFailedEvent extends ResourceErrorEvent {

	private final String message;

	public LoginFailedEvent(int resourceId, String message) {
		super(resourceId);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
