package com.pelvinex.checkout.model;

import java.util.List;

/**
 * The library versions the service still supports, per platform.
 */
public class SdkVersionResponse {

    private Android android;

    public Android getAndroid() {
        return android;
    }

    public static class Android {

        private List<String> mcom;

        /**
         * Supported versions of this library.
         */
        public List<String> getMcom() {
            return mcom;
        }
    }
}
