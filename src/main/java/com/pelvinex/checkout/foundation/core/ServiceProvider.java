package com.pelvinex.checkout.foundation.core;

import retrofit.RestAdapter;

/**
 * The Google Places web service client used for address suggestions.
 */
public enum ServiceProvider {
    INSTANCE;

    private static final String PLACES_BASE_URL = "https://maps.googleapis.com/maps/api";

    private GooglePlacesService googlePlacesService;

    public synchronized GooglePlacesService getGooglePlacesService() {
        if (googlePlacesService == null) {
            googlePlacesService = new RestAdapter.Builder()
                    .setEndpoint(PLACES_BASE_URL)
                    .setClient(new TimeoutOkClient())
                    .build()
                    .create(GooglePlacesService.class);
        }
        return googlePlacesService;
    }
}
