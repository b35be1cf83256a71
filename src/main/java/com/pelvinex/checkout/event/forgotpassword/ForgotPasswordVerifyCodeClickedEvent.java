package com.pelvinex.checkout.event.forgotpassword;

/**
 * The user entered the reset code (the activation token).
 */
public class ForgotPasswordVerifyCodeClickedEvent extends ForgotPasswordUserEvent {

	private final String activationToken;

	public ForgotPasswordVerifyCodeClickedEvent(String userId, String activationToken) {
		super(userId);
		this.activationToken = activationToken;
	}

	public String getActivationToken() {
		return activationToken;
	}
}
