package com.pelvinex.checkout.event.address;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * A shipping address was edited.
 */
public class EditShippingAddressSuccessEvent extends VmeEvent {
}
