package com.pelvinex.checkout.event.updateTermsConditions;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Accepting the updated terms failed; the resource names the message.
 */
public class UpdateTermsAndConditionFailureEvent extends VmeEvent {

	private final int errorResourceId;

	public UpdateTermsAndConditionFailureEvent(int errorResourceId) {
		this.errorResourceId = errorResourceId;
	}

	public int getErrorResourceId() {
		return errorResourceId;
	}
}
