package com.pelvinex.checkout.event;

import android.content.Context;

/**
 * Asks for the personalised payment button at imageUrl to be fetched with the given cookie.
 */
public class FetchDynamicButtonEvent extends VmeEvent {

	public Context context;
	public String cookieValue;
	public String imageUrl;
}
