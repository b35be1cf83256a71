package com.pelvinex.checkout.event.login;

import com.pelvinex.checkout.event.VmeEvent;
import com.pelvinex.checkout.model.api.dd.ChallengeUserInfo;

/**
 * Opens the step-up challenge with the server's question, or with none when the info is null.
 */
public class ChallengeEvent extends VmeEvent {

	/**
	 * Where the challenge came from; null for a sign-in.
	 */
	public enum ChallengeSource {
		VERIFY_TOKEN
	}

	private final ChallengeUserInfo challengeUserInfo;
	private ChallengeSource challengeSource;
	private String message;

	public ChallengeEvent(ChallengeUserInfo challengeUserInfo) {
		this.challengeUserInfo = challengeUserInfo;
	}

	public ChallengeUserInfo getChallengeUserInfo() {
		return challengeUserInfo;
	}

	public ChallengeSource getChallengeSource() {
		return challengeSource;
	}

	public void setChallengeSource(ChallengeSource challengeSource) {
		this.challengeSource = challengeSource;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
