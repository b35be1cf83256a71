/*
 * Carries the terms entries the user must accept, together with where the request came from.
 */
package com.pelvinex.checkout.event.login;

import com.pelvinex.checkout.event.VmeEvent;
import com.pelvinex.checkout.model.api.dd.TCEntry;

import java.util.List;

/**
 * Opens the terms update with the entries the user must accept.
 */
public class AcceptTermsEvent extends VmeEvent {

	private final List<TCEntry> tcEntries;
	private final ChallengeEvent.ChallengeSource challengeSource;

	/**
	 * Passes a null challenge source, which ChallengeEvent treats as a sign-in rather than a token
	 * check.
	 */
	public AcceptTermsEvent(List<TCEntry> tcEntries) {
		this(tcEntries, null);
	}

	public AcceptTermsEvent(List<TCEntry> tcEntries, ChallengeEvent.ChallengeSource challengeSource) {
		this.tcEntries = tcEntries;
		this.challengeSource = challengeSource;
	}

	public List<TCEntry> getTcEntries() {
		return tcEntries;
	}

	public ChallengeEvent.ChallengeSource getChallengeSource() {
		return challengeSource;
	}
}
