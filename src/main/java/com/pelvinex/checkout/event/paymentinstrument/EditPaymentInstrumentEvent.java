package com.pelvinex.checkout.event.paymentinstrument;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Opens the card form on the card with this id.
 */
public class EditPaymentInstrumentEvent extends VmeEvent {

	private final String paymentInstrumentId;

	public EditPaymentInstrumentEvent(String paymentInstrumentId) {
		this.paymentInstrumentId = paymentInstrumentId;
	}

	public String getPaymentInstrumentId() {
		return paymentInstrumentId;
	}
}
