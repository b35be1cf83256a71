package com.pelvinex.checkout.event;

/**
 * The session token was renewed.
 */
public class VTokenUpdatedEvent extends VmeEvent {
}
