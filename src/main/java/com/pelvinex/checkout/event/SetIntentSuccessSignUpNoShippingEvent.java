package com.pelvinex.checkout.event;

/**
 * The payment intent was set after sign-up, with no shipping address.
 */
public class SetIntentSuccessSignUpNoShippingEvent extends VmeEvent {
}
