package com.pelvinex.checkout.fingerprint;

import android.content.Context;

/**
 * One way of scanning the user's fingerprint on this device.
 */
public interface FingerprintAuthenticator {

    /**
     * Prepares the scanner; true when the device can scan and has a fingerprint enrolled.
     */
    boolean initialize(Context context, FingerprintScanListener listener);

    boolean isFingerprintReady();

    /**
     * Starts a scan; its end is reported to the listener given to initialize.
     */
    void startScan();

    void release();

    /**
     * Which scanner this is: 1 for Samsung Pass, 2 for the platform's fingerprint manager.
     */
    int getType();
}
