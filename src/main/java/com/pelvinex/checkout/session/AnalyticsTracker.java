/*
 * Sends Google Analytics hits for checkout screens, actions, toggles, text, codes and feature
 * switches through one shared static Tracker. initialize() checks Google Play services and records
 * the result in analyticsEnabled. It creates the Tracker once, then starts two background tasks
 * when given a context. Every send method builds a hit with a builder from the analytics event
 * package and sends it only while analytics is enabled and a tracker exists, so calls made before
 * initialize() or after clearTracker() are dropped. track() and reset() share the newSession flag,
 * setTrackedKeys() supplies the dimensions track() attaches, and decodeString rebuilds the tracker
 * ID and fixed labels from the byte table.
 */
package com.pelvinex.checkout.session;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.analytics.event.ActionCategory;
import com.pelvinex.checkout.analytics.event.ActionEvent;
import com.pelvinex.checkout.analytics.event.ActionType;
import com.pelvinex.checkout.analytics.event.CardEvent;
import com.pelvinex.checkout.analytics.event.CardEventType;
import com.pelvinex.checkout.analytics.event.CodeEvent;
import com.pelvinex.checkout.analytics.event.EventFlag;
import com.pelvinex.checkout.analytics.event.FeatureEvent;
import com.pelvinex.checkout.analytics.event.FeatureType;
import com.pelvinex.checkout.analytics.event.GenericEvent;
import com.pelvinex.checkout.analytics.event.GenericEventType;
import com.pelvinex.checkout.analytics.event.ScreenActionEvent;
import com.pelvinex.checkout.analytics.event.ScreenEvent;
import com.pelvinex.checkout.analytics.event.SelectionEvent;
import com.pelvinex.checkout.analytics.event.SelectionState;
import com.pelvinex.checkout.analytics.event.TextEvent;
import com.pelvinex.checkout.analytics.event.TextEventType;
import com.pelvinex.checkout.analytics.event.ToggleEvent;
import com.pelvinex.checkout.analytics.event.ToggleState;
import com.pelvinex.checkout.analytics.event.ToggleType;
import com.pelvinex.checkout.analytics.event.UsernameFormat;
import com.pelvinex.checkout.analytics.event.UsernameState;
import com.pelvinex.checkout.analytics.event.ViewEvent;
import com.pelvinex.checkout.analytics.event.ViewEventType;
import com.pelvinex.checkout.fragment.AnalyticsSubject;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.utils.InputValidator;

import java.util.ArrayList;
import java.util.List;

public final class AnalyticsTracker {
    /**
     * Read by decodeString as a table of steps, and its entries are also passed as arguments to
     * decodeString elsewhere, so editing one value can change several derived strings at once.
     */
    private static final byte[] encodedData = {1, 76, 82, 47, -2, -5, 6, 6, 8, 10, -4, 4, 1, 10, -15, -15, 14, 0, 10,
            7, 1, 8, 7, 4, -6, 14};
    /**
     * Null until initialize() succeeds, and null again after clearTracker(); every send method
     * tests it before building a hit.
     */
    private static Tracker tracker = null;
    /**
     * Starts true, but each initialize() call overwrites it from the Play services check, so one
     * failed check disables all sending.
     */
    private static boolean analyticsEnabled = true;
    /**
     * Eager singleton; track() reaches trackedKeys through it even though the public methods are
     * static.
     */
    private static final AnalyticsTracker instance = new AnalyticsTracker();
    // Keys sent as custom dimensions with every flow-step hit, from 1 on.
    private List<String> trackedKeys = new ArrayList<>();
    // Set by reset(), so the next flow-step hit starts a new Analytics session.
    private static boolean newSession;
    /**
     * Masked in initialize() to give the seed for the tracker ID: 238 & 48 = 32.
     */
    private static int keyMask = 238;

