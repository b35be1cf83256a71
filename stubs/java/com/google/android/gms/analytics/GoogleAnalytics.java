// Stand-in for Google Analytics: hands out trackers that send nothing (pass-through no-op).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics g_Instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (g_Instance == null) g_Instance = new GoogleAnalytics();
        return g_Instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
