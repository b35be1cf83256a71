package com.pelvinex.checkout.event.paymentinstrument;

/**
 * Updating a card failed.
 */
public class UpdatePaymentInstrumentFailureEvent extends PaymentInstrumentFailureEvent {
}
