/*
 * OkHttp interceptor that adds two headers to each request passing through it. One carries the
 * cookie value given at construction, and the other has a fixed name and value. decodeString
 * rebuilds both header names and the fixed value from the byte table. DynamicButtonManager
 * installs one on a new client for each image fetch.
 */
package com.pelvinex.checkout.session;

import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

final class AuthHeaderInterceptor implements Interceptor {
    private static final byte[] encodedData = {122, -41, 64, -123, 49, 5, 1, 3, 1, 39, 5, 7, 16, 9, 9, -7, 11, 3, -49,
            0};
    private String cookieValue;
    private DynamicButtonManager owner;

    AuthHeaderInterceptor(DynamicButtonManager owner, String cookieValue) {
        this.owner = owner;
        this.cookieValue = cookieValue;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // encodedData[6] is 1, so this call is decodeString(1, 1, -1).
        String headerName = decodeString(encodedData[6], encodedData[6], -encodedData[6]).intern();
        // addHeader appends, so any headers of the same names already on the request are kept
        // alongside these.
        Request.Builder builder = request.newBuilder().addHeader(headerName, this.cookieValue).addHeader(decodeString(encodedData[19], encodedData[6], encodedData[6] + 3).intern(), decodeString(20, encodedData[19], encodedData[13]).intern());
        // The request is built through the New Relic wrapper rather than builder.build().
        Request newRequest = OkHttp2Instrumentation.build(builder);
        return chain.proceed(newRequest);
    }

    // Rebuilds an obfuscated string from the encoded table
    private static String decodeString(int seed, int shortening, int start) {
        byte[] table = encodedData;
        // Length is 7 - shortening, e.g. shortening 1 gives a 6-byte string.
        int length = 7 - shortening;
        byte[] result = new byte[length];
        // First byte is seed * 2 + 65; start is advanced before each table read, so the first step
        // comes from table[start + 5].
        int value = seed * 2 + 65;
        start += 4;
        int index = 0;

        while (true) {
            result[index] = (byte) value;
            ++start;
            if (index == length - 1) {
                return new String(result, 0);
            }

            ++index;
            // Each next byte is the previous plus table[start] minus 5.
            value += table[start];
            value -= 5;
        }
    }
}
