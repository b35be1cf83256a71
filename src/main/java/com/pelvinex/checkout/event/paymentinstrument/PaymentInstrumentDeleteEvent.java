package com.pelvinex.checkout.event.paymentinstrument;

import com.pelvinex.checkout.event.VmeEvent;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;

/**
 * A step of deleting a card. Subscribers take the concrete events, never this one.
 */
public abstract class PaymentInstrumentDeleteEvent extends VmeEvent {

	private final PaymentInstrument paymentInstrumentToDelete;

	protected PaymentInstrumentDeleteEvent(PaymentInstrument paymentInstrumentToDelete) {
		this.paymentInstrumentToDelete = paymentInstrumentToDelete;
	}

	public PaymentInstrument getPaymentInstrumentToDelete() {
		return paymentInstrumentToDelete;
	}
}
