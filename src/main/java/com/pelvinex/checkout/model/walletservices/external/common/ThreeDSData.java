package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * What the 3-D Secure pages need: the issuer's ACS URL and the payload to post there.
 */
public class ThreeDSData {

	private String acsURL;
	private String payload;

	public String getAcsURL() {
		return acsURL;
	}

	public String getPayload() {
		return payload;
	}
}
