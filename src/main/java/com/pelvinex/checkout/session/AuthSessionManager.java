/*
 * Keeps the signed-in state of a checkout session: a single shared instance holds the auth token
 * and drives a SessionTimeoutMonitor through the SessionListener operations. create() builds the
 * monitor from configured values, tears down any earlier instance, and wires the new one in as the
 * monitor's listener. setToken then starts the timers, and isSignedIn reports whether they are
 * running. refreshToken asks the API service for a new token and calls logout when the response
 * status is 403. logout stops the timers, dismisses any open dialog, clears the token and cached
 * user data, and posts an event asking for the sign-in screen, while a VTokenUpdatedEvent from the
 * default EventBus resumes the timers.
 */
package com.pelvinex.checkout.session;

import android.app.AlertDialog;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.event.VTokenUpdatedEvent;
import com.pelvinex.checkout.event.signinsignup.LaunchSignInScreenEvent;
import com.pelvinex.checkout.fragment.AnalyticsSubject;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.RememberedData;
import com.pelvinex.checkout.model.walletservices.external.common.ResponseStatus;
import com.pelvinex.checkout.utils.ConfigStrings;
import com.pelvinex.checkout.utils.DialogUtils;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * centralized session logout and timeout 'lifecycle' logic
 * <ul/>
 * <li> manages the session timeout object and its contained timers, status changes etc.</li>
 * <li> manages and otherwise hides the session timeout parts of v-token</li>
 * <li/>
 * other components should route their session related activities here. This manager acts as a sort
 * of proxy and hides the details of the SessionTimeoutMonitor
 */
public class AuthSessionManager extends SdkComponent {
    private static final String TAG = AuthSessionManager.class.getSimpleName();
    /**
     * Set only by create() and cleared by release(), so it is null before the first create() and
     * after any release().
     */
    private static AuthSessionManager instance;
    private static final byte[] encodedStrings = {57, 100, -33, -75, -13, -1, -28, 16, -33, -29, -15, -5, -21, -14,
            26, -66, -7, -8, -24, -2, -14, -2, -16, -27, -2, -29, -4, 3, -13, -42, -11, -9, -24, -64, -14, 26, -64, 2,
            -24, -21, 69, -41, 11, -69, -13, -42, -11, -9, -24, 10, -42, -3, -12, -34, 0, -14, 16, -64, 2, -24, -21};
    /**
     * Volatile so that a token written by setToken or cleared by logout is seen by threads calling
     * getToken; null means signed out.
     */
    private volatile String token;


    /**
     * Nulled by release() and, on a replaced instance, by create(); ensureTimers, setToken and
     * pauseTimers use it without a null check.
     */
    private SessionTimeoutMonitor timers;

    /**
     * get the auth session manager
     *
     * @return AuthSessionManager
     */
    public static AuthSessionManager getInstance() {
        // No lazy creation here: callers get null until create() has run, and again after
        // release().
        return instance;
    }

