/*
 * Turns the reply to the merchant configuration request that SdkInitializer.initialize sends
 * through Retrofit into SDK start-up state. A successful reply is sorted by merchant status into a
 * failure event or one counted attempt toward completion, and a non-empty banner URL also starts
 * an asynchronous header-logo fetch. A failed reply is sorted by the HTTP status in its parsed
 * error body into failure events that either lock the button or allow a retry. Every outcome goes
 * through SdkInitializer's static methods and its shared initAttempts counter.
 */
package com.pelvinex.checkout.session;

import android.content.Context;
import android.text.TextUtils;

import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.model.walletservices.external.common.ResponseStatus;
import com.pelvinex.checkout.model.walletservices.internal.xo.MerchantConfigResponse;
import com.pelvinex.checkout.model.walletservices.internal.xo.MerchantStatus;

import retrofit.RetrofitError;
import retrofit.client.Response;

final class MerchantConfigCallback extends ResponseHeaderCallback {
    // Encoded string table read by decode()
    private static final byte[] ENCODED_STRINGS = {125, 113, 106, -64, -47, -2, 1, -5, 80, -50, -19, -19, -3, 8, -7, 5, 69, -70, -13,
            32, -26, -15, 13, -7, 5, -15, -8, 47, -46, -1, 6, -5, 0, 34, -32, -13, -2, 74, -40, -29, -10, -5, -11, 1,
            11, 67, -52, -21, -16, 1, -1, -1, -7, 12, -51, -1, 25, -36, 16, -2, -4, -16, -2, 55, 24, -70, -13, 32, -26,
            -15, 13, -7, 5, -15, -8, 47, -46, -1, 6, -5, 0, 34, -32, -13, -2, -13, 32, -26, -15, 13, -7, 5, -15, -8, 47,
            -46, -1, 6, -5, 0, 34, -32, -13, -2, 74, -40, -29, -10, -5, 5, -1, 66, -28, 24, -47, -2, 1, -5, 80, -50,
            -19, -19, -3, 8, -7, 5, 69, -70, -13, 32, -26, -15, 13, -7, 5, -15, -8, 47, -46, -1, 6, -5, 0, 34, -32, -13,
            -2, 74, -31, 27, -47, -2, 1, -5, 80, -82, 13, -19, -3, 8, -7, 5, 69, -79, 6, -15, 13, -7, 5, -15, -8, 82,
            -69, -14, -1, 6, -5, 0, 69, -69, 0, -13, -2, 74, -28, 24, -15, 11, -55, -27, 1, -5, -3, -10, 7, 76, -39,
            -47, -2, 1, -5, -42, 3, -10, -5, -11, 1, 11, 17, -21, -16, 1, -1, -1, -7, 12, 41, 24, -70, -13, 32, -26,
            -15, 13, -7, 5, -15, -8, 47, -46, -1, 6, -5, 0, 34, -32, -13, -2};
    /**
     * Static and mutable, mixed into the decode arguments in failure(), so changing it changes
     * which slice of the table those calls read.
     */
    private static int stringKey = 69;
    private SdkInitializer initializer;
    /**
     * Held only for the banner fetch in success(), which hands it on inside the event posted to
     * the bus.
     */
    private Context context;

    MerchantConfigCallback(SdkInitializer initializer, Context context) {
        this.initializer = initializer;
        this.context = context;
    }

