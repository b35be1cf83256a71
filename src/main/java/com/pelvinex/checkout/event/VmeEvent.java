package com.pelvinex.checkout.event;

/**
 * Base of the checkout's bus events.
 */
public abstract class VmeEvent {
}
