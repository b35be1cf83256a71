package com.pelvinex.checkout.event.forgotpassword;

/**
 * The user asked for a reset code.
 */
public class ForgotPasswordSendInstructionsClickedEvent extends ForgotPasswordUserEvent {

	public ForgotPasswordSendInstructionsClickedEvent(String userId) {
		super(userId);
	}
}
