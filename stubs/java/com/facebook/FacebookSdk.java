// Stand-in for the Facebook SDK (a sign-in service): initialisation only keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context s_Context;

    public static synchronized void sdkInitialize(Context context) {
        s_Context = context.getApplicationContext();
    }
}
