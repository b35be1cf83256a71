/*
 * Coordinates SDK teardown through the default EventBus. getInstance() creates and registers a new
 * instance whenever none is registered. An SdkCloseEvent marks a close in progress, and either
 * cancel-intent result clears that mark and calls release(). While the mark is set, release() only
 * computes a string. Otherwise it flushes the event logger, clears the analytics tracker, bus
 * holder, EventBus state, user data, API service and initializer, shuts the library down, releases
 * the base component and drops the singleton.
 */
package com.pelvinex.checkout.session;

import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.event.SdkCloseEvent;
import com.pelvinex.checkout.event.reviewandcontinue.CancelIntentFailureEvent;
import com.pelvinex.checkout.event.reviewandcontinue.CancelIntentSuccessEvent;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.logging.EventLogger;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;

import de.greenrobot.event.EventBus;

public final class SessionCloseManager extends SdkComponent {
    private static final byte[] encodedData = {15, -2, 10, 16, -32, -4, 85, -82, 12, -12, 2, 1, 12, -4, 8, 72, -67,
            -10, -7, 10, 67, 13, -86, 23, -7, -10, 12, -4, 8, 72, -69, -8, -2, 83, -66, 3, -12, 12, -1, -6, 77, -72,
            -4, -5, 16, -8, -5, 85, -66, 3, -10, 1, 77, -83, 6, 80, -69, -2, -4, 6, -9, 12, 59, 1, 1, -48, 2, 42, -48,
            18, -8, -5, 59, 27, -34, -29, -12, 12, -1, -6, 36, -36, -5, 16, -8, -5, 47, -26, -7, -2, -8, 4, 14, 33,
            -48, 18, -8, -5, -48, 2, 42, -48, 18, -8, -5, 59, 27, -50, -16, -6, 41, -40, -2, -3, 15, 33, -48, 18, -8,
            -5, -43, 3, 1, 9, -8, 12, -5, -4, 8, 72, -50, 16, -6, 44, -82, 12, -12, 2, 17, -10, -7, 10, 65, 1, 1, -48,
            2, 42, -48, 18, -8, -5, 59, 27, -34, -29, -12, 12, -1, -6, 36, -36, -5, 16, -8, -5, 34, -33, 19, 1, -1,
            -13, 1, 47, -48, 18, -8, -5};
    private static SessionCloseManager instance;
    /**
     * Set and cleared by event handlers and read in release(); volatile so all threads see the
     * latest value.
     */
    private volatile boolean closing = false;

    /**
     * Synchronized so two callers cannot both create and register an instance; an unregistered
     * one, as after release(), is replaced.
     */
    public static synchronized SessionCloseManager getInstance() {
        if (instance == null || !EventBus.getDefault().isRegistered(instance)) {
            instance = new SessionCloseManager();
            EventBus.getDefault().register(instance);
        }

        return instance;
    }

    public final void onEvent(SdkCloseEvent event) {
        // encodedData[11] is 1, so both trailing arguments are 0 and the string is 23 bytes.
        decodeText(93, encodedData[11] - 1, encodedData[11] - 1);
        // A release() call made while this is true does no teardown.
        this.closing = true;
    }

    public final void onEvent(CancelIntentFailureEvent event) {
        decodeText(encodedData[62] + 1, encodedData[11] - 1, (encodedData[11] - 1) | 11);
        // Failure and success of the cancel both end in a full release.
        this.closing = false;
        this.release();
    }

    public final void onEvent(CancelIntentSuccessEvent event) {
        decodeText(140, encodedData[11] - 1, (encodedData[11] - 1) | 11);
        this.closing = false;
        this.release();
    }

    @Override
    public final void release() {
        // Skips teardown while a close is pending; the cancel-intent handlers call release() again
        // once it ends.
        if (this.closing) {
            decodeText(encodedData[38], encodedData[3], 39);
        } else {
            decodeText(115, -encodedData[43], encodedData[35]);
            try {
                EventLogger.getInstance();
                AnalyticsEvent closeEvent = AnalyticsEvent.CLOSE;
                EventLogger.getInstance();
                EventLogger.flush();
                EventLogger.getInstance();
            } catch (Exception e) {
                // Logging failures must not stop the shutdown
            }

            // From here analytics sends nothing until AnalyticsTracker.initialize() runs again.
            AnalyticsTracker.clearTracker();
            EventBusHolder.INSTANCE.clear();
            // Must run before instance is set to null, since unregister needs the registered
            // object.
            if (EventBus.getDefault().isRegistered(instance)) {
                EventBus.getDefault().unregister(instance);
            }

            // Sticky events and EventBus's cached subscriber data are both dropped, so a new
            // session starts with neither.
            EventBus.getDefault().removeAllStickyEvents();
            EventBus.clearCaches();
            AuthenticatedUserFlowData.clearData();
            ApiService.INSTANCE.reset();
            CheckoutInitializer.reset();
            CheckoutInitializer.clear();
            VisaLibrary.shutdown();
            clearContext();
            super.release();
            // The next getInstance() builds and registers a new instance.
            instance = null;
        }
    }

    // Rebuilds an obfuscated string from the encoded table
    private static String decodeText(int start, int seed, int lengthOffset) {
        byte[] table = encodedData;
        // Length is lengthOffset + 23, e.g. 0 gives 23 bytes and 11 gives 34.
        byte[] result = new byte[lengthOffset + 23];
        // The first byte is seed + 62; each later byte is the previous minus table[position] plus
        // 1, with the first read at start + 5.
        int value = seed + 62;
        int position = start + 4;
        int index = 0;

        while (true) {
            int next = index + 1;
            result[index] = (byte) value;
            ++position;
            if (next == result.length) {
                return (new String(result, 0)).intern();
            }

            value = value - table[position] + 1;
            ++index;
        }
    }
}
