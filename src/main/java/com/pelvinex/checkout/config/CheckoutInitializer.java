package com.pelvinex.checkout.config;

import android.graphics.Bitmap;

/**
 * What one checkout session sends with its requests: the correlation id made at init, the
 * session token the service hands back in its response headers, and the OAuth access token of an
 * OAuth login. Also keeps the merchant's header logo once fetched.
 */
public final class CheckoutInitializer {

    private static volatile String clientId;
    private static volatile String token;
    private static volatile String accessToken;
    private static volatile String userId;
    private static volatile Bitmap headerLogo;

    private CheckoutInitializer() {
    }

    /**
     * The correlation id sent as X-CORRELATION-ID.
     */
    public static String getClientId() {
        return clientId;
    }

    public static void setClientId(String id) {
        clientId = id;
    }

    /**
     * The session token sent as v-token; null until the service has sent one.
     */
    public static String getToken() {
        return token;
    }

    public static void setToken(String vToken) {
        token = vToken;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String oauthToken) {
        accessToken = oauthToken;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static Bitmap getHeaderLogo() {
        return headerLogo;
    }

    public static void setHeaderLogo(Bitmap logo) {
        headerLogo = logo;
    }

    /**
     * Drops what belongs to a signed-in user: both tokens and the user id.
     */
    public static void reset() {
        token = null;
        accessToken = null;
        userId = null;
    }

    /**
     * Drops what belongs to the session itself: the correlation id and the logo.
     */
    public static void clear() {
        clientId = null;
        headerLogo = null;
    }
}
