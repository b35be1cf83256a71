package com.pelvinex.checkout.c;

/**
 * Paths under the service's base URL that end a 3-D Secure page: the card issuer's page posts back
 * to the return path, and the service then sends the web view to the callback path with the
 * result.
 */
public final class UrlConstants {

    public static final String threeDsReturnPath = "/wallet-services-web/xo/threeds/return";
    public static final String threeDsCallbackPath = "/wallet-services-web/xo/threeds/callback";

    private UrlConstants() {
    }
}
