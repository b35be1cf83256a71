package com.pelvinex.checkout.event.createNewPassword;

import com.pelvinex.checkout.event.ResourceErrorEvent;

/**
 * Creating the new password failed; the resource names the message.
 */
public class CreatePasswordServerErrorEvent extends ResourceErrorEvent {

	public CreatePasswordServerErrorEvent(int resourceId) {
		super(resourceId);
	}
}
