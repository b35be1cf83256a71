package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * A country, by two-letter code, the merchant accepts for billing.
 */
public class BillingRegion {

	private String countryCode;

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
}