    public static void initialize(Context context) {
        // Any result other than SUCCESS disables analytics; the error string is fetched but
        // nothing is sent.
        int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (availability != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorString(availability);
            analyticsEnabled = false;
        } else {
            analyticsEnabled = true;
        }

        if (analyticsEnabled) {
            // The Tracker is built only once and reused by later initialize() calls, until
            // clearTracker() drops it.
            if (tracker == null) {
                SdkInitializer.getInstance();
                // The application context comes from SdkInitializer, not from the context
                // argument, so a null argument still gets a tracker.
                Context appContext = SdkInitializer.getContext().getApplicationContext();
                // Called with seed 32, shortening encodedData[17] = 0 and start -encodedData[5] =
                // 5; the interned result is the tracker ID.
                tracker = GoogleAnalytics.getInstance(appContext).newTracker(decodeString(keyMask & 48, encodedData[17], -encodedData[5]).intern());
                // Google Analytics reads this timeout in seconds, so a session ends after one idle
                // minute.
                tracker.setSessionTimeout(60L);
                tracker.enableAdvertisingIdCollection(true);
            }

            // The two background tasks need the caller's context; with null only the tracker setup
            // above happens.
            if (context != null) {
                // Both tasks run through the New Relic instrumentation wrapper, the startup task
                // first, then the launch task.
                AsyncTask task = new AnalyticsStartupTask(context);
                Void[] startupParams = new Void[0];
                if (task instanceof AsyncTask) {
                    AsyncTaskInstrumentation.execute(task, startupParams);
                } else {
                    task.execute(startupParams);
                }

                task = new AnalyticsLaunchTask(context);
                Void[] launchParams = new Void[0];
                if (task instanceof AsyncTask) {
                    AsyncTaskInstrumentation.execute(task, launchParams);
                } else {
                    task.execute(launchParams);
                }

            }
        }
    }

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * Stores the caller's list itself, so later changes to that list appear in subsequent track()
     * hits.
     */
    public void setTrackedKeys(List<String> keys) {
        trackedKeys = keys;
    }

