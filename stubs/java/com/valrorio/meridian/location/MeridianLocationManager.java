// Stand-in for the indoor-maps SDK's positioning (a device): no beacons here, so it reports the fix that a run
// sets with setDeviceLocation, as a fresh fix every second while listening, on the main looper.
package com.valrorio.meridian.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;

import java.util.Timer;
import java.util.TimerTask;

public class MeridianLocationManager {
    public interface LocationUpdateListener {
        void onLocationUpdate(MeridianLocation location);
        void onLocationError(Throwable error);
        void onEnableBluetoothRequest();
        void onEnableGPSRequest();
        void onEnableWiFiRequest();
    }

    private static final long FIX_PERIOD_MS = 1000;
    private static String s_MapId = null;
    private static float s_X, s_Y;

    private final EditorKey m_AppKey;
    private final Handler m_Main = new Handler(Looper.getMainLooper());
    private LocationUpdateListener m_Listener;
    private Timer m_Timer;

    /** Sets where the device is: a map id of the venue and a point on it; a null map id means no fix. */
    public static synchronized void setDeviceLocation(String mapId, float x, float y) {
        s_MapId = mapId;
        s_X = x;
        s_Y = y;
    }

    private static synchronized MeridianLocation currentFix(EditorKey appKey) {
        return (s_MapId == null) ? null : new MeridianLocation(new EditorKey(s_MapId, appKey), s_X, s_Y);
    }

    public MeridianLocationManager(Context context, EditorKey appKey) {
        m_AppKey = appKey;
    }

    public void setListener(LocationUpdateListener listener) {
        m_Listener = listener;
    }

    public synchronized void startListeningForLocation() {
        if (m_Timer != null) return;
        m_Timer = new Timer(true);
        m_Timer.schedule(new TimerTask() {
            @Override
            public void run() {
                final MeridianLocation fix = currentFix(m_AppKey);
                if (fix == null) return;
                m_Main.post(new Runnable() {
                    @Override
                    public void run() {
                        LocationUpdateListener listener = m_Listener;
                        if (listener != null && isListening()) listener.onLocationUpdate(fix);
                    }
                });
            }
        }, 0, FIX_PERIOD_MS);
    }

    public synchronized void stopListeningForLocation() {
        if (m_Timer != null) {
            m_Timer.cancel();
            m_Timer = null;
        }
    }

    private synchronized boolean isListening() {
        return m_Timer != null;
    }
}
