package com.pelvinex.checkout.event.forgotpassword;

import com.pelvinex.checkout.event.ResourceErrorEvent;

/**
 * The reset code was not accepted; the resource names the message.
 */
public class ForgotPasswordVerifyCodeServerErrorEvent extends ResourceErrorEvent {

	public ForgotPasswordVerifyCodeServerErrorEvent(int resourceId) {
		super(resourceId);
	}
}
