package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * How much of the user's data the merchant gets back.
 */
public enum DataLevel {
	SUMMARY, FULL, NONE;

	/**
	 * Throws IllegalArgumentException for a name that is none of the constants.
	 */
	public static DataLevel fromValue(String value) {
		return valueOf(value);
	}
}
