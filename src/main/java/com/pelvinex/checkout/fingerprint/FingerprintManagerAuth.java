/*
 * Scans a fingerprint with the platform FingerprintManager and reports each result to the listener
 * given to initialize. The manager and the listener are set once in initialize, and startScan uses
 * both. Only one scan runs at a time.
 */
package com.pelvinex.checkout.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.pelvinex.checkout.event.fingerprint.FingerPrintScanFailureEvent;

/**
 * Scans through the platform's fingerprint manager, from Android 6 on.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class FingerprintManagerAuth implements FingerprintAuthenticator {

    private FingerprintManager manager;
    private FingerprintScanListener listener;
    private CancellationSignal cancellation;

    @Override
    public boolean initialize(Context context, FingerprintScanListener listener) {
        this.listener = listener;
        // A null context leaves the manager null, so isFingerprintReady returns false.
        manager = context == null ? null : (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return isFingerprintReady();
    }

    @Override
    public boolean isFingerprintReady() {
        try {
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            // Without the fingerprint permission the scanner cannot be used.
            return false;
        }
    }

    @Override
    public void startScan() {
        // Cancels any scan still running before a new signal replaces it, so two callbacks never
        // stay live together.
        release();
        cancellation = new CancellationSignal();
        // Needs a manager from initialize; no crypto object or handler is passed.
        manager.authenticate(null, cancellation, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                listener.onScanSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that was read but did not match counts as an authentication failure.
                listener.onScanFailure(new FingerPrintScanFailureEvent(FingerPrintScanFailureEvent.STATUS_AUTHENTICATION_FAILED));
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Every error code is reported as a user cancel.
                listener.onScanFailure(new FingerPrintScanFailureEvent(FingerPrintScanFailureEvent.STATUS_USER_CANCELLED));
            }
        }, null);
    }

    @Override
    public void release() {
        if (cancellation != null) {
            cancellation.cancel();
            cancellation = null;
        }
    }

    @Override
    public int getType() {
        return 2;
    }
}
