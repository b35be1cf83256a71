package com.pelvinex.checkout.event;

import android.content.Context;

/**
 * All fields are public and remain null until assigned.
 */
public class FetchImageEvent extends VmeEvent {

	public String imageUrl;
	public String cardBrand;
	public Context context;
}
