package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * Whether a card's billing address was verified, or the user kept it unverified.
 */
public enum VerificationStatus {
	VERIFIED, NOT_VERIFIED, CONSUMER_OVERRIDE
}
