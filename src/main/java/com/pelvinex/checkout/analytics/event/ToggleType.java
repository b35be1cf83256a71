package com.pelvinex.checkout.analytics.event;

/**
 * A switch a user turns on or off.
 */
public interface ToggleType extends EventType {
}
