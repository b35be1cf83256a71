package com.pelvinex.checkout.event.fingerprint;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * Event to indicate issue during fingerprint scanning. Causes are: <br>
 * <br>
 * <ul>
 * <li>User cancels fingerprint scan.</li>
 * <li>Fingerprint scan fails.</li>
 * </ul>
 * 
 */
public class FingerPrintScanFailureEvent extends VmeEvent {

	/**
	 * User cancelled fingerprint scan.
	 */
	public static final int STATUS_USER_CANCELLED = 1;

	/**
	 * Fingerprint authentication failed.
	 */
	public static final int STATUS_AUTHENTICATION_FAILED = 2;

	/**
	 * Meant to hold one of the STATUS_ constants, but any int is accepted and the field is public
	 * and mutable. Here cancellation is 1, while in FingerPrintStatusEvent it is 2, so the codes
	 * cannot be compared across classes.
	 */
	public int failureType;

	/**
	 * Creates the event for the given failure.
	 * 
	 * @param failureType
	 *            One of the following options: <br>
	 *            <br>
	 *            <ul>
	 *            <li>{@link #STATUS_USER_CANCELLED}</li>
	 *            <li>{@link #STATUS_AUTHENTICATION_FAILED}</li>
	 *            </ul>
	 */
	public FingerPrintScanFailureEvent(int failureType) {
		this.failureType = failureType;
	}
}
