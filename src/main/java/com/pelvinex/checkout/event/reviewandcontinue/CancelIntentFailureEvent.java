package com.pelvinex.checkout.event.reviewandcontinue;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Cancelling the payment intent failed.
 */
public class CancelIntentFailureEvent extends VmeEvent {
}
