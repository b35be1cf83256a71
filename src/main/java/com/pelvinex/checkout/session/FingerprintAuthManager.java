/*
 * Chooses and drives a fingerprint backend behind one shared instance, which registers itself as
 * that backend's scan listener. checkAvailability tries FingerprintManagerAuth on API 23 and
 * later. If no backend is held after that, it tries SamsungPassAuthenticator on Samsung devices,
 * and it releases any backend whose initialize returns false. startListening runs that selection
 * lazily before starting a scan. A successful scan logs in the remembered username when
 * fingerprint login is enabled, and only user-cancelled failures reach the event bus. release
 * frees the backend and drops the shared instance, so the next getInstance builds a new one.
 */
package com.pelvinex.checkout.session;

import android.os.Build;

import com.samsung.android.sdk.SsdkVendorCheck;
import com.pelvinex.checkout.event.fingerprint.FingerPrintScanFailureEvent;
import com.pelvinex.checkout.event.fingerprint.FingerPrintScanSuccessEvent;
import com.pelvinex.checkout.fingerprint.FingerprintAuthenticator;
import com.pelvinex.checkout.fingerprint.FingerprintManagerAuth;
import com.pelvinex.checkout.fingerprint.FingerprintScanListener;
import com.pelvinex.checkout.fingerprint.SamsungPassAuthenticator;
import com.pelvinex.checkout.model.RememberedData;

import de.greenrobot.event.EventBus;

public final class FingerprintAuthManager extends SdkComponent implements FingerprintScanListener {


    private static FingerprintAuthManager instance;


    private FingerprintAuthenticator fingerprintScanner;
    private int failureCount;
    private boolean fingerprintReady = false;
    public static FingerprintAuthManager getInstance() {
        if(instance == null) {
            instance = new FingerprintAuthManager();
        }
        return instance;
    }


    public final boolean checkAvailability() {
        // Runs only while no backend is held, so once one is kept, later calls skip both
        // initialization attempts and only recheck readiness below.
        if(fingerprintScanner == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintScanner = new FingerprintManagerAuth();
            fingerprintReady = fingerprintScanner.initialize(getContext(), this);
            if(!fingerprintReady){
                fingerprintScanner.release();
                fingerprintScanner = null;
            }
        }
        // Example: on a Samsung device below API 23 the first block is skipped and this is the
        // only attempt; on API 23 and later it runs only when FingerprintManagerAuth failed to
        // initialize.
        if(fingerprintScanner == null && !fingerprintReady && SsdkVendorCheck.isSamsungDevice()) {
            fingerprintScanner = new SamsungPassAuthenticator();
            fingerprintReady = fingerprintScanner.initialize(getContext(), this);
            if(!fingerprintReady){
                fingerprintScanner.release();
                fingerprintScanner = null;
            }
        }
        // A kept backend's readiness is asked again on every call, and a false answer makes this
        // call return false even though the backend stays held.
        if(fingerprintScanner != null && !fingerprintScanner.isFingerprintReady())
        {
            fingerprintReady = false;
        }
        return fingerprintReady;
    }

    public final void startListening() {
        failureCount = 0;
        if(fingerprintScanner == null) {
            checkAvailability();
        }
        if(fingerprintScanner != null) {
            fingerprintScanner.startScan();
        }
    }

    public final int getScannerType() {
        // -1 means no backend is held, either because checkAvailability has not run, it found none
        // usable, or release dropped it.
        return fingerprintScanner != null  ? fingerprintScanner.getType() : -1;
    }

    @Override
    public final void release() {
        if(fingerprintScanner != null) {
            fingerprintScanner.release();
        }
        fingerprintScanner = null;
        instance = null;
    }

    @Override
    public final void onScanSuccess() {
        // Scans are ignored unless the remembered data enables fingerprint login; the login passes
        // the remembered username with an empty password and true.
        if(RememberedData.getInstance().isFingerPrintEnabled()) {
            EventBus.getDefault().post(new FingerPrintScanSuccessEvent());
            SessionManager.getInstance().login(RememberedData.getInstance().getRememberedUsername(), "", true);
        }

    }

    @Override
    public final void onScanFailure(FingerPrintScanFailureEvent event) {
        // Any other failure type is dropped here and never reaches the bus.
        if(event.failureType == FingerPrintScanFailureEvent.STATUS_USER_CANCELLED) {
            EventBus.getDefault().post(event);
        }
    }
}
