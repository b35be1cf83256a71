package com.pelvinex.checkout.event.forgotpassword;

/**
 * The user asked for the reset code again.
 */
public class ForgotPasswordReSendInstructionsClickedEvent extends ForgotPasswordUserEvent {

	public ForgotPasswordReSendInstructionsClickedEvent(String userId) {
		super(userId);
	}
}
