/*
 * Fetches card artwork for a remembered user in the background and saves it to the image cache.
 * loadCardImage checks its inputs and the checkout state, counts the pending request, registers
 * this singleton with the default EventBus if needed, and posts a FetchImageEvent. EventBus then
 * hands that event to onEventAsync on a background thread, which loads and stores the bitmap and
 * unregisters once no request is pending. The pendingEvents count and the registration are shared
 * state, changed only while holding the singleton's lock. initImageCache separately clears the
 * card-art and button caches.
 */
package com.pelvinex.checkout.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pelvinex.checkout.cache.ImageCache;
import com.pelvinex.checkout.event.FetchImageEvent;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.CardBrand;
import com.pelvinex.checkout.utils.CheckoutSettings;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public final class CardImageLoader extends SdkComponent {
    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares one
     * pending count and one bus registration.
     */
    private static CardImageLoader instance;
    private static final byte[] encodedBytes = {113, -70, -78, 4, -44, -6, 9, 8, -10, 71, -77, 84, -82, 13, -15, 2, 9, 4, -17, 17, 69, -67, 2, -17, 14, 68, -65, -17, -2, 84, -70, -9, -3, 82, -53, 3, 6, 44, -26, 26, -44, 1, -6, 15, -19, 4, 84, -73, -10, 83, -78, -7, 9, 0, 76, -83, 4, 79, -67, 2, -13, 0, -1, -5, 84, -83, 18, -21, 17, 69, -84, 12, 3, 69, -67, 2, -17, 14, 68, -33, -49, -2, 3, 6, 24, -27, 44, -30, -17, 14, 35, -49, -2, 84, -73, -10, 83, -78, -7, 9, 0, -39, -11, 7, 12, -15, 80, -82, 13, 2, -2, -4, -13, 17, 1, 68, -70, -9, -3, 82, -53, 3, 6, 44, -26, 26};
    private static int decodeKey = 52;
    /**
     * Number of posted FetchImageEvents that onEventAsync has not yet finished; raised before each
     * post and lowered after each handled event.
     */
    private int pendingEvents;


    public static CardImageLoader getInstance() {
        if (instance == null) {
            instance = new CardImageLoader();
        }

        return instance;
    }

    /**
     * Nothing is fetched if context is null or imageUrl is empty. Otherwise the user must be
     * remembered and the current state must be 0 or buttonMode.
     */
    public final void loadCardImage(final Context context, final String imageUrl, final String cardBrand) {
        if (context == null) {
            decodeString(encodedBytes[90], encodedBytes[84] - 1, decodeKey - 2).intern();
        } else if (TextUtils.isEmpty(imageUrl)) {
            decodeString(-encodedBytes[10], encodedBytes[53], encodedBytes[53]).intern();
        } else {
            if (AuthenticatedUserFlowData.getInstance().isRememberedUser()
                    && (CheckoutSettings.getCurrentState() == 0 || CheckoutSettings.getCurrentState() == CheckoutSettings.buttonMode)) {
                // Counting and registering under the same lock as the decrement means a handler
                // finishing on another thread cannot unregister between this increment and the
                // post.
                synchronized (CardImageLoader.this) {
                    pendingEvents++;
                    // Registration happens before the post below, so the loader is already
                    // subscribed when its own event is delivered.
                    if (!EventBus.getDefault().isRegistered(CardImageLoader.this)) {
                        EventBus.getDefault().register(CardImageLoader.this);
                    }
                }

                FetchImageEvent event = new FetchImageEvent();
                event.context = context;
                event.imageUrl = imageUrl;
                event.cardBrand = cardBrand;
                EventBus.getDefault().post(event);
            }

        }
    }

    /**
     * EventBus runs onEventAsync methods on a background thread, so the blocking get() here does
     * not hold up the poster. Only the VISA brand leads to a fetch; for any other brand the
     * handler goes straight to lowering the count.
     */
    public final void onEventAsync(final FetchImageEvent event) {
        try {
            if (event.cardBrand.equals(CardBrand.VISA.toString())) {
                Bitmap bitmap = ApiService.INSTANCE.getImageLoader(event.context).load(event.imageUrl).get();
                decodeString(96, encodedBytes[36], decodeKey - 1).intern();
                ImageCache.writeBitmapFile(event.context, bitmap, ImageCache.buildCardArtFileName());
            }
        } catch (IOException e) {
            decodeString(encodedBytes[62], encodedBytes[19], decodeKey - 2).intern();
        }

        // The loader unregisters once no posted event is pending, so a later loadCardImage call registers it again.
        synchronized (CardImageLoader.this) {
            pendingEvents--;
            if (pendingEvents <= 0 && EventBus.getDefault().isRegistered(CardImageLoader.this)) {
                // Resetting to zero keeps the count from staying negative, so the next
                // loadCardImage starts counting from one.
                pendingEvents = 0;
                EventBus.getDefault().unregister(CardImageLoader.this);
            }
        }

    }

    /**
     * Clears both cached card art and cached button images, so previously saved files are removed.
     */
    public static void initImageCache(Context context) {
        ImageCache.clearCardArt(context);
        ImageCache.clearButtonCache(context);
    }

    // Decodes a string from encodedBytes, starting after the given index.
    private static String decodeString(int index, int limit, int seed) {
        // The output has limit + 20 bytes. The first byte is 117 - seed, and each later byte is
        // the previous one minus the next encodedBytes entry, starting at encodedBytes[index + 5].
        // For example, limit 10 gives 30 bytes read from encodedBytes[index + 5] through
        // encodedBytes[index + 33]. new String(out, 0) maps each byte to a char with a zero high
        // byte.
        int pos = -1;
        byte[] data = encodedBytes;
        int size = limit + 20;
        int value = 117 - seed;
        index += 4;
        byte[] out = new byte[size];
        limit = size - 1;

        while (true) {
            ++pos;
            out[pos] = (byte) value;
            ++index;
            if (pos == limit) {
                return new String(out, 0);
            }

            value -= data[index];
        }
    }
}
