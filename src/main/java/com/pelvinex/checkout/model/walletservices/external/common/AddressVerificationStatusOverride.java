package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * Sent when the user keeps an address the service could not verify.
 */
public enum AddressVerificationStatusOverride {
	CONSUMER_OVERRIDE
}
