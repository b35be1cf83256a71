package com.pelvinex.checkout.event.paymentinstrument;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * A card was added during sign-up.
 */
public class AddPIOnboardingSuccessEvent extends VmeEvent {
}
