package com.pelvinex.checkout.event.paymentinstrument;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Opens the billing address form from the card carousel.
 */
public class AddBAFromPICarouselEvent extends VmeEvent {
}
