/*
 * Passes HTTP response headers on to ApiService.storeHeaders for every Retrofit 1 call that has a
 * response, successful or failed. Subclasses get the header handling by extending it, and
 * errorBody lets them read a failure's payload without risking an exception.
 */
package com.pelvinex.checkout.foundation.core;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class ResponseHeaderCallback<T> implements Callback<T> {
    @Override
    public void success(T t, Response response) {
        // Headers are stored only when a response object exists; a null response stores nothing.
        if (response != null) {
            ApiService.storeHeaders(response.getHeaders());
        } else {
            byte b = ENCODED[20];
            decodeString(-ENCODED[28], b, b).intern();
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // Both checks are needed because a RetrofitError may carry no response; in that case
        // nothing is stored.
        if (error != null && error.getResponse() != null) {
            ApiService.storeHeaders(error.getResponse().getHeaders());
            int status = error.getResponse().getStatus();
        } else {
            byte b = ENCODED[20];
            decodeString(33, b, b).intern();
        }
    }

    // The failure's body as the given type, or null when there is none or it cannot be converted,
    // such as an HTML error page (getBodyAs then throws).
    protected static Object errorBody(RetrofitError error, Class<?> type) {
        try {
            return error.getBodyAs(type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Decodes an obfuscated string from the encoded byte table.
    private static String decodeString(int offset, int seed, int lengthKey) {
        // The result has 35 - 2 * lengthKey bytes, so lengthKey must stay below 18. Each byte is
        // the previous byte plus the next table entry minus 3, starting from seed * 2 + 69.
        byte[] data = new byte[35 - lengthKey * 2];
        int value = seed * 2 + 69;
        int pos = offset + 4;
        int index = 0;
        while (true) {
            data[index] = (byte) value;
            if (index == data.length - 1) {
                return new String(data, 0);
            }
            pos++;
            // The first entry read is at offset + 5, because pos starts at offset + 4 and is
            // incremented before each read.
            value = ENCODED[pos] + value - 3;
            index++;
        }
    }

    private static final byte[] ENCODED = {96, -61, 18, -108, 43, 6, 7, 8, -86, 86, 5, -15, 3, 5, 17, 3, -80, 85, -10, 17, 0, 2, 2, 8, -11, -54, -9, 76, 1, 10, 4, 6, -6, 8, -4, -54, 3, 3, 43, 6, 7, 8, -86, 73, -2, 11, 6, 12, 0, -10, -66, 85, -10, 17, 0, 2, 2, 8, -11, -54, -9, 76, 1, 10, 4, 6, -6, 8, -4, -54, 3, 3};
}
