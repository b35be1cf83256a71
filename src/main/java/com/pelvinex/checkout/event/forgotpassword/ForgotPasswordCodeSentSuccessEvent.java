package com.pelvinex.checkout.event.forgotpassword;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * The reset code was sent, the first time or again.
 */
public class ForgotPasswordCodeSentSuccessEvent extends VmeEvent {

	private final boolean reSend;

	public ForgotPasswordCodeSentSuccessEvent(boolean reSend) {
		this.reSend = reSend;
	}

	public boolean isReSend() {
		return reSend;
	}
}
