package com.pelvinex.checkout.event.reviewandcontinue;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * The payment intent was cancelled.
 */
public class CancelIntentSuccessEvent extends VmeEvent {
}
