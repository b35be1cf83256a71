package com.pelvinex.checkout.event.paymentinstrument;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * A card was updated.
 */
public class UpdatePaymentInstrumentSuccessEvent extends VmeEvent {
}
