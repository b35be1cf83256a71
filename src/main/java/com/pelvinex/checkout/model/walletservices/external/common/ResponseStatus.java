package com.pelvinex.checkout.model.walletservices.external.common;

/**
 * Why a call failed: the HTTP status, the service's code and its message.
 */
public class ResponseStatus {

	private int status;
	private String code;
	private String message;

	public int getStatus() {
		return status;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
