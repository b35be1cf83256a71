package com.pelvinex.checkout.event.reviewandcontinue;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * The payment intent is to be set.
 */
public class SetIntentCallEvent extends VmeEvent {
}
