package com.pelvinex.checkout.analytics.event;

/**
 * An event with no screen.
 */
public interface GenericEventType extends EventType {
}
