package com.pelvinex.checkout.event;

import android.content.Context;

/**
 * Asks for the merchant's header logo at imageUrl to be fetched.
 */
public class FetchHeaderLogoEvent extends VmeEvent {

	public Context context;
	public String imageUrl;
}
