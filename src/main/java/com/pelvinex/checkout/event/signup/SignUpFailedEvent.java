package com.pelvinex.checkout.event.signup;

import com.pelvinex.checkout.event.ResourceErrorEvent;

/**
 * Creating the account failed; the resource names the message.
 */
public class SignUpFailedEvent extends ResourceErrorEvent {

	public SignUpFailedEvent(int resourceId) {
		super(resourceId);
	}
}
