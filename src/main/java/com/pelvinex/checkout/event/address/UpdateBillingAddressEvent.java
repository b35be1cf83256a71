package com.pelvinex.checkout.event.address;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Opens the billing address form to edit it.
 */
public class UpdateBillingAddressEvent extends VmeEvent {
}
