package com.pelvinex.checkout.event;

/**
 * The account is locked on this device.
 */
public class DeviceLockedEvent extends VmeEvent {
}
