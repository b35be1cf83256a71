package com.zenritor.android.modules;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * The device's last known location from the LocationManager: the newest fix among its enabled
 * providers, or null when there is none or the location permission is missing.
 */
public class LocationModule {

    private final LocationManager locationManager;

    public LocationModule(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLocation() {
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.w("LocationModule", "No location permission", e);
        }
        return best;
    }
}
