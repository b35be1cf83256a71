/*
 * Scans a fingerprint with Samsung Pass and reports each result to the listener given to
 * initialize. The identifying flag records whether an identify call is still running, so release
 * cancels only a scan that is in progress.
 */
package com.pelvinex.checkout.fingerprint;

import android.content.Context;

import com.pelvinex.checkout.event.fingerprint.FingerPrintScanFailureEvent;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

/**
 * Scans through Samsung Pass, on Samsung devices older than Android 6.
 */
public final class SamsungPassAuthenticator implements FingerprintAuthenticator {

    private SpassFingerprint fingerprint;
    private FingerprintScanListener listener;
    private boolean identifying;

    @Override
    public boolean initialize(Context context, FingerprintScanListener listener) {
        this.listener = listener;
        // Any exception while setting up Samsung Pass leaves fingerprint null, so the scanner
        // reports not ready.
        try {
            Spass spass = new Spass();
            spass.initialize(context);
            if (spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
                fingerprint = new SpassFingerprint(context);
            }
        } catch (Exception e) {
            // Samsung Pass is missing or unsupported here.
            fingerprint = null;
        }
        return isFingerprintReady();
    }

    @Override
    public boolean isFingerprintReady() {
        return fingerprint != null && fingerprint.hasRegisteredFinger();
    }

    @Override
    public void startScan() {
        // Set before identifying starts, so release can cancel a scan that has not finished yet.
        identifying = true;
        fingerprint.startIdentify(new SpassFingerprint.IdentifyListener() {
            @Override
            public void onFinished(int eventStatus) {
                // Cleared before the listener runs, so a release called from the listener does not
                // cancel a scan that has already ended.
                identifying = false;
                // A success status becomes a success and a user-cancel status stays a cancel; any
                // other status counts as a failed authentication.
                if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS) {
                    listener.onScanSuccess();
                } else if (eventStatus == SpassFingerprint.STATUS_USER_CANCELLED) {
                    listener.onScanFailure(new FingerPrintScanFailureEvent(FingerPrintScanFailureEvent.STATUS_USER_CANCELLED));
                } else {
                    listener.onScanFailure(new FingerPrintScanFailureEvent(FingerPrintScanFailureEvent.STATUS_AUTHENTICATION_FAILED));
                }
            }

            @Override
            public void onReady() {
            }

            @Override
            public void onStarted() {
            }
        });
    }

    @Override
    public void release() {
        // Cancels only while a scan is running, so calling release when idle or before initialize
        // does nothing.
        if (fingerprint != null && identifying) {
            fingerprint.cancelIdentify();
            identifying = false;
        }
    }

    @Override
    public int getType() {
        return 1;
    }
}
