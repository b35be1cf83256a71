package com.pelvinex.checkout.event.paymentinstrument;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Opens the add-card form.
 */
public class AddPaymentInstrumentEvent extends VmeEvent {
}
