package com.pelvinex.checkout.event.forgotpassword;

import com.pelvinex.checkout.event.ResourceErrorEvent;

/**
 * Asking for a reset code failed; the resource names the message.
 */
public class ForgotPasswordServerErrorEvent extends ResourceErrorEvent {

	public ForgotPasswordServerErrorEvent(int resourceId) {
		super(resourceId);
	}
}