    /**
     * Sends a flow-step hit carrying the tracked keys as custom dimensions; the first one after
     * reset() opens a new session.
     */
    public static void track() {
        if (analyticsEnabled && tracker != null) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("flow").setAction("step");
            // Key i goes to custom dimension i + 1, e.g. keys [a, b, c] become &cd1=a, &cd2=b,
            // &cd3=c.
            for (int i = 0; i < instance.trackedKeys.size(); i++) {
                builder.set("&cd" + (i + 1), instance.trackedKeys.get(i));
            }
            // Cleared right after use, so only the first hit after reset() carries &sc=start;
            // before any reset() the flag is false.
            if (newSession) {
                builder.set("&sc", "start");
                newSession = false;
            }
            tracker.send(builder.build());
        }
    }

    /**
     * Sends nothing itself; the new session begins with the next track() hit.
     */
    public static void reset() {
        newSession = true;
    }

    public static void sendFragmentEvent(AnalyticsSubject subject) {
        if (analyticsEnabled && tracker != null) {
            // NONE sends nothing; subject must not be null, since equals is called on it.
            if (!subject.equals(AnalyticsSubject.NONE)) {
                String username = AuthenticatedUserFlowData.getInstance().getVmeUser().getUsername();
                UsernameFormat format;
                // The username counts as MATCHING only when it passes the email check; empty or
                // other text gives OTHER.
                if (InputValidator.isValidEmail(username)) {
                    format = UsernameFormat.MATCHING;
                } else {
                    format = UsernameFormat.OTHER;
                }

                // The hit carries the client ID as session ID, the merchant API key, a fixed
                // label, the username format, its presence both as a state and a boolean, and the
                // visa locale.
                HitBuilders.EventBuilder builder = new ScreenEvent(subject).setSessionId(CheckoutInitializer.getClientId())
                        .setApiKey(VisaLibrary.getInstance().getMerchantApiKey())
                        .setLabel(decodeString(67, -encodedData[5], encodedData[11]).intern())
                        .setUsernameFormat(format)
                        .setUsernameState(!TextUtils.isEmpty(username) ? UsernameState.PRESENT : UsernameState.ABSENT)
                        .setHasUsername(!TextUtils.isEmpty(username))
                        .setLocale(AuthenticatedUserFlowData.getInstance().getVisaLocale().getAbbreviation());
                tracker.send(builder.build());
            }

        }
    }

    public static void sendGenericEvent(GenericEventType type) {
        if (analyticsEnabled && tracker != null) {
            HitBuilders.EventBuilder builder = new GenericEvent(type);
            tracker.send(builder.build());
        }
    }

    /**
     * Only MAIN maps to the MAIN category; every other type is sent under OTHER.
     */
    public static void sendActionEvent(ActionType type) {
        if (analyticsEnabled && tracker != null) {
            ActionCategory category;
            if (type.equals(ActionType.MAIN)) {
                category = ActionCategory.MAIN;
            } else {
                category = ActionCategory.OTHER;
            }

            HitBuilders.EventBuilder builder = new ActionEvent(type).setCategory(category);
            tracker.send(builder.build());
        }
    }

    public static void sendActionEventForFragment(ActionType type, AnalyticsSubject subject) {
        if (analyticsEnabled && tracker != null) {
            ActionCategory category;
            // Same category rule as sendActionEvent, with the screen subject added.
            if (type.equals(ActionType.MAIN)) {
                category = ActionCategory.MAIN;
            } else {
                category = ActionCategory.OTHER;
            }

            ScreenActionEvent event = new ScreenActionEvent(type, subject).setCategory(category);
            // Only EXTENDED actions carry the flag.
            if (type.equals(ActionType.EXTENDED)) {
                event.setFlag(EventFlag.SET);
            }

            tracker.send(event.build());
        }
    }

    public static void sendCardEvent(CardEventType type, AnalyticsSubject subject) {
        if (analyticsEnabled && tracker != null) {
            HitBuilders.EventBuilder builder = new CardEvent(type, subject);
            tracker.send(builder.build());
        }
    }

    public static void sendToggleEvent(ToggleType type, AnalyticsSubject subject, boolean enabled, boolean previous) {
        if (analyticsEnabled && tracker != null) {
            ToggleState state;
            if (enabled) {
                state = ToggleState.ON;
            } else {
                state = ToggleState.OFF;
            }

            // Matching is true when the state did not change, e.g. enabled = true, previous =
            // false gives state ON with matching false.
            HitBuilders.EventBuilder builder = new ToggleEvent(type, subject).setState(state).setMatching(enabled == previous);
            tracker.send(builder.build());
        }
    }

    public static void sendTextEvent(TextEventType type, AnalyticsSubject subject, String text) {
        if (analyticsEnabled && tracker != null) {
            // The text is attached as given, with no trimming or length check here.
            HitBuilders.EventBuilder builder = new TextEvent(type, subject).setText(text);
            tracker.send(builder.build());
        }
    }

    public static void sendViewEvent(ViewEventType type, AnalyticsSubject subject) {
        if (analyticsEnabled && tracker != null) {
            HitBuilders.EventBuilder builder = new ViewEvent(type, subject);
            tracker.send(builder.build());
        }
    }

    public static void sendSelectionEvent(AnalyticsSubject subject) {
        if (analyticsEnabled && tracker != null) {
            // A null subject is allowed here: it gives state NONE and a fixed label; otherwise the
            // subject's name is the label.
            HitBuilders.EventBuilder builder = new SelectionEvent((byte) 0)
                    .setState(subject != null ? SelectionState.SELECTED : SelectionState.NONE)
                    .setLabel(subject != null ? subject.getName() : decodeString(encodedData[17], -encodedData[4], encodedData[17]).intern());
            tracker.send(builder.build());
        }
    }

    public static void sendCodeEvent(int code, String message, AnalyticsSubject subject) {
        if (analyticsEnabled && tracker != null) {
            // The numeric code is sent as its decimal string, e.g. 404 becomes "404".
            HitBuilders.EventBuilder builder = new CodeEvent(String.valueOf(code), message, subject);
            tracker.send(builder.build());
        }
    }

    public static void sendEnabledEvent(FeatureType type) {
        if (analyticsEnabled && tracker != null) {
            FeatureEvent event = new FeatureEvent(type, true);
            // Only MAIN features carry the flag; sendDisabledEvent applies the same rule and
            // differs only in the false value.
            if (type.equals(FeatureType.MAIN)) {
                event.setFlag(EventFlag.SET);
            }

            tracker.send(event.build());
        }
    }

    public static void sendDisabledEvent(FeatureType type) {
        if (analyticsEnabled && tracker != null) {
            FeatureEvent event = new FeatureEvent(type, false);
            if (type.equals(FeatureType.MAIN)) {
                event.setFlag(EventFlag.SET);
            }

            tracker.send(event.build());
        }
    }

    /**
     * Leaves analyticsEnabled untouched; sending resumes only after initialize() builds a new
     * tracker.
     */
    public static void clearTracker() {
        tracker = null;
    }

    // Rebuilds an obfuscated string from the encoded table
    private static String decodeString(int seed, int shortening, int start) {
        byte[] table = encodedData;
        // Output length is 13 - 2 * shortening, e.g. shortening 2 gives 9 bytes; shortening above
        // 6 makes a negative size and throws.
        byte[] result = new byte[13 - shortening * 2];
        // The first byte is 117 - seed; each later byte is the one before plus table[position] -
        // 5.
        int value = 117 - seed;
        // Table reading begins at start * 2 + 4, so the table must reach that index plus length -
        // 2.
        int position = start * 2 + 4;
        int index = 0;

        while (true) {
            result[index] = (byte) value;
            if (index == result.length - 1) {
                // The hibyte constructor maps each byte to a char with high byte 0, so only chars
                // 0–255 can appear.
                return new String(result, 0);
            }

            value = value + table[position] - 5;
            ++position;
            ++index;
        }
    }
}
