package com.pelvinex.checkout.event.fingerprint;

import com.pelvinex.checkout.event.VmeEvent;

/**
 * The fingerprint scan succeeded.
 */
public class FingerPrintScanSuccessEvent extends VmeEvent {
}
