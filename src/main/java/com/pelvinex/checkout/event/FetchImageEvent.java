package com.pelvinex.checkout.event;

/**
 * Both fields are public and remain null until assigned.
 */
public class FetchImageEvent extends VmeEvent {

	public String imageUrl;
	public String cardBrand;
}
