package com.pelvinex.checkout.event.reviewandcontinue;

import com.pelvinex.checkout.event.VmeEvent;
import com.pelvinex.checkout.model.walletservices.internal.xo.IntentUpdateResponse;

/**
 * The payment intent was updated with the chosen card and address.
 */
public class UpdateIntentSuccess extends VmeEvent {

	private final IntentUpdateResponse intentUpdateResponse;

	public UpdateIntentSuccess(IntentUpdateResponse intentUpdateResponse) {
		this.intentUpdateResponse = intentUpdateResponse;
	}

	public IntentUpdateResponse getIntentUpdateResponse() {
		return intentUpdateResponse;
	}
}
