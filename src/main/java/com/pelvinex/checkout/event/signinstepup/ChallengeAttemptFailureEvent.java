package com.pelvinex.checkout.event.signinstepup;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * The answer to the step-up challenge was not accepted.
 */
public class ChallengeAttemptFailureEvent extends VmeEvent {

	private final String message;

	public ChallengeAttemptFailureEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
