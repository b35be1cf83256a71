package com.pelvinex.checkout.model.walletservices.internal.xo;

import com.pelvinex.checkout.model.walletservices.external.common.Response;
import com.pelvinex.checkout.model.walletservices.external.common.ThreeDSData;

/**
 * The updated intent: whether 3-D Secure must run first (with its data), whether it was applied,
 * and the risk decision.
 */
public class IntentUpdateResponse extends Response {

	private boolean threeDSRequired;
	private boolean threeDSApplied;
	private ThreeDSData threeDSData;
	private String riskDecision;

	public boolean isThreeDSRequired() {
		return threeDSRequired;
	}

	public boolean isThreeDSApplied() {
		return threeDSApplied;
	}

	public ThreeDSData getThreeDSData() {
		return threeDSData;
	}

	public String getRiskDecision() {
		return riskDecision;
	}
}
