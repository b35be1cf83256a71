// Stand-in for the Samsung Pass SDK's fingerprint reader (a device): no finger is registered, and an identify
// request ends at once as cancelled.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {
    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_USER_CANCELLED = 8;

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    public void startIdentify(IdentifyListener listener) {
        listener.onFinished(STATUS_USER_CANCELLED);
    }

    public void cancelIdentify() {
    }
}
