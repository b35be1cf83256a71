package com.pelvinex.checkout.model;

import java.util.List;

/**
 * The place details reply, with the JSON names of the Places API.
 */
public class GooglePlacesDetailsResponse {

    private String status;
    private GooglePlacesDetailsResult result;

    public String getStatus() {
        return status;
    }

    public GooglePlacesDetailsResult getResult() {
        return result;
    }

    public static class GooglePlacesDetailsResult {

        private List<GooglePlacesDetailsAddressComponent> address_components;

        public List<GooglePlacesDetailsAddressComponent> getAddressComponents() {
            return address_components;
        }
    }

    /**
     * One part of the address, such as the street number or the postal code, as its types say.
     */
    public static class GooglePlacesDetailsAddressComponent {

        private String long_name;
        private String short_name;
        private List<String> types;

        public String getLongName() {
            return long_name;
        }

        public String getShortName() {
            return short_name;
        }

        public List<String> getTypes() {
            return types;
        }
    }
}
