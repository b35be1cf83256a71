/*
 * Retrofit request interceptor that adds the CheckoutInitializer access token as a header, but
 * only while AuthenticatedUserFlowData reports one of the two OAuth login auth types. The header
 * name is rebuilt on each call by decode from the ENCODED table, and nothing is cached between
 * requests.
 */
package com.pelvinex.checkout.foundation.core;

import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;

import retrofit.RequestInterceptor;

/**
 * Adds the current token as a header to network requests of OAuth logins
 */
public final class AuthHeaderInterceptor implements RequestInterceptor {

    // Encoded string data, read by decode()
    private static final byte[] ENCODED = {18, 53, 79, -120, 0, 0, 2, 0, 2, 14, 0, -20, 21, -5, -4, -6, 9};

    /**
     * Any other auth type, or a null access token, leaves the request untouched.
     */
    @Override
    public void intercept(RequestFacade requestFacade) {
        StringBuilder logMessage = new StringBuilder().append(AuthenticatedUserFlowData.getInstance().getAuthType());
        int separatorIndex = ENCODED[6] - 1;
        logMessage.append(decode(separatorIndex, separatorIndex, separatorIndex).intern())
                .append(CheckoutInitializer.getAccessToken());
        if (AuthenticatedUserFlowData.getInstance().getAuthType() == AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_FP ||
                AuthenticatedUserFlowData.getInstance().getAuthType() == AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_PASSWORD) {
            if (CheckoutInitializer.getAccessToken() != null) {
                byte headerIndex = ENCODED[4];
                requestFacade.addHeader(decode(headerIndex, headerIndex, headerIndex).
                        intern(),
                        CheckoutInitializer.getAccessToken());
            }
        }
    }

    /**
     * Builds 12 - 9*lengthIndex bytes, so 0 gives 12 and 1 gives 3, while larger values make a
     * negative size and throw. The first byte is 97 - 65*startIndex and each next one adds
     * ENCODED[position], with position starting at 6 - 2*offsetIndex and moving up one per byte.
     * new String(bytes, 0) gives each char a zero high byte.
     */
    private static String decode(int offsetIndex, int lengthIndex, int startIndex) {
        int length = 12 - lengthIndex * 9;
        int value = 97 - startIndex * 65;
        int position = 6 - offsetIndex * 2;
        int index = -1;
        byte[] source = ENCODED;
        byte[] result = new byte[length];
        int last = length - 1;
        while (true) {
            index++;
            result[index] = (byte) value;
            if (index == last) {
                return new String(result, 0);
            }
            byte step = source[position];
            position++;
            value += step;
        }
    }
}
