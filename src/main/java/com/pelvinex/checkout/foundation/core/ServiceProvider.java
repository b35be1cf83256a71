package com.pelvinex.checkout.foundation.core;

import retrofit.RestAdapter;

/**
 * The Google Places web service client used for address suggestions.
 */
public enum ServiceProvider {
    INSTANCE;

    private String placesBaseUrl = "https://maps.googleapis.com/maps/api";

    private GooglePlacesService googlePlacesService;

    /**
     * Where the places service is (a setting, as given by default); the next call uses it.
     */
    public synchronized void setPlacesBaseUrl(String url) {
        placesBaseUrl = url;
        googlePlacesService = null;
    }

    public synchronized GooglePlacesService getGooglePlacesService() {
        if (googlePlacesService == null) {
            googlePlacesService = new RestAdapter.Builder()
                    .setEndpoint(placesBaseUrl)
                    .setClient(new TimeoutOkClient())
                    .build()
                    .create(GooglePlacesService.class);
        }
        return googlePlacesService;
    }
}
