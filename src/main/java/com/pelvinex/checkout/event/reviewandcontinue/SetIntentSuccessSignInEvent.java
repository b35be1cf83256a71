package com.pelvinex.checkout.event.reviewandcontinue;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * The payment intent was set for a signed-in user.
 */
public class SetIntentSuccessSignInEvent extends VmeEvent {
}
