package com.zenritor.android.integration.zxing.integrator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.zenritor.android.integration.zxing.BarcodeCaptureActivity;
import com.zenritor.android.integration.zxing.config.ZXingLibConfig;

import java.util.ArrayList;

/**
 * Starts the app's barcode scan activity (BarcodeCaptureActivity) for a result, and reads the
 * scanned codes back from that result.
 */
public final class IntentIntegrator {

    public static final int REQUEST_CODE = 47869;

    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static final String EXTRA_FRONT_LIGHT = "FRONT_LIGHT";
    /** BarcodeCaptureActivity returns the codes it collected under this key. */
    public static final String EXTRA_RESULTS = "SCAN_RESULTS";

    private IntentIntegrator() {
    }

    /**
     * Starts the scanner for REQUEST_CODE; logs when it cannot be started.
     */
    public static void initiateScan(Activity activity, ZXingLibConfig config) {
        Intent intent = new Intent(ACTION_SCAN);
        intent.setClass(activity, BarcodeCaptureActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (config != null) {
            intent.putExtra(EXTRA_FRONT_LIGHT, config.useFrontLight);
        }
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.w("IntentIntegrator", "No barcode scanner", e);
        }
    }

    /**
     * The codes of a successful scan, or null for a cancelled scan or no codes. The caller routes
     * the request codes that are scans here (REQUEST_CODE, and 0 in ExperienceWebViewActivity).
     */
    public static ArrayList<String> parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        ArrayList<String> barcodes = intent.getStringArrayListExtra(EXTRA_RESULTS);
        return barcodes != null && !barcodes.isEmpty() ? barcodes : null;
    }
}
