/*
 * Runs device profiling through the TrustDefenderMobile client and reports the end by posting a
 * ThmSuccessEvent on the default EventBus. On devices older than Gingerbread, startProfiling posts
 * that event at once. Otherwise it sets up the client with an end notifier, starts the profile
 * request, and schedules a ProfileDelayTask for 4 seconds later. If the delay task fires first, it
 * sets the static profilingComplete flag and the notifier later only saves the session ID. An OK
 * result that arrives first cancels the timer and posts the event itself.
 */
package com.pelvinex.checkout.session;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.threatmetrix.TrustDefenderMobile.Config;
import com.threatmetrix.TrustDefenderMobile.EndNotifier;
import com.threatmetrix.TrustDefenderMobile.ProfilingResult;
import com.threatmetrix.TrustDefenderMobile.THMStatusCode;
import com.threatmetrix.TrustDefenderMobile.TrustDefenderMobile;
import com.pelvinex.checkout.event.signup.ThmSuccessEvent;
import com.pelvinex.checkout.utils.CheckoutSettings;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.Timer;

/**
 * a singleton class responsible for managing device profiling for Visa Checkout
 */
public class DeviceProfiler extends SdkComponent {
    private static final byte[] encodedStrings = {40, -46, 70, -72, -28, -2, -11, -4, 3, -9, 3, 67, -56, -24, -14, 9,
            0, -23, 35, -28, -19, -2, 5, -19, 84, -84, -6, -1, 5, -7, -7, -1, -9, 3, -58, 8, -14, 9, 0, -23, 35, -28,
            -19, -2, 5, -19, 32, -25, -8, 4, -14, -10, -3, 28, -25, -8, 4, -17, -41, -2, -17, 7, -6, -11, 20, -24, -9,
            21, -25, -8, 4, -14, -10, -3, 28, -25, -8, 4, -17, -24, -14, 9, 0, -23, 3, 4, -19, -2, 5, -19, 84, -51, -39,
            7, 26, -31, 38, 22, 8, -9, 59, -76, 9, -14, 14, 47, -57, -16, -2, -42, -15, 23, -24, -14, 9, 0, -23, 35,
            -28, -19, -2, 5, -19, 36, -38, -1, 5, -7, -7, -1, -9, 3};
    private static int decodeSeed = 57;
    static final String TAG = DeviceProfiler.class.getSimpleName();
    private static DeviceProfiler instance;
    private Timer timer;
    private String sessionId = "";
    /**
     * Set 30 minutes (1800000 ms) back, the same limit isStale uses, so the age test in isStale is
     * met as soon as any time passes.
     */
    private Date lastProfiled = new Date((new Date()).getTime() - (60 * 30 * 1000));//set l/p to 30 mins ago
    /**
     * Static, so release() does not reset it; only markProfilingComplete sets it.
     */
    static boolean profilingComplete = false;
    /**
     * Package-visible so the end notifier and ProfileDelayTask can reach the client and the
     * handler.
     */
    TrustDefenderMobile client;
    Handler handler;

    /**
     * Cancels and purges the pending delay task so it cannot post a second completion; a null
     * timer is skipped.
     */
    static void cancelTimer(DeviceProfiler deviceProfiler) {
        decodeText(decodeSeed - 3, -encodedStrings[51], -encodedStrings[91]);
        if (deviceProfiler.timer != null) {
            deviceProfiler.timer.cancel();
            deviceProfiler.timer.purge();
        }
    }

    static boolean markProfilingComplete() {
        profilingComplete = true;
        return true;
    }

    /**
     * obtain the singleton instance of this class
     *
     * @return DeviceProfiler
     */
    public static DeviceProfiler getInstance() {
        // Created lazily; after release() the next call builds a fresh profiler with an empty
        // session ID.
        if (instance == null) {
            instance = new DeviceProfiler();
        }
        return instance;
    }

    /**
     * determine if the session ID is stale
     *
     * @return boolean
     */
    public final boolean isStale() {
        // Stale when no session ID is saved or lastProfiled is more than 1800000 ms old, e.g. 31
        // minutes gives 1860000 > 1800000.
        return sessionId == null || "".equals(sessionId) || (((new Date()).getTime()) - lastProfiled.getTime()) > 1800000L;
    }

    /**
     * get the session ID
     *
     * @return (string)
     */
    public final String getSessionId() {
        return sessionId;
    }


    @Override
    public final void release() {
        // State is cleared only when a client exists, so on devices where success was posted at
        // once the singleton stays.
        if (client != null) {
            client.cancel();
            client.tidyUp();
            client = null;
            instance = null;
            handler = null;
            timer = null;
        }
    }

