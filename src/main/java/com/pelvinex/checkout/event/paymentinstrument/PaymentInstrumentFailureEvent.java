package com.pelvinex.checkout.event.paymentinstrument;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * A card request failed: the message to show, and for a 412 the server's code. Subscribers take
 * the concrete events, never this one.
 */
public abstract class PaymentInstrumentFailureEvent extends VmeEvent {

	private String message;
	private String errorCode;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
