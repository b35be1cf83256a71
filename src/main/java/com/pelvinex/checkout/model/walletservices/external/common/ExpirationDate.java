package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * A card's expiry: two-digit month and four-digit year, as text.
 */
public class ExpirationDate {

	private String month;
	private String year;

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}
}