    /**
     * entry point for starting profiling process
     *
     * @param ctx (Context) context required to launch threat metrix
     */
    public final void startProfiling(final Context ctx) {
        decodeText(decodeSeed - 3, 12, encodedStrings[16]);
        // Below Gingerbread profiling is skipped and success is reported straight away.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
            decodeText(decodeSeed & 231, -encodedStrings[20], 105);
            EventBus.getDefault().post(new ThmSuccessEvent());
        } else {
            decodeText(encodedStrings[46], encodedStrings[35], encodedStrings[35] | 22);
            CheckoutSettings.decodeValue();
            client = new TrustDefenderMobile(CheckoutSettings.decodeValue());
            // The notifier built here runs when the client finishes profiling.
            client.init(new Config().setTimeout(3).setRegisterForLocationServices(true).setContext(ctx)
                    .setFPServer(decodeText(encodedStrings[16], encodedStrings[16], -encodedStrings[6]))
                    .setEndNotifier(new EndNotifier() {
                        private static final byte[] encodedStrings = {90, -38, 69, -77, 33, 3, -7, 8, -13, -74, 69, -4,
                                13, -2, -13, 3, -9, -73, 50, -14, 3, -47, 49, 16, 12, -2, -12, 4, -3, -80, 71, -7, -56,
                                -16, -2, 65, 3, -5, -4, 6, -4, 3, -9, -73, 84, -19, 11, -1, -12, 4, -3, -80, 63, 11,
                                -12, -70, 74, 1, -10, -2, 0, 3, -9, -73, 71, 3, 16, 12, -2, -12, 4, -3, -80, 71, -7,
                                -70, 27, -31, 35, -80, 65, -4, 9, -2, -12, -3, 0, 6, -77, 75, -10, 13, -14, 5, -13, -70,
                                68, 7, 1, -84, 66, -1, 15, -15, -8, 0, -71, 78, 0, -5, -11, 1, 1, -5, 3, -9, -59};

                        @Override
                        public final void complete(ProfilingResult profilingResult) {
                            // Only a THM_OK result saves the session ID and cancels the delay
                            // timer.
                            if (profilingResult.getStatus() == THMStatusCode.THM_OK) {
                                //save the session and reuse it for the session
                                sessionId = profilingResult.getSessionID();
                                decodeText(-encodedStrings[77], encodedStrings[18], encodedStrings[12]).intern();
                                // If the delay task has already marked completion and posted its
                                // event, returning here keeps a second event from being sent.
                                if (profilingComplete) {
                                    // the delay task has already reported completion
                                    return;
                                }
                                decodeText(37, 23, encodedStrings[5]).intern();
                                decodeText(-encodedStrings[77], encodedStrings[18], encodedStrings[12]).intern();
                                byte cancelSeed = encodedStrings[60];
                                decodeText(cancelSeed, cancelSeed, cancelSeed).intern();
                                //Cancel the timer since profiling is complete
                                DeviceProfiler.cancelTimer(DeviceProfiler.this);
                            }
                            // Reached for non-OK results too; the timer is then left scheduled, so
                            // the delay task also fires.
                            client.doPackageScan(0);
                            EventBus.getDefault().post(new ThmSuccessEvent());
                        }

                        // Builds 63 - lengthSeed bytes: the first from valueSeed + 70, each next
                        // one adding the next table entry plus 2, reading from indexSeed * 2 + 4
                        // onward.
                        private static String decodeText(int indexSeed, int lengthSeed, int valueSeed) {
                            byte[] data = encodedStrings;
                            int length = 63 - lengthSeed;
                            byte[] out = new byte[length];
                            int value = valueSeed + 70;
                            int index = (indexSeed * 2) + 4;
                            int pos = 0;
                            while (true) {
                                int next = pos + 1;
                                out[pos] = (byte) value;
                                if (next == length) {
                                    return new String(out, 0);
                                }
                                byte step = data[index];
                                index++;
                                value = step + value + 2;
                                pos = next;
                            }
                        }
                    }));
            client.doProfileRequest();
            decodeText(decodeSeed - 3, (decodeSeed - 3) >>> 2, 75);
            // Kept across calls; a new Handler binds to the looper of the thread that first calls
            // startProfiling.
            if (handler == null) {
                handler = new Handler();
            }
            ProfileDelayTask task = new ProfileDelayTask(this);
            timer = new Timer();
            // 4000 ms fallback: if no OK result has cancelled the timer by then, ProfileDelayTask
            // reports completion.
            timer.schedule(task, 4000L);
        }
    }

    /**
     * Builds lengthSeed + 12 bytes starting at 116 - valueSeed; each next byte subtracts the next
     * table entry and 4, reading from 109 - indexSeed onward. The result is interned.
     */
    private static String decodeText(int valueSeed, int lengthSeed, int indexSeed) {
        int index = 109 - indexSeed;
        int value = 116 - valueSeed;
        byte[] data = encodedStrings;
        int pos = -1;
        int length = lengthSeed + 12;
        byte[] out = new byte[length];
        int last = length - 1;
        while (true) {
            pos++;
            out[pos] = (byte) value;
            if (pos == last) {
                return new String(out, 0).intern();
            }
            value = value - data[index] - 4;
            index++;
        }
    }
}
