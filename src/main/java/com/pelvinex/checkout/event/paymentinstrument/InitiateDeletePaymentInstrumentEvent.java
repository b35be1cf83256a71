/*
 * Begins deleting a card; the chosen card is held by PaymentInstrumentDeleteEvent.
 */
package com.pelvinex.checkout.event.paymentinstrument;

import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;

/**
 * The user chose to delete a card.
 */
public class InitiateDeletePaymentInstrumentEvent extends PaymentInstrumentDeleteEvent {

	public InitiateDeletePaymentInstrumentEvent(PaymentInstrument paymentInstrument) {
		super(paymentInstrument);
	}
}