    private AuthSessionManager(SessionTimeoutMonitor timers) {
        this.timers = timers;
        // The check keeps the manager from being registered with the default bus a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * create an AuthSessionManager instance
     *
     * @return AuthSessionManager
     */
    public static AuthSessionManager create() {
        // Each configured value is multiplied by 1000 before it reaches the monitor, e.g. a
        // configured delay of 30 becomes 30000.
        SessionTimeoutMonitor stm = new SessionTimeoutMonitor(ConfigStrings.authRefreshCallDelay * 1000,
                ConfigStrings.authRefreshCallTimeout * 1000,
                ConfigStrings.authSessionExpireTimeout * 1000,
                ConfigStrings.authSessionExpireCountdown * 1000);

        // The old instance is unregistered and its timers stopped before it is dropped, so its
        // timers cannot keep running beside the new ones.
        if (instance != null) {
            if (instance != null) {
                EventBus.getDefault().unregister(instance);
                instance.timers.stop();
                instance.timers = null;
                instance = null;
            }
        }
        instance = new AuthSessionManager(stm);
        // The listener is attached after construction because the monitor has to exist before the
        // manager that receives it.
        stm.setListener(instance);
        return instance;
    }

    /**
     * refresh V-Token
     */
    public final void refreshToken() {
        byte seed = encodedStrings[7];
        decodeText(seed, seed | 0x24, encodedStrings[54]).intern();
        // Runs when the refresh call completes; a body whose status field is 403 ends the session
        // through logout(null).
        ResponseHeaderCallback cb = new ResponseHeaderCallback() {
            private static final byte[] encodedStrings = {112, 31, 96, -42, -17, 1, -10, 15, -12, 13, 74, -52, 4, -25,
                    6, 8, -7, 80, -81, 0, 20, 2, 0, -12, 2, 85, -80, 15, -12, 5, 3, 3, -3, 16, 71, -24, 28, -17, 1, -10,
                    15, -12, 13, 74, -52, 4, -25, 6, 8, -7, 80, -11, 15, -51, -28, 16, -11, 84, -81, 16, -12, 2, 12, -4,
                    3, 80, -85, 24, -16, 85, -67, -17, 10, 9, -7, 15, 3, 70, -77, 3, 80, -82, 14, 5, 71, -81, 16, -11,
                    -2, 19, -11, 84, -81, 12, 7, 1, -17, 1, -10, 15, -12, 13, 74, -52, 4, -25, 6, 8, -7, 80, -11, 15,
                    -71, 4, -5, 1, -1, 11, -3, 9, 73, -68, 7, -6, -1, -7, 5, 15, 71, -80, 15, -12, 5, 3, 3, -3, 16, 45,
                    28};

            @Override
            public final void success(Object o, Response response) {
                ResponseStatus status = (ResponseStatus) o;
                super.success(status, response);
                StringBuilder builder = new StringBuilder();
                byte headerSeed = encodedStrings[19];
                builder.append(decodeText(headerSeed, headerSeed | 0x5c, encodedStrings[9]).intern())
                        .append(response.getHeaders());
                if (status.getStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
                    byte forbiddenSeed = encodedStrings[19];
                    decodeText(forbiddenSeed, forbiddenSeed | 0x3b, encodedStrings[19]).intern();
                    // Passing null makes logout use the session-timed-out text as the sign-in
                    // message, when a context is available.
                    logout(null);
                    AnalyticsTracker.sendSelectionEvent(AnalyticsSubject.DEFAULT);
                }
            }

            @Override
            public final void failure(RetrofitError error) {
                // Only the base handling runs, so a failed refresh leaves the token and timers as
                // they are.
                super.failure(error);
                byte failureSeed = encodedStrings[19];
                decodeText(failureSeed, failureSeed, encodedStrings[15]).intern();
                error.getMessage();
            }

            // Builds 60 - 2 * lengthSeed bytes: the first comes from 82 - 2 * valueSeed, and each
            // next one is the previous minus the next table entry plus 2, reading from index 96 -
            // indexSeed onward.
            private static String decodeText(int valueSeed, int indexSeed, int lengthSeed) {
                byte[] data = encodedStrings;
                int length = 60 - lengthSeed * 2;
                byte[] out = new byte[length];
                int last = length - 1;
                int value = 82 - valueSeed * 2;
                int index = 96 - indexSeed;
                int pos = 0;
                while (true) {
                    out[pos] = (byte) value;
                    if (pos == last) {
                        return new String(out, 0);
                    }
                    byte step = data[index];
                    pos++;
                    index++;
                    value = value - step + 2;
                }
            }
        };
        // Sends the client id and the initializer's token, not this manager's token field.
        ApiService.INSTANCE.getService().getRefreshToken(CheckoutInitializer.getClientId(), CheckoutInitializer.getToken(), cb);
    }

    /**
     * force logout of Visa Checkout
     *
     * @param message message to display to user
     */
    public final void logout(String message) {
        byte seed = encodedStrings[5];
        decodeText(seed, seed & 0x37, -encodedStrings[11]).intern();
        // After release() timers is null, so the check lets logout still clear the user state.
        if (timers != null) {
            timers.stop();
        }
        AlertDialog dialog = DialogUtils.get();
        if (dialog != null) {
            // Any exception from dismiss is swallowed so that the rest of the logout still runs.
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
        AnalyticsTracker.clearTracker();
        AnalyticsEvent pageEvent = AnalyticsEvent.DEFAULT;
        LaunchSignInScreenEvent event = new LaunchSignInScreenEvent(null);

        // Cleared before the sign-in event is posted, so getToken returns null to anything that
        // reacts to it.
        token = null;

        // A caller's message wins; with null, the timed-out resource string is used, and with no
        // context the event carries no message.
        if (message != null) {
            event.setMessage(message);
        } else {
            if (getContext() != null) {
                event.setMessage(getContext().getResources().getString(R.string.com_pelvinex_checkout_error_session_timed_out));
            }
        }
        CheckoutInitializer.setUserId(null);

        AuthenticatedUserFlowData.clearData();
        if (VisaActivity.getInstance() != null) {
            VisaActivity.getInstance().clearCachedData();
        }
        // Posted last, once the timers, token, user id and cached data are cleared.
        EventBusHolder.INSTANCE.post(event);
    }

    /**
     * use this to resume session timeout operation
     *
     * @param event VTokenUpdatedEvent
     */
    public void onEvent(VTokenUpdatedEvent event) {
        decodeText(-encodedStrings[6], encodedStrings[54], encodedStrings[7]).intern();
        // Resumes rather than starts the timers; the check matters once release() has nulled them.
        if (timers != null) {
            timers.resume();
        }
    }

    /**
     * if timers were not set mid flow, correct now
     */
    public final void ensureTimers() {
        // Starts the timers only while a token is held, that is, after setToken and before logout.
        if (null != token) {
            timers.start();
        }
    }

    /**
     * sign the user in - stores the auth token and starts the session timers
     *
     * @param authToken auth provide token
     */
    public final void setToken(String authToken) {
        token = authToken;
        // A null authToken is still stored, and the timers still start.
        RememberedData.getInstance().storeUserHasBeenAuthenticated();
        timers.start();
    }

    /**
     * get a flag indicating if user is signed in and session timers are running
     *
     * @return (boolean) true if user logged in and timers running
     */
    public static boolean isSignedIn() {
        // Each link is checked because release() nulls both the instance and its timers.
        return (instance != null && instance.timers != null && instance.timers.isRunning());
    }

    /**
     * get the token
     *
     * @return (String) V-Token
     */
    public final String getToken() {
        return token;
    }

    @Override
    public final void release() {
        // Works on the static instance, not on this object, so release on any manager tears down
        // the current one.
        if (instance != null) {
            EventBus.getDefault().unregister(instance);
            instance.timers.stop();
            instance.timers = null;
            instance = null;
        }
    }

    /**
     * programatic API to pause session timers related activities.
     */
    public final void pauseTimers() {
        // Precondition: timers must be set, that is, called between create() and release().
        timers.pause();
    }

    /**
     * Builds lengthSeed + 13 bytes starting at valueSeed + 62; each next byte subtracts the next
     * table entry and 15 from the previous, reading from indexSeed + 5 onward.
     */
    private static String decodeText(int indexSeed, int valueSeed, int lengthSeed) {
        byte[] data = encodedStrings;
        int length = lengthSeed + 13;
        byte[] out = new byte[length];
        int last = length - 1;
        int index = indexSeed + 4;
        int value = valueSeed + 62;
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            if (pos == last) {
                return new String(out, 0);
            }
            pos++;
            index++;
            value = value - data[index] - 15;
        }
    }

    /**
     * session timer operations driven by this manager
     */
    public static interface SessionListener {
        /**
         * attach the manager to be notified
         * @param authSessionManager AuthSessionManager
         */
        void setListener(AuthSessionManager authSessionManager);

        /**
         * @return boolean true if the timers are running
         */
        boolean isRunning();

        /**
         * Called by setToken and ensureTimers.
         */
        void start();

        /**
         * Called by logout, by release, and by create when it replaces an instance.
         */
        void stop();

        /**
         * Reached only through pauseTimers.
         */
        void pause();

        /**
         * Reached when a VTokenUpdatedEvent arrives.
         */
        void resume();
    }
}
