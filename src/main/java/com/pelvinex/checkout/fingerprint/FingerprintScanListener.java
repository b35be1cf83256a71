package com.pelvinex.checkout.fingerprint;

import com.pelvinex.checkout.event.fingerprint.FingerPrintScanFailureEvent;

/**
 * Told how a fingerprint scan ended.
 */
public interface FingerprintScanListener {

    void onScanSuccess();

    void onScanFailure(FingerPrintScanFailureEvent event);
}
