package com.pelvinex.checkout.event.paymentinstrument;

import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;

/**
 * Deleting a card failed; it is offered again.
 */
public class DeletePaymentInstrumentFailureEvent extends PaymentInstrumentDeleteEvent {

	public DeletePaymentInstrumentFailureEvent(PaymentInstrument paymentInstrument) {
		super(paymentInstrument);
	}
}
