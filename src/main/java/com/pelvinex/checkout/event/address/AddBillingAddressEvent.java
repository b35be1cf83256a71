package com.pelvinex.checkout.event.address;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Opens the billing address form.
 */
public class AddBillingAddressEvent extends VmeEvent {
}
