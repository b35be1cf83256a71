package com.zenritor.android.integration.zxing.config;

/**
 * Scan options, passed to the scan activity as intent extras by IntentIntegrator.
 */
public class ZXingLibConfig {
    public boolean useFrontLight = false;
    public boolean vibrateOnDecoded = false;
}
