package com.pelvinex.checkout.event;

/**
 * The device profile is to be sent.
 */
public class SendDeviceInfoEvent extends VmeEvent {
}
