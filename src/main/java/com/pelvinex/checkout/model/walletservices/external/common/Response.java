package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * A service reply. A responseStatus is present only when the call failed.
 */
public class Response {

	private ResponseStatus responseStatus;

	public ResponseStatus getResponseStatus() {
		return responseStatus;
	}
}
