package com.pelvinex.checkout.event.reviewandcontinue;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * The payment intent was set after sign-up.
 */
public class SetIntentSuccessSignUpEvent extends VmeEvent {
}
