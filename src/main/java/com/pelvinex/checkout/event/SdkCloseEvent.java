package com.pelvinex.checkout.event;

/**
 * The checkout is closing.
 */
public class SdkCloseEvent extends VmeEvent {
}
