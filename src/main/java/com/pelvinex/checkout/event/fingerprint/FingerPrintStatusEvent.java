package com.pelvinex.checkout.event.fingerprint;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Event to indicate result of fingerprint scan.
 */
public class FingerPrintStatusEvent extends VmeEvent {

	/**
	 * Fingerprint scan succeeded.
	 */
	public final static int FINGER_PRINT_STATUS_SUCCESS = 0;
	/**
	 * Fingerprint scan failed.
	 */
	public final static int FINGER_PRINT_STATUS_FAILURE = 1;
	/**
	 * User canceled the fingerprint scan.
	 */
	public final static int FINGER_PRINT_STATUS_USER_CANCELED = 2;

	/**
	 * Expected to hold a FINGER_PRINT_STATUS_ value. Cancellation is 2 here but 1 in
	 * FingerPrintScanFailureEvent.
	 */
	public int status;
 
	public FingerPrintStatusEvent(int status) {
		this.status = status;
	}

}
