package com.pelvinex.checkout.event.paymentinstrument;

/**
 * Adding a card failed.
 */
public class AddPaymentInstrumentFailureEvent extends PaymentInstrumentFailureEvent {
}
