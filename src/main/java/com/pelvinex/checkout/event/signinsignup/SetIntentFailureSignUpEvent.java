package com.pelvinex.checkout.event.signinsignup;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Setting the payment intent failed after sign-up.
 */
public class SetIntentFailureSignUpEvent extends VmeEvent {
}
