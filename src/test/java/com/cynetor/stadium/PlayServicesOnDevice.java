/*
 * The device's part for tests that need it: Google Play services installed and up to date, which a
 * Robolectric device lacks (the app checks for it before its location and native directions).
 */
package com.cynetor.stadium;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class PlayServicesOnDevice {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
