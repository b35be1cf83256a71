package com.pelvinex.checkout.analytics.event;

/**
 * A link or option a user taps on a card.
 */
public interface CardEventType extends EventType {
}
