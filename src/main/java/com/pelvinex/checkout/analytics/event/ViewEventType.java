package com.pelvinex.checkout.analytics.event;

/**
 * A field or view a user changes or opens.
 */
public interface ViewEventType extends EventType {
}
