package com.pelvinex.checkout.event;

/**
 * Initialisation succeeded; posted sticky.
 */
public class SdkInitCompleteEvent extends VmeEvent {
}
