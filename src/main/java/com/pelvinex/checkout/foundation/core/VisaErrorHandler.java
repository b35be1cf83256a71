/*
 * Retrofit error handler that turns transport-level failures into a network-error dialog on the
 * current VisaActivity and hides its progress loader, unless the request URL's path begins with
 * one of six prefixes rebuilt by decode from the ENCODED table. It returns the error it receives
 * unchanged, so the caller still gets the same RetrofitError. HTTP status errors skip the dialog
 * entirely.
 */
package com.pelvinex.checkout.foundation.core;

import android.text.TextUtils;

import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.utils.DialogFactory;

import java.net.URI;
import java.net.URISyntaxException;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

public final class VisaErrorHandler implements ErrorHandler {

    // Encoded string data, read by decode()
    private static final byte[] ENCODED = {7, 75, -22, 41, 31, 8, -15, 6, -6, -70, 85, -4, -78, 84, -10, 8, 9, -86,
            79, -8, 16, 4, -7, 4, -6, -74, 70, 14, 1, -2, 4, -81, 69, 6, -7, 12, 4, -7, 62, 4, -7, 1, 3, 6, -6, -55,
            62, 4, -7, -33, 50, -16, 10, 7, 63, 3, -12, 8, 4, -6, -55, 71, -14, 8, -61, 74, -16, 14, 2, -9, 7, 0,
            -62, 35, -4, 1, 3, -12, 15, 1, -9, 6, -6, -70, 79, -8, 16, 4, -7, 4, -6, -74, 70, 14, 1, -2, 4, -81, 69,
            6, -7, 12, 4, -7, -70, 71, 10, 4, -81, 27, -25, 26, -12, 2, 11, -6, -68, 85, -4, -78, 81, -14, 18, 2,
            -13, -68, 54, -2, -8, -40, 30, -28, 54, 1, 10, -61, 51, 3, 18, -10, 14, -12, 12, 6, 73, -21, 12, 1, -6,
            16, -70, 71, -13, 14, 5, -12, -5, 3, 15, -69, 75, -17, -2, -50, 63, -7, 14, -14, 6, -6, 14, 7, 24, 16, 4,
            -7, 4, -6, -74, 39, 28, 9, 4, 10, -2, -12, -67, 1, 0, 39, 28, 9, 4, -6, 0, -67, 67, 4, -1, -1, 21, -1,
            -13, -68, 80, -8, -69, 27, -25, 63, -11, 16, 4, -67, 51, 16, -6, -57, 66, -3, -10, 3, 3, 53, 13, 0, 6, 3,
            -7, -7, 14, -68, 53, 16, -6, -57, 72, -68, -1, 68, -12, 2, 13, -12, 15, -10, 15, -1, -4, -3, -5, 10};
    private static int stringSeed = 181;

    @Override
    public Throwable handleError(RetrofitError retrofitError) {

        // Only NETWORK, UNEXPECTED and CONVERSION kinds can show the dialog; HTTP-kind errors,
        // such as a 4xx or 5xx response, reach the caller without it. TimeoutOkClient's offline
        // failure is NETWORK-kind, so it lands here.
        if (retrofitError.getKind() == RetrofitError.Kind.NETWORK || retrofitError.getKind() == RetrofitError.Kind.UNEXPECTED ||
                retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
            new StringBuilder().append(decode(167, ENCODED[4], -ENCODED[110])).append(retrofitError.getKind());
            // Both a non-excluded path and a live VisaActivity are needed before any UI is
            // touched; an excluded path gets no dialog and its loader is left as it was.
            if(!isExcludedUrl(retrofitError.getUrl()) && VisaActivity.getInstance() != null) {
                byte selector = ENCODED[198];
                decode(selector, selector & 0x25, -ENCODED[2]);
                VisaActivity.getInstance().showAlertDialog(VisaActivity.getInstance(), DialogFactory.DIALOG_NETWORK_ERROR, null, null);
                VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
            }
        }
        // Returning the same object means Retrofit passes the original error on, not a wrapped
        // one.
        return retrofitError;
    }


    /**
     * Checks whether the path of the called url is excluded from the error dialog
     * @param url current called url
     * @return true if it is excluded
     */
    private static boolean isExcludedUrl(String url) {

        // Starts false, so a null or empty url, an unparsable url or an empty path all count as
        // not excluded.
        boolean result = false;

        if(!TextUtils.isEmpty(url)) {
            try {
                URI uri = new URI(url);
                if(!TextUtils.isEmpty(uri.getPath())) {
                    if (uri.getPath().startsWith(decode(139, ENCODED[71], ENCODED[20])) ||
                            uri.getPath().startsWith(decode(-ENCODED[49], ENCODED[71], ENCODED[21])) ||
                            uri.getPath().startsWith(decode(stringSeed & 0x7b, ENCODED[71], ENCODED[0])) ||
                            uri.getPath().startsWith(decode(218, ENCODED[71], -ENCODED[161])) ||
                            uri.getPath().startsWith(decode(204, ENCODED[71], ENCODED[68])) ||
                            uri.getPath().startsWith(decode(127, ENCODED[71], ENCODED[71]))) {
                        decode(ENCODED[239], stringSeed & 0x6e, ENCODED[111]);
                        result = true;
                    }
                }
            } catch (URISyntaxException e1) {
                decode(106, ENCODED[179] - 1, ENCODED[16]);
            }
        }
        return result;
    }

    /**
     * Builds lengthOffset + 13 bytes starting at startValue + 47; position starts at offset + 4
     * and is moved up before each read, so the first step adds ENCODED[offset + 5] - 1 and each
     * later step reads the next entry. A lengthOffset of -13 or less fails on the array size or
     * the first write, and the result is interned before return.
     */
    private static String decode(int offset, int startValue, int lengthOffset) {
        byte[] source = ENCODED;
        int length = lengthOffset + 13;
        byte[] result = new byte[length];
        int last = length - 1;
        int position = offset + 4;
        int value = startValue + 47;
        int index = 0;
        while (true) {
            result[index] = (byte) value;
            if (index == last) {
                return new String(result, 0).intern();
            }
            index++;
            position++;
            value = value + source[position] - 1;
        }
    }
}
