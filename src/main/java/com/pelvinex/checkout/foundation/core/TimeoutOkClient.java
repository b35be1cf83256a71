/*
 * Retrofit HTTP client built on OkHttp that caps connection setup at seven seconds and, when
 * SdkInitializer holds an Android Context, checks the device's active network before each request.
 * With no connected or connecting network it fails at once with a NETWORK-kind RetrofitError
 * instead of letting OkHttp try; with no Context it skips the check and sends. The OkHttpClient it
 * sends through stays reachable via getHttpClient.
 */
package com.pelvinex.checkout.foundation.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.okhttp.OkHttpClient;
import com.pelvinex.checkout.session.SdkInitializer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;

/**
 * This class handles the network call
 * The class extends OkClient and sets the timeout period to certain value
 * Also checks for the network availability and if no connection is available,
 * a network exception is thrown
 */
public final class TimeoutOkClient extends OkClient implements Client {

    // Encoded string data, read by decode()
    private static final byte[] ENCODED = {84, -45, -55, 58, 21, 8, 9, 0, 7, 26, -2, 22, -4, 20, 14, 53, 8, 9, 0, 7,
            26, -2, 22, -4, 20, 14, -80, 76, 14, 6, 7, 17, -66, 79, 4, 17, 12, 2, 8};
    /**
     * Mutable static read only in execute, where its low two bits give the decode argument for the
     * offline message.
     */
    private static int stringSeed = 101;

    private OkHttpClient httpClient = null;

    /**
     * Delegates through the private constructor because Java needs super(...) first, so the client
     * must be built before that call to hand the same instance to OkClient and to the field.
     */
    public TimeoutOkClient() {
        this(createTimeoutHttpClient());
    }

    private TimeoutOkClient(OkHttpClient httpClient) {
        super(httpClient);
        this.httpClient = httpClient;
    }

    /**
     * Only the connect timeout is set; read and write timeouts keep OkHttp's defaults.
     */
    private static OkHttpClient createTimeoutHttpClient() {

        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(7L, TimeUnit.SECONDS);

        return httpClient;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public Response execute(Request request) throws IOException {

        Response response = null;
        Context context = null;
        if (SdkInitializer.getContext() == null) {
            response = super.execute(request);
        } else {
            context = SdkInitializer.getContext().getApplicationContext();
            byte serviceIndex = ENCODED[7];
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(decode(serviceIndex, serviceIndex, serviceIndex + 1)
                            .intern());
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A null NetworkInfo means no active network; isConnectedOrConnecting also lets
            // through a network that is still being set up.
            boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
            if (isConnected) {
                response = super.execute(request);
            } else {
                // With stringSeed at its initial 101, 101 & 3 gives 1.
                int messageIndex = stringSeed & 3;
                throw RetrofitError.networkError(request.getUrl(),
                        new IOException(decode(messageIndex, messageIndex, ENCODED[7]).
                                intern()));
            }
        }
        return response;
    }

    /**
     * Builds lengthIndex*13 + 12 bytes, so 0 gives 12 and 1 gives 25. The first byte is 99 -
     * 32*startIndex; position starts at 14 - 11*offsetIndex and is moved up before each byte is
     * written, so the first step adds ENCODED[start + 1] - 9 and each later step reads one entry
     * further on.
     */
    private static String decode(int lengthIndex, int startIndex, int offsetIndex) {
        int length = lengthIndex * 13 + 12;
        byte[] source = ENCODED;
        byte[] result = new byte[length];
        int last = length - 1;
        int value = 99 - (startIndex << 5);
        int position = 14 - offsetIndex * 11;
        int index = 0;
        while (true) {
            position++;
            result[index] = (byte) value;
            if (index == last) {
                return new String(result, 0);
            }
            index++;
            value = value + source[position] - 9;
        }
    }

}
