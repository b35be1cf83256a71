package com.pelvinex.checkout.model.walletservices.internal.common;

/**
 * Whether the merchant takes tokens instead of card numbers.
 */
public class TokenizationSetup {

	private boolean enableTokenization;

	public void setEnableTokenization(boolean enableTokenization) {
		this.enableTokenization = enableTokenization;
	}
}
