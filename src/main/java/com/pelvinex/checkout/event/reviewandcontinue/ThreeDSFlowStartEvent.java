package com.pelvinex.checkout.event.reviewandcontinue;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Starts the 3-D Secure pages: the payload is posted to the issuer's ACS URL.
 */
public class ThreeDSFlowStartEvent extends VmeEvent {

	public String acsUrl;
	public String payloadTo3ds;
	public String cardBrand;
}
