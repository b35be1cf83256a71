/*
 * Retrofit interface for two asynchronous Google Places web service calls, autocomplete
 * suggestions and place details, each taking the API key and returning a typed response through
 * its callback.
 */
package com.pelvinex.checkout.foundation.core;

import com.pelvinex.checkout.model.GooglePlacesAutocompleteResponse;
import com.pelvinex.checkout.model.GooglePlacesDetailsResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Query;

public interface GooglePlacesService {

    /**
     * Each argument becomes a query parameter whose name is not URL-encoded while its value is; a
     * null argument is left out of the query, so a null types or components sends no such filter.
     */
    @Headers({"Accept: application/json"})
    @GET("/place/autocomplete/json")
    void getPlaceAutocomplete(@Query(value = "key", encodeName = false) String key,
                              @Query(value = "input", encodeName = false) String input,
                              @Query(value = "types", encodeName = false) String types,
                              @Query(value = "components", encodeName = false) String components,
                              @Query(value = "language", encodeName = false) String language,
                              Callback<GooglePlacesAutocompleteResponse> callback);

    /**
     * Fetches details for the single place whose id is passed as placeid.
     */
    @Headers({"Accept: application/json"})
    @GET("/place/details/json")
    void getPlaceDetails(@Query(value = "key", encodeName = false) String key,
                              @Query(value = "placeid", encodeName = false) String placeid,
                              Callback<GooglePlacesDetailsResponse> callback);
}
