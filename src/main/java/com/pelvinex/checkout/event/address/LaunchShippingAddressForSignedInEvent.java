package com.pelvinex.checkout.event.address;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Opens the shipping address form for a signed-in user.
 */
public class LaunchShippingAddressForSignedInEvent extends VmeEvent {
}
