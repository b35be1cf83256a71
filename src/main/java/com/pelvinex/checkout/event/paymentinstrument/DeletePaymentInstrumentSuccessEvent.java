/*
 * Reports a card that was deleted; the card is held by PaymentInstrumentDeleteEvent.
 */
package com.pelvinex.checkout.event.paymentinstrument;

import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;

/**
 * A card was deleted.
 */
public class DeletePaymentInstrumentSuccessEvent extends PaymentInstrumentDeleteEvent {

	public DeletePaymentInstrumentSuccessEvent(PaymentInstrument paymentInstrument) {
		super(paymentInstrument);
	}
}
