// Stand-in for the Samsung Pass SDK (a device's fingerprint reader): this device has none, so no feature is enabled.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class Spass {
    public static final int DEVICE_FINGERPRINT = 0;

    public void initialize(Context context) {
    }

    public boolean isFeatureEnabled(int feature) {
        return false;
    }
}
