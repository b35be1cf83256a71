/*
 * Fetches a server-built checkout button image for a user with a remembered username and stores it
 * in the image cache. showButton() clears the cache and chooses the size. requestImage() collects
 * brand, base file name, accepted card types and locale. postFetchEvent() formats the URL,
 * registers on the default EventBus and posts a FetchDynamicButtonEvent, which EventBus hands to
 * onEventAsync() on a background thread. There the bitmap is downloaded through Picasso and an
 * OkHttp client with AuthHeaderInterceptor, cached by size, and the manager unregisters.
 * setImageSize() and setExtraQuery() must be called before showButton() to affect the URL and
 * cache file.
 */
package com.pelvinex.checkout.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.pelvinex.checkout.event.FetchDynamicButtonEvent;
import com.pelvinex.checkout.cache.ImageCache;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.CardBrand;
import com.pelvinex.checkout.model.RememberedData;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentType;
import com.pelvinex.checkout.utils.CheckoutSettings;
import com.pelvinex.checkout.widget.ButtonParams;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DynamicButtonManager extends SdkComponent {
    /**
     * Table stepped through by decodeText; its entries also serve as decodeText arguments
     * throughout the class.
     */
    private static final byte[] encodedData = {24, 112, 20, 5, -2, -17, -2, -72, 22, -11, 0, 7, -15, 71, -70, 14, -13,
            -4, 13, 6, -2, -14, 70, -74, 18, 3, 51, -73, 9, 64, -51, -19, 1, 0, 5, 1, 64, -66, 2, 7, 40, -52, -1, -5,
            13, 7, 40, 24, -12, 13, -79, 77, -77, 10, -17, 21, 40, 24, -13, 14, -79, 77, -70, -3, 12, 2, -11, 7, 40,
            24, -14, 15, -79, 77, -61, 2, -17, 14, 34, -48, 17, -13, 10, -15, 54, 24, -15, 16, -79, 77, -81, 14, 5,
            -16, 12, 43, 24, -16, 17, -79, 77, -66, 3, -4, 2, -1, -12, 55, 24, -17, 18, -79, 77, -61, -12, 3, -3, -3,
            53, 24, -18, 19, -79, -4, 12, -6, 2, 54, 5, -1, 1, 9, -34, 13, 69, -67, -12, 1, 10, -5, -11, 11, -6, 1,
            -5, 83, -84, 5, 79, -77, 12, -10, 6, 69, -84, 12, 3, 69, -38, -31, -15, 17, -5, 72, -36, -53, 11, 13, -12,
            4, 6, 67, -34, -51, 1, 0, 5, 1, 78, -35, -30, -11, 0, 76, -73, -10, 83, -77, 4, -10, 0, 10, -5, 7, -12, 3,
            -3, -3, -30, -13, 71, -77, 84, -82, 13, -15, 2, 9, 4, -17, 17, 69, -73, -4, 12, -6, 2, 69, -70, -9, -3,
            82, -85, 3, 6, 76, -26, 26};
    private static DynamicButtonManager instance;
    /**
     * Format string filled in postFetchEvent with seven arguments.
     */
    private static String urlFormat = decodeText(116, encodedData[38], encodedData[25]);
    /**
     * Leading part of the value built by buildUrl.
     */
    private static String fileNamePrefix = decodeText(encodedData[25], encodedData[42], encodedData[26]);
    private boolean fetchEnabled = false;
    /**
     * Zero means no explicit size; showButton and onEventAsync use width and height only when both
     * are positive.
     */
    private int imageWidth;
    private int imageHeight;
    private String extraQuery;

    public static DynamicButtonManager getInstance() {
        if (instance == null) {
            instance = new DynamicButtonManager();
        }

        return instance;
    }

    public final void showButton(Context context) {
        // A merchant that suppresses the button gets an empty cache and no fetch.
        if (AuthenticatedUserFlowData.getInstance().getPaymentInfo().getVisaMerchantInfo().isSuppressDynamicButton()) {
            ImageCache.clearButtonCache(context);
        } else if (RememberedData.getInstance().hasRememberedUsername()) {
            // Old files are removed before requesting, so a failed download leaves no cached
            // button.
            ImageCache.clearButtonCache(context);
            // Explicit dimensions win with size 0; otherwise the default size is sent with no
            // width or height, e.g. width 300, height 0 takes the default path.
            if (this.imageHeight > 0 && this.imageWidth > 0) {
                this.requestImage(context, 0, this.imageWidth, this.imageHeight);
            } else {
                this.requestImage(context, ButtonParams.ButtonSize.DEFAULT.getValue(), 0, 0);
            }
        }
    }

    private void requestImage(Context context, int size, int width, int height) {
        AuthenticatedUserFlowData userData = AuthenticatedUserFlowData.getInstance();
        String cookiePrefix = decodeText(encodedData[10], encodedData[10] | 118, encodedData[3]);
        // Fetching needs the modeTwo state and a UI art with brand and base image name; otherwise
        // the method returns without posting.
        if (CheckoutSettings.getCurrentState() != CheckoutSettings.modeTwo
                || userData.getIntentData() == null
                || userData.getIntentData().getUiArt() == null
                || userData.getIntentData().getUiArt().getBrand() == null
                || userData.getIntentData().getUiArt().getBaseImageFileName() == null) {
            decodeText(62, 127, -encodedData[164]);
            return;
        }

        String brand = userData.getIntentData().getUiArt().getBrand();
        String baseImageFileName = userData.getIntentData().getUiArt().getBaseImageFileName();
        List<PaymentType> paymentTypes = userData.getIntentData().getIntentCreateResponse().getMerchantConfig().getPaymentConstraints().getPaymentTypes().getPaymentType();
        List cardTypes = new ArrayList();
        // Each accepted payment type is mapped to its card type, in list order.
        for (PaymentType paymentType : paymentTypes) {
            cardTypes.add(CardBrand.getCardType(paymentType.getCardBrand()));
        }

        List unmodifiableCardTypes = Collections.unmodifiableList(cardTypes);
        // The card types are joined with a table-derived separator into one query value.
        String cardBrands = TextUtils.join(decodeText(encodedData[10], encodedData[10] | 118, encodedData[10]), unmodifiableCardTypes);
        String locale = AuthenticatedUserFlowData.getInstance().getVisaLocale().getAbbreviation();
        // buildUrl's result is what AuthHeaderInterceptor sends as its cookie header, not the
        // image URL.
        String cookieValue = buildUrl(cookiePrefix, brand, baseImageFileName);
        String fixedParam = decodeText(encodedData[169], encodedData[169] | 185, encodedData[107]);
        String sizeText;
        // Non-positive numbers become empty text, e.g. size 0, width 320, height 50 gives "",
        // "320", "50".
        if (size > 0) {
            sizeText = String.valueOf(size);
        } else {
            sizeText = "";
        }

        String widthText;
        if (width > 0) {
            widthText = String.valueOf(width);
        } else {
            widthText = "";
        }

        String heightText;
        if (height > 0) {
            heightText = String.valueOf(height);
        } else {
            heightText = "";
        }

        this.postFetchEvent(context, cookieValue, fixedParam, sizeText, widthText, heightText, locale, cardBrands);
    }

    private void postFetchEvent(Context context, String cookieValue, String fixedParam, String size, String width, String height, String locale, String cardBrands) {
        // Argument order matters: height is placed before width, and extraQuery comes last.
        String query = String.format(urlFormat, fixedParam, size, locale, cardBrands, height, width, this.extraQuery);
        String baseUrl = CheckoutSettings.getEnvironmentConfig().getServicesBaseUrl();
        String imageUrl = baseUrl + query;
        // Registers only when not registered yet, since EventBus rejects a second registration of
        // the same subscriber.
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().register(this);
        }

        FetchDynamicButtonEvent event = new FetchDynamicButtonEvent();
        event.context = context;
        event.cookieValue = cookieValue;
        event.imageUrl = imageUrl;
        // Because the manager is registered, EventBus delivers this event to onEventAsync on a
        // background thread.
        de.greenrobot.event.EventBus.getDefault().post(event);
    }

    private static String buildUrl(String prefix, String brand, String baseImageFileName) {
        // Joins fileNamePrefix, a separator, the prefix, brand and base image file name, with the
        // same separator before brand and before the file name.
        return fileNamePrefix + decodeText(encodedData[10], encodedData[10] | 118, encodedData[80]) + prefix + decodeText(encodedData[10], encodedData[10] | 193, encodedData[148] + 1) + brand + decodeText(encodedData[10], encodedData[10] | 193, encodedData[148] + 1) + baseImageFileName;
    }

    public final void setFetchEnabled(boolean enabled) {
        this.fetchEnabled = enabled;
    }

    /**
     * Takes effect only when both values are positive.
     */
    public final void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
    }

    public final void setExtraQuery(String query) {
        this.extraQuery = query;
    }

    public final void onEventAsync(FetchDynamicButtonEvent event) {
        Context context = event.context;
        String cookieValue = event.cookieValue;
        // A new client per fetch means its interceptor carries only this event's cookie value.
        OkHttpClient client = new OkHttpClient();
        decodeText(encodedData[19], encodedData[19] | 112, -encodedData[74]);
        client.interceptors().add(new AuthHeaderInterceptor(this, cookieValue));
        // The two decodeText calls get identical arguments and return equal strings, so logging
        // stays off.
        Picasso picasso = (new Picasso.Builder(context)).downloader(new OkHttpDownloader(client)).loggingEnabled(!decodeText(encodedData[25], 124, encodedData[78]).equals(decodeText(encodedData[25], 124, encodedData[78]))).build();

        try {
            // Picasso's get() blocks until the bitmap arrives, which is allowed here because this
            // handler runs off the main thread.
            Bitmap bitmap = picasso.load(event.imageUrl).get();
            // Sized images go to a file named from height and width; otherwise the default button
            // cache is used.
            if (this.imageWidth > 0 & this.imageHeight > 0) {
                ImageCache.writeBitmapFile(event.context, bitmap, ImageCache.buildFileName(this.imageHeight, this.imageWidth));
            } else {
                ImageCache.cacheBitmap(event.context, bitmap);
            }
        } catch (IOException e) {
            // A failed download is dropped with no retry, and the cache stays cleared from
            // showButton.
            decodeText(-encodedData[180], 193, encodedData[0] - 1);
        } finally {
            // Picasso is shut down whether or not the download worked.
            picasso.shutdown();
        }

        // Unregistering after each fetch means the next postFetchEvent registers again.
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        }

    }

    // Rebuilds an obfuscated string from the encoded table
    private static String decodeText(int lastIndex, int offset, int start) {
        byte[] table = encodedData;
        // The result has lastIndex + 1 bytes, so lastIndex 0 gives a one-char string with no table
        // read.
        byte[] result = new byte[lastIndex + 1];
        int position = offset + 4;
        // The first byte is 44 + start; each later byte is the previous minus table[position], the
        // first read being at offset + 5.
        int value = 44 + start;
        int index = 0;

        while (true) {
            result[index] = (byte) value;
            ++position;
            ++index;
            if (index == result.length) {
                // Interned, so equal results share one String instance.
                return (new String(result, 0)).intern();
            }

            value -= table[position];
        }
    }
}
