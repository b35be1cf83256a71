package com.pelvinex.checkout.event.paymentinstrument;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * A card was added for a signed-in user.
 */
public class AddPISignInSuccessEvent extends VmeEvent {
}
