package com.pelvinex.checkout.model;

import java.util.List;

/**
 * The places autocomplete reply, with the JSON names of the Places API.
 */
public class GooglePlacesAutocompleteResponse {

    private List<GoogleAutocompletePredictions> predictions;

    public List<GoogleAutocompletePredictions> getPredictions() {
        return predictions;
    }

    /**
     * One suggested place; the drop-down shows its description.
     */
    public static class GoogleAutocompletePredictions {

        private String description;
        private String place_id;

        public String getPlaceId() {
            return place_id;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
