package com.zenritor.android.integration.zxing.config;

/**
 * Scan options; IntentIntegrator passes useFrontLight to the scan activity as an intent extra (the
 * scanner beeps and vibrates on every new code whatever vibrateOnDecoded says).
 */
public class ZXingLibConfig {
    public boolean useFrontLight = false;
    public boolean vibrateOnDecoded = false;
}
