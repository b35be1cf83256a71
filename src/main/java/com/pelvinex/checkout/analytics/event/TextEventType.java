package com.pelvinex.checkout.analytics.event;

/**
 * A value a user picks as text.
 */
public interface TextEventType extends EventType {
}
