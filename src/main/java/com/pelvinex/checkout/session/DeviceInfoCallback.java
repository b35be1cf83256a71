/*
 * Handles the reply to the device-info post made by DeviceInfoSender. Each outcome is passed first
 * to ResponseHeaderCallback, and then a text message is built from a string rebuilt out of this
 * class's byte table, followed by the response or the error.
 */
package com.pelvinex.checkout.session;

import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.model.walletservices.external.common.ResponseStatus;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callback for the response to the device info post.
 */
final class DeviceInfoCallback extends ResponseHeaderCallback {

    /**
     * Sender that created this callback, set once in the constructor.
     */
    private DeviceInfoSender owner;

    /**
     * Read by decodeString. Its entry at index 35 also supplies the arguments that both callbacks
     * pass, so changing any byte alters every rebuilt string.
     */
    private static final byte[] encodedBytes = {'U', -83, -76, 'y', -29, -10, -5, 5, -1, 66, -86, 3,
            77, -85, 12, -11, 8, 66, -70, -3, -19, 11, 4, -4, 67, -75, -7, 6, -11, '?', 12, -2,
            -52, -21, -16, 1, -1, -1, -7, 12, ')', 24, -36, 16, -2, -4, -16, -2, 11, -17, 7, -2,
            -15, 'W', -85, 12, -11, -8, 'R', -70, -3, -19, 11, 4, -4, 67, -75, -7, 6, -11, '?', 12,
            -2, -52, -21, -16, 1, -1, -1, -7, 12, ')', 24};

    DeviceInfoCallback(DeviceInfoSender dis) {
        owner = dis;
    }

    @Override
    public final void success(Object o, Response response) {
        // The cast assumes the converted body is a ResponseStatus; any other type throws
        // ClassCastException before the message is built.
        super.success((ResponseStatus) o, response);
        String tag = DeviceInfoSender.TAG;
        StringBuilder builder = new StringBuilder();
        byte seed = encodedBytes[35];
        int offset = seed - 1;
        // Success passes the seed as index and the seed minus one as counter and stepping, while
        // failure swaps them, so the two texts differ in length, first character and table start.
        builder.append(decodeString(seed, offset, offset).intern()).append(response);
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
        super.failure(retrofitError);
        String tag = DeviceInfoSender.TAG;
        StringBuilder builder = new StringBuilder();
        int offset = encodedBytes[35] - 1;
        byte seed = encodedBytes[35];
        builder.append(decodeString(offset, seed, seed).intern()).append(retrofitError);
    }

    // Decodes an obfuscated string from the byte table by running differences.
    private static String decodeString(int index, int counter, int stepping) {
        // Length is 42 minus three times the counter, so a counter of 2 gives 36 characters; a
        // counter of 14 or more gives an empty or negative array and the method throws.
        int length = 42 - counter * 3;
        byte[] decoded = new byte[length];
        int currentChar = index * 13 + 70;
        int currentKey = 41 - stepping * 38;
        int position = 0;
        while (true) {
            // The key advances before use, so the first byte read sits at 42 minus 38 times the
            // stepping. Each later character is the previous one minus that byte minus 2.
            currentKey++;
            decoded[position] = (byte) currentChar;
            if (++position == length) {
                // The hibyte constructor turns each byte into a char with a zero high byte, so no
                // charset is involved.
                return new String(decoded, 0);
            }
            currentChar = currentChar - encodedBytes[currentKey] - 2;
        }
    }
}
