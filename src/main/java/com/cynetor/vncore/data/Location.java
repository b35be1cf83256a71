/*
 * Performs a one-shot location lookup through a lazily created singleton. getLocation picks the
 * best enabled provider with high horizontal accuracy, asks for a single update on the main
 * looper, and starts a timeout timer. Either the fix or the timeout ends in onResult, which stops
 * the timer, removes updates and reports to the listener. On a timeout it falls back to the
 * provider's last known location. A new getLocation call replaces the listener of any lookup still
 * pending.
 */
package com.cynetor.vncore.data;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.cynetor.vncore.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class Location implements LocationListener {

    private static Location instance = null;
    private LocationManager m_LocationManager;
    private String m_Provider;

    /**
     * Timeout of 15 seconds before the lookup falls back to the last known location.
     */
    final private int TIMEOUT = 15000;  //in milliseconds
    /**
     * Non-null only while a lookup is waiting for its fix.
     */
    private Timer m_Timer;

    private Listener m_Listener;

    //
    // Public interface for when location is found
    public interface Listener {
        public void onLocationFound(android.location.Location location);
        public void onLocationFailed();
    }

    protected Location() {}

    public static Location getInstance() {
        if(instance == null){
            instance = new Location();
        }

        return instance;
    }

    /**
     * Any exception, such as the location service refusing the request, is reported to the
     * listener as a failure.
     */
    public void getLocation(Listener listener) {
        try {
            m_Listener = listener;

            if(m_LocationManager == null){
                m_LocationManager = (LocationManager) Environments.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
            }

            // Define the criteria how to select the location provider -> high horizontal accuracy
            Criteria criteria = new Criteria();
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);

            // Passing true restricts the choice to enabled providers, so null here means no usable
            // provider is available.
            m_Provider = m_LocationManager.getBestProvider(criteria, true);

            if(m_Provider != null)
            {
                m_LocationManager.requestSingleUpdate(m_Provider, this, Looper.getMainLooper());
                startTimeoutTimer();
            }
            else {
                m_Listener.onLocationFailed();
            }


        } catch (Exception ex) {
            m_Listener.onLocationFailed();
        }
    }

    private void onResult(android.location.Location location) {
        stopTimeoutTimer();

        // Removing updates ensures a late fix after a timeout is not delivered a second time.
        if(m_LocationManager != null){ m_LocationManager.removeUpdates(this); }

        if (m_Listener != null) {

            if(location != null){
                m_Listener.onLocationFound(location);
            }
            else {
                if(m_Provider != null){
                    // Only reached on a timeout. A cached fix is better than none; without one the
                    // lookup fails.
                    android.location.Location cachedLocation = m_LocationManager.getLastKnownLocation(m_Provider);

                    if(cachedLocation != null){ m_Listener.onLocationFound(cachedLocation); }
                    else{ m_Listener.onLocationFailed(); }
                }
                else {
                    m_Listener.onLocationFailed();
                }
            }


        }

        // Cleared so a later timeout or result no longer refers to this lookup's provider.
        m_Provider = null;
    }

    private void stopTimeoutTimer() {
        if (m_Timer != null) {
            m_Timer.cancel();
            m_Timer = null;
        }
    }

    private void startTimeoutTimer() {
        if (m_Timer == null) {
            final Timer timer = new Timer();
            m_Timer = timer;
            m_Timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Moves the timeout onto the UI thread, where the location callback also
                    // arrives, so onResult is not run on two threads.
                    Utils.Thread.runOnUiThread(Environments.getInstance().getContext(), new Runnable() {
                        public void run() {
                            // Fires only if this timer is still the current one. A fix that
                            // already stopped it, or a newer timer that replaced it, makes the
                            // timeout do nothing.
                            if (m_Timer == timer) { onResult(null); }
                        }
                    });
                }
            }, TIMEOUT);
        }
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        onResult(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

}
