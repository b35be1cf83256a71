package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * An image of a card or of the payment button, by the URL of its file, with the card brand it
 * shows.
 */
public class CardArt {

	private String baseImageFileName;
	private String brand;

	public String getBaseImageFileName() {
		return baseImageFileName;
	}

	public String getBrand() {
		return brand;
	}
}
