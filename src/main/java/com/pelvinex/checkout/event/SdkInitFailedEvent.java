package com.pelvinex.checkout.event;

/**
 * Initialisation failed; posted sticky. A pending retry leaves the button as it is, otherwise the
 * button is locked or hidden.
 */
public class SdkInitFailedEvent extends VmeEvent {

	public boolean isButtonLocked;
	public boolean shouldRetryInitAgain;
}
