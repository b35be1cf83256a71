package com.pelvinex.checkout.event.forgotpassword;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * A forgot-password step for a user id. Subscribers take the concrete events, never this one.
 */
public abstract class ForgotPasswordUserEvent extends VmeEvent {

	private final String userId;

	protected ForgotPasswordUserEvent(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