    @Override
    public final void success(Object o, Response response) {
        // The cast and the super call sit outside the try, so a body of another type throws
        // ClassCastException to Retrofit instead of reaching the catch below.
        MerchantConfigResponse configResponse = (MerchantConfigResponse) o;
        super.success(configResponse, response);
        try {
            String tag = SdkInitializer.logTag;
            decode(-ENCODED_STRINGS[9], 30, -ENCODED_STRINGS[10]);
            response.getStatus();
            // equals is called on the constants, so a null merchant status falls to the last
            // branch. INACTIVE locks the button with no retry, PENDING neither locks nor retries,
            // and any other status adds one attempt; postInitCompleteIfReady then posts completion
            // only once the count reaches 2.
            if (MerchantStatus.INACTIVE.equals(configResponse.getMerchantStatus())) {
                SdkInitializer.postInitFailed(true, false);
            } else if (MerchantStatus.PENDING.equals(configResponse.getMerchantStatus())) {
                SdkInitializer.postInitFailed(false, false);
            } else {
                SdkInitializer.initAttempts++;
                SdkInitializer.postInitCompleteIfReady();
            }
            // Runs whichever status branch was taken, so an inactive or pending merchant still
            // gets its banner requested; SdkInitializer's suffix is appended to the URL before the
            // event is posted.
            if (configResponse.getMerchantConfig() != null
                    && !TextUtils.isEmpty(configResponse.getMerchantConfig().getBannerURL())) {
                SdkInitializer.fetchHeaderLogo(context, configResponse.getMerchantConfig().getBannerURL() + SdkInitializer.bannerUrlSuffix);
            }
        } catch (Exception e) {
            String tag = SdkInitializer.logTag;
            decode(110, 37, -ENCODED_STRINGS[173]);
            e.getMessage();
            SdkInitializer.initAttempts++;
            SdkInitializer.postInitCompleteIfReady();
        }
    }

    @Override
    public final void failure(RetrofitError e) {
        super.failure(e);
        String tag = SdkInitializer.logTag;
        new StringBuilder().append(decode(ENCODED_STRINGS[171] - 1, stringKey - 1, -ENCODED_STRINGS[47])).append(e);
        try {
            // The error body is parsed into the wallet Response model; a null result leads to the
            // retryable branch below, and a body that cannot be converted throws into the catch,
            // which also allows a retry.
            com.pelvinex.checkout.model.walletservices.external.common.Response body = (com.pelvinex.checkout.model.walletservices.external.common.Response) e.getBodyAs(com.pelvinex.checkout.model.walletservices.external.common.Response.class);
            ResponseStatus responseStatus;
            if (body != null) {
                responseStatus = body.getResponseStatus();
            } else {
                responseStatus = null;
            }
            if (responseStatus != null) {
                String statusTag = SdkInitializer.logTag;
                decode(stringKey | 0x80, 30, ENCODED_STRINGS[22]);
                responseStatus.getStatus();
                // Status mapping, e.g. 404 gives postInitFailed(true, false): 400 and 404 lock the
                // button with no retry, 401 neither locks nor retries, and any other code such as
                // 500 leaves the button free and sets the retry flag.
                if (responseStatus.getStatus() != 400 && responseStatus.getStatus() != 404) {
                    if (responseStatus.getStatus() == 401) {
                        SdkInitializer.postInitFailed(false, false);
                    } else {
                        String retryTag = SdkInitializer.logTag;
                        responseStatus.getStatus();
                        byte start = ENCODED_STRINGS[32];
                        decode(182, start, start | 0x23);
                        SdkInitializer.postInitFailed(false, true);
                    }
                } else {
                    SdkInitializer.postInitFailed(true, false);
                }
            } else {
                // No body, or a body without a status, is handled like an unlisted code: not
                // locked, retry allowed.
                String statusTag = SdkInitializer.logTag;
                byte start = ENCODED_STRINGS[32];
                decode(start, start | 0x25, ENCODED_STRINGS[32]);
                SdkInitializer.postInitFailed(false, true);
            }
        } catch (Exception e1) {
            String statusTag = SdkInitializer.logTag;
            decode(146, 37, -ENCODED_STRINGS[173]);
            e1.getMessage();
            SdkInitializer.postInitFailed(false, true);
        }
    }

    /**
     * Builds a string of 51 - lengthKey bytes: the first is start + 32 and each next one is the
     * previous minus the table entry at the current position minus 2, with the position starting
     * at offset + 4. For instance start 10 gives 42, and an entry of -5 then gives 42 + 5 - 2 =
     * 45. Each byte becomes one char with a zero high byte, and the result is interned; a length
     * below 1 or a position past the table throws.
     */
    private static String decode(int offset, int start, int lengthKey) {
        byte[] data = ENCODED_STRINGS;
        int length = 51 - lengthKey;
        byte[] out = new byte[length];
        int last = length - 1;
        int position = offset + 4;
        int value = start + 32;
        int index = 0;
        while (true) {
            out[index] = (byte) value;
            if (index == last) {
                return new String(out, 0).intern();
            }
            index++;
            int next = value - data[position];
            position++;
            value = next - 2;
        }
    }
}
