package com.pelvinex.checkout.event.address;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * A shipping address was added for a signed-in user.
 */
public class AddShippingAddressSuccessSignInEvent extends VmeEvent {
}
