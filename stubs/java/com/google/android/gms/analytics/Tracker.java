// Stand-in for Google Analytics' tracker: keeps its settings and sends no hit anywhere (no-op).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final String m_TrackingId;
    private long m_SessionTimeout;
    private boolean m_AdvertisingIdCollection;

    Tracker(String trackingId) {
        m_TrackingId = trackingId;
    }

    public void setSessionTimeout(long seconds) {
        m_SessionTimeout = seconds;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        m_AdvertisingIdCollection = enabled;
    }

    public void send(Map<String, String> hit) {
    }
}
