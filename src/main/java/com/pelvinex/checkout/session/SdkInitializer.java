/*
 * Coordinates SDK start-up through the default EventBus, using sticky events as the shared state:
 * a start event marks a request in flight, and a complete or failed event records the outcome.
 * initialize checks its arguments, clears any old outcome, posts the start event, stores the
 * environment config and client id, and sends the merchant configuration request whose callback
 * later calls postInitFailed or postInitCompleteIfReady. Those two each clear the start event and
 * the opposite outcome, and completion also needs the static initAttempts counter to reach 2. The
 * class also turns the stored launch mode into screen events on the main bus and loads the
 * merchant banner on a background thread.
 */
package com.pelvinex.checkout.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.VisaMcomLibrary;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.event.FetchHeaderLogoEvent;
import com.pelvinex.checkout.event.SdkInitCompleteEvent;
import com.pelvinex.checkout.event.SdkInitFailedEvent;
import com.pelvinex.checkout.event.SdkInitStartEvent;
import com.pelvinex.checkout.event.SignInModalEvent;
import com.pelvinex.checkout.event.login.AcceptTermsEvent;
import com.pelvinex.checkout.event.login.ChallengeEvent;
import com.pelvinex.checkout.event.login.ForgotPasswordEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPaymentInstrumentEvent;
import com.pelvinex.checkout.event.reviewandcontinue.SetIntentSuccessSignInEvent;
import com.pelvinex.checkout.event.signinsignup.LaunchSignInScreenEvent;
import com.pelvinex.checkout.event.signinsignup.LaunchSignUpScreenEvent;
import com.pelvinex.checkout.event.signup.ThmSuccessEvent;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.utils.CheckoutSettings;
import com.pelvinex.checkout.utils.ConfigStrings;
import com.pelvinex.checkout.utils.VisaEnvironmentConfig;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

@SuppressWarnings("static-access")
public class SdkInitializer extends SdkComponent {

    /**
     * Replaced whenever it is not registered with the default bus, so the returned object always
     * receives this class's onEvent handlers.
     */
    private static SdkInitializer instance;

    // Encoded string table read by decode()
    private static final byte[] ENCODED_STRINGS = {12, -98, -45, 80, -11, -9, -12, 10, -6, 6, 70, -71, -10, -4, 81, -80, -6, 11, 2,
            -14, 81, -68, 1, -12, -1, -8, 82, -85, 4, 78, -84, -3, 17, -1, -3, -1, 0, 55, 11, -84, -2, 18, -20, -2, 1,
            82, -27, 25, -19, -16, -1, 10, -6, 6, 70, -81, 14, -19, -1, 13, 0, 67, -74, -6, 77, -68, -13, 0, 7, -4, 1,
            70, -30, 28, -14, 9, -15, 2, 5, 4, 4, -11, 4, -25, -14, 14, -6, 6, -14, -7, 83, -34, -16, 6, 40, -76, 5,
            -21, 88, -74, -11, 82, -79, -8, 8, -1, 63, 11, -71, 0, -16, 16, -6, -2, -6, 6, 70, -71, -13, 2, 1, 76, -81,
            -3, 2, -2, 10, -14, -3, 10, 3, -15, 82, -71, -10, -4, 81, -79, -2, 0, 64, -68, -3, 2, 10, 53, -1, -1, 14,
            -8, 42, -84, -2, 18, -18, -3, 83, -70, -18, 16, -10, -7, 83, -71, -10, -7, 6, 9, 55, 11, -79, -2, -6, 83,
            -74, -6, 4, -12, 10, -6, 6, 70, -66, -7, 5, -9, -6, -3, 2, 10, -18, 17, -18, 10, -7, 0, -21, -14, 9, 2, -20,
            4, -4, -8, 88, -81, 14, -18, 16, -13, -7, 82, -78, 3, -11, -1, 9, -6, 6, 70, -71, -10, -4, 81, -74, -6, 4,
            -12, 10, 7, -12, 2, -18, 20, 17, -18, -8, -74, -11, 82, -79, -2, -6, 83, -84, -3, 4, -1, 0, -4, -3, 14, 0,
            67, -67, -24, 88, -55, -20, -11, 17, 64, -36, -38, 2, 1, -9, -5, -7, 0, 69, 13, -46, -29, -6, 77, -84, -3,
            4, -1, 0, -4, -3, 14, 0, 67, -34, -46, 9, -15, 2, 5, 4, 67, -52, 14, -8, 42, -87, 16, -14, -2, 9, -7, 0, 77,
            -74, -11, 82, -38, 4, -12, 83, -66, -12, -7, 12, 3, -4, -22, 88, -84, -2, 18, -18, -3, 14, 0, 14, -8, 42,
            -71, 4, -9, -4, 75, -70, -18, 16, -10, -7, 83, -83, 12, 3, -3, -6, 2, 0, 53, -1, -45, -7, 8, 7, -11, 70,
            -78, 83, -83, 12, -16, 1, 8, 3, -18, 16, 68, -73, 2, 3, -4, -2, -14, 81, -74, -5, 11, -7, 1, 68, -71, -13,
            2, 1, 76, -54, 2, 5, 43, -27, 25, -3, -14, 9, -15, 2, 5, 4, 53, -67, 1, 6, -46, -1, 2, -4, 81, -68, -10, -4,
            -5, 9, -6, 6, 70, -81, -3, 12, -18, 12, -7, -7, 1, 82, -77, -4, 11, 1, -12, -14, 4, 10, 5, -17, 82, -84, 13,
            -15, -1, 9, -7, 0, -34, -18, 12, 5, -3, 61, -77, 82, -34, -46, 9, -15, 2, 5, 4, 67, -52, 14, -8, 42, -87,
            16, -14, -2, 9, -7, 0, 77, 14, -8, 42, -42, -38, 4, -12, 83, -84, -3, 17, -1, -3, -15, -1, 82, -2, -31, -14,
            77, -79, -2, -6, 83, -74, -6, 4, -12, 10, 7, -12, 2, -18, 20, 68, -52, 14, -8, 42, -88, 13, -12, 11, 71,
            -55, -20, -11, 17, 27, -42, -9, 12, -10, 2, 0, 0, 7, -10, -7, 48, -45, 0, 7, -4, 1, 70, -80, -4, 81, -36,
            -45, 0, -7, 14, -20, 3, 83, -66, -19, 82, -47, -40, 8, -1, -34, -6, 83, -70, -10, -2, -7, 13, -2, 71, -74,
            -6, 7, -10, 78, -85, 4, 78, -84, -2, 18, -18, -3, 83, -52, 14, -8, 42, -74, -6, 4, -12, -50, 0, 40, -50, 16,
            -10, -7, 83, -27, 25, -53, -21, -6, 25, -35, 17, -1, -3, -15, -1, 45, -50, 16, -10, -7, -70, -20, 20, -3,
            -12, -5, 10, -7, 0, 77, -27, 25, -34, 18, -18, -3, 10, -6, 6, 70, -84, 14, -8, 74, -74, -6, 4, -12, 69, -1,
            -1, 14, -8, 42, -68, -13, 1, -4, 3, 6, -16, 14, 68, -70, -18, 16, -10, -7, 83, -71, -10, -7, 6, 9, 55, 11,
            -79, -2, -6, 83, -74, -6, 4, -12, 10, -6, 6, 70, -66, -7, 5, -9, -6, -40, -12, 6, 11, -16, 79, -83, 12, 1,
            -3, -5, -14, 16, 0, 67, -71, -10, -4, 81, -54, 2, 5, 43, -27, 25, -34, -2, 4, -21, 8, -9, 10, -6, 6, 70,
            -85, 4, 78, -68, -13, 0, 7, -4, 1, 70, -30, 28};
    /**
     * OR'ed into several decode arguments below, so it takes part in selecting table slices.
     */
    private static int stringKey = 96;
    /**
     * Computed during class initialization from the table above; it must stay declared after
     * ENCODED_STRINGS, or decode would read a null table.
     */
    public static String bannerUrlSuffix = decode(SdkInitializer.ENCODED_STRINGS[18], SdkInitializer.ENCODED_STRINGS[448], 387);

    /**
     * The event is handled by onEventAsync on an EventBus background thread, and only while a
     * registered instance exists, which getInstance guarantees.
     */
    static void fetchHeaderLogo(Context context, String imageUrl) {
        FetchHeaderLogoEvent event = new FetchHeaderLogoEvent();
        event.context = context;
        event.imageUrl = imageUrl;
        EventBus.getDefault().post(event);
    }

    /**
     * Not synchronized, so two threads calling at once can each create and register a new
     * instance.
     */
    public static SdkInitializer getInstance() {
        if (instance == null || !EventBus.getDefault().isRegistered(instance)) {
            instance = new SdkInitializer();
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    /**
     * Resets only the attempt counter; sticky events and the bus registration stay as they are.
     */
    @Override
    public final void release() {
        initAttempts = 0;
    }

    /**
     * A device below the minimum level set in resources records a failure that neither locks the
     * button nor asks for a retry.
     */
    public static boolean isSdkVersionSupported(final Context context) {
        if (android.os.Build.VERSION.SDK_INT < context.getResources().getInteger(
                R.integer.com_pelvinex_checkout_min_android_sdk_version_supported)) {
            decode(-ENCODED_STRINGS[273], ENCODED_STRINGS[607] - 1, 438);
            int start = ENCODED_STRINGS[140] + 1;
            byte lengthKey = ENCODED_STRINGS[36];
            decode(start, lengthKey, lengthKey | 0xe8);
            postInitFailed(false, false);
            return false;
        } else {
            return true;
        }
    }

    static final String logTag = SdkInitializer.class.getSimpleName();
    /**
     * Volatile so the network callback and other threads see the latest count; postInitFailed and
     * release reset it to 0, and completion is only posted at 2 or more.
     */
    public static volatile int initAttempts = 0;

    /**
     * A null launch mode throws NullPointerException at the switch; unlisted modes post nothing.
     */
    public static void dispatchLaunchMode() {
        AuthenticatedUserFlowData.SdkLaunchMode sdkServiceCondition = AuthenticatedUserFlowData.getInstance().getSdkLaunchMode();
        switch (sdkServiceCondition) {
            case FORGOT:
                final String username = AuthenticatedUserFlowData.getInstance().getRememberedData().getRememberedUsername();
                EventBusHolder.mainEventBus.post(new ForgotPasswordEvent(username, false));
                break;
            case SIGNIN:
                final boolean isAllowEnroll = AuthenticatedUserFlowData.getInstance().getPaymentInfo().getVisaMerchantInfo().isAllowEnrollment();
                final boolean isRememberedUser = (AuthenticatedUserFlowData.getInstance().getRememberedData() != null)
                        && AuthenticatedUserFlowData.getInstance().getRememberedData().hasUserEverBeenAuthenticatedAsPartOfThisMerchantApp();

                // The sign-up screen appears only when the merchant allows enrollment and the user
                // has never authenticated in this app; a missing remembered record counts as not
                // remembered.
                if (isAllowEnroll && !isRememberedUser) {
                    EventBusHolder.mainEventBus.post(new LaunchSignUpScreenEvent());
                } else {
                    EventBusHolder.mainEventBus.post(new LaunchSignInScreenEvent(null));
                }
                break;
            case ADDPI:
                EventBusHolder.mainEventBus.post(new AddPaymentInstrumentEvent());
                break;
            case RNC:
                EventBusHolder.mainEventBus.post(new SetIntentSuccessSignInEvent());
                break;
            case CHALLENGE:
                EventBusHolder.mainEventBus.post(new ChallengeEvent(null));
                break;
            case TERMS:
                AcceptTermsEvent acceptTermsEvent;
                // ARM login shows the TC entry, any other login the TNC entry
                if (AuthenticatedUserFlowData.getInstance().getAuthType() == AuthenticatedUserFlowData.AuthType.ARM_LOGIN) {
                    acceptTermsEvent = new AcceptTermsEvent(ChallengeDataStore.getInstance().getData().getTcEntryInfo());
                } else {
                    acceptTermsEvent = new AcceptTermsEvent(ChallengeDataStore.getInstance().getData().getTncEntryInfo());
                }
                EventBusHolder.mainEventBus.post(acceptTermsEvent);
                break;
            case SIGNINMODEL:
                EventBusHolder.mainEventBus.post(new SignInModalEvent(2));
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the posting thread and produces no state change.
     */
    public void onEvent(ThmSuccessEvent event) {
        decode(-ENCODED_STRINGS[601], -ENCODED_STRINGS[551], 582);
    }

    /**
     * Also returns false while a start event is sticky, so callers read false as "cannot start
     * now", not only "no key".
     */
    public static boolean hasMerchantApiKey() {
        if (EventBus.getDefault().getStickyEvent(SdkInitStartEvent.class) != null) {
            decode(ENCODED_STRINGS[56], 33, 143);
            return false;
        } else if (CheckoutSettings.getEnvironmentConfig() == null
                || TextUtils.isEmpty(CheckoutSettings.getEnvironmentConfig().getMerchantApiKey())) {
            decode(-ENCODED_STRINGS[48], ENCODED_STRINGS[94], 550);
            return false;
        } else {
            return true;
        }

    }

    /**
     * True means no completion is recorded, no start is in flight, and a merchant key is
     * configured; a completed init returns false even though the key exists.
     */
    public static boolean isInitReady() {
        if (EventBus.getDefault().getStickyEvent(SdkInitCompleteEvent.class) != null) {
            byte start = ENCODED_STRINGS[56];
            int lengthKey = -ENCODED_STRINGS[72];
            decode(start, lengthKey, lengthKey | 0x260);
            return false;
        } else {
            return hasMerchantApiKey();
        }
    }

    /**
     * Synchronized on the instance, so two calls cannot both pass the sticky start check; a call
     * while a start is already sticky does nothing.
     */
    public final synchronized void initialize(Context context, VisaEnvironmentConfig config) {
        if (config == null || context == null) {
            byte start = ENCODED_STRINGS[233];
            int lengthKey = -ENCODED_STRINGS[488];
            decode(start, lengthKey, lengthKey | 0xa0);
            throw new IllegalArgumentException(decode(-ENCODED_STRINGS[72], ENCODED_STRINGS[78], stringKey | 0x183));
        }
        if (EventBus.getDefault().getStickyEvent(SdkInitStartEvent.class) == null) {
            // Old outcomes are removed first so subscribers that receive the new sticky start
            // never also see a stale complete or failed event.
            EventBus.getDefault().removeStickyEvent(SdkInitCompleteEvent.class);
            EventBus.getDefault().removeStickyEvent(SdkInitFailedEvent.class);
            decode(ENCODED_STRINGS[56], ENCODED_STRINGS[145], stringKey | 0x20b);
            SdkInitStartEvent event = new SdkInitStartEvent();
            event.context = context;
            // Posted before the request is sent, so hasMerchantApiKey and later initialize calls
            // already see the run as in flight.
            EventBus.getDefault().postSticky(event);
            registerServices();
            setContext(context);
            ApiService.INSTANCE.getService();
            VisaEnvironmentConfig defaultConfig = VisaEnvironmentConfig.SANDBOX;
            String servicesBaseUrl = config.getServicesBaseUrl();
            // Sandbox is the default, and production is chosen when the base URL matches a decoded
            // value ignoring case or equals production's URL; this default is used only when the
            // caller's base URL is empty.
            if (decode(ENCODED_STRINGS[32], ENCODED_STRINGS[106], 182).equalsIgnoreCase(servicesBaseUrl)
                    || VisaEnvironmentConfig.PRODUCTION.getServicesBaseUrl().equals(config.getServicesBaseUrl())) {
                defaultConfig = VisaEnvironmentConfig.PRODUCTION;
            }
            if (!TextUtils.isEmpty(servicesBaseUrl)) {
                decode(ENCODED_STRINGS[56], -ENCODED_STRINGS[272], ENCODED_STRINGS[389]);
                CheckoutSettings.setEnvironmentConfig(config);
            } else {
                decode(-ENCODED_STRINGS[273], -ENCODED_STRINGS[587], 705);
                CheckoutSettings.setEnvironmentConfig(defaultConfig);
            }
            String merchantApiKey = config.getMerchantApiKey();
            // An empty key falls back to the stored environment's key; otherwise the key is
            // written into the stored config, which is the caller's object when its base URL was
            // set.
            if (TextUtils.isEmpty(merchantApiKey)) {
                decode(ENCODED_STRINGS[233], ENCODED_STRINGS[68], ENCODED_STRINGS[29]);
                merchantApiKey = CheckoutSettings.getEnvironmentConfig().getMerchantApiKey();
            } else {
                CheckoutSettings.getEnvironmentConfig().setMerchantApiKey(merchantApiKey);
            }
            String merchantProfileName = config.getMerchantProfileName();
            // Only a non-empty profile name is stored, but the raw value, even null, still goes
            // into the request.
            if (!TextUtils.isEmpty(merchantProfileName)) {
                CheckoutSettings.getEnvironmentConfig().setMerchantProfileName(merchantProfileName);
            }
            String separator = decode(ENCODED_STRINGS[18], ENCODED_STRINGS[514] + 1, stringKey | 0x183);
            // Random UUID, separator, then the secure setting looked up by a decoded name; string
            // concatenation turns a null setting into the text "null".
            String clientId = UUID.randomUUID().toString() + separator
                    + Settings.Secure.getString(context.getContentResolver(), decode(ENCODED_STRINGS[36], ENCODED_STRINGS[106], ENCODED_STRINGS[270]));
            // screen size class 3 or above counts as tablet
            boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout & 0xf) >= 3;
            // 0xf is the screen-size mask and 3 the large size, so large and extra-large screens
            // get the tablet type; the separator is added again before it.
            CheckoutInitializer.setClientId(isLargeScreen
                    ? clientId + separator + ConfigStrings.DEVICE_TYPE_TABLET
                    : clientId + separator + ConfigStrings.DEVICE_TYPE_PHONE);
            // The request runs asynchronously; this method returns before the callback reports
            // failure or counts an attempt.
            ApiService.INSTANCE.getService()
                    .getMerchantConfig(merchantApiKey, merchantProfileName, new MerchantConfigCallback(this, context));
            SessionManager.getInstance().start();
            // Profiling restarts only when the profiler reports stale data, and it is given the
            // application context rather than the caller's.
            if (DeviceProfiler.getInstance().isStale()) {
                DeviceProfiler.getInstance().startProfiling(context.getApplicationContext());
            }
            ArrayList trackedKeys = new ArrayList<>();
            trackedKeys.add(ConfigStrings.DEFAULT_TRACKING_KEY);
            // A failing tracker reset is swallowed so the tracked keys below are still set.
            try {
                if (AnalyticsTracker.getInstance() != null) {
                    AnalyticsTracker.getInstance();
                    AnalyticsTracker.reset();
                    AnalyticsTracker.getInstance();
                }
            } catch (Exception e) {
                byte start = ENCODED_STRINGS[73];
                decode(start, start + 4, 398);
            }
            AnalyticsTracker.getInstance().setTrackedKeys(trackedKeys);
            AnalyticsTracker.getInstance();
            if (VisaMcomLibrary.isFromCustomView()) {
                AnalyticsEvent viewType = AnalyticsEvent.CUSTOM_VIEW;
            } else {
                AnalyticsEvent viewType = AnalyticsEvent.DEFAULT_VIEW;
            }
            AnalyticsTracker.getInstance();
            AnalyticsTracker.getInstance();
            ContextInitializer.initialize(context);
        } else {
            // Start already in flight: no second request is sent.
            decode(-ENCODED_STRINGS[255], ENCODED_STRINGS[145], 304);
        }
    }

    /**
     * Clears the counter, start and complete, but posts only when no failed event is sticky, so
     * the first failure's flags are kept and later ones are dropped until initialize or completion
     * removes it.
     */
    public static void postInitFailed(boolean isButtonLocked, boolean shouldRetryInitAgain) {
        initAttempts = 0;
        EventBus.getDefault().removeStickyEvent(SdkInitStartEvent.class);
        EventBus.getDefault().removeStickyEvent(SdkInitCompleteEvent.class);
        if (EventBus.getDefault().getStickyEvent(SdkInitFailedEvent.class) == null) {
            decode(ENCODED_STRINGS[56], ENCODED_STRINGS[530] + 1, 323);
            SdkInitFailedEvent event = new SdkInitFailedEvent();
            event.isButtonLocked = isButtonLocked;
            event.shouldRetryInitAgain = shouldRetryInitAgain;
            EventBus.getDefault().postSticky(event);
        }
    }

    public static void postInitCompleteIfReady() {
        // Needs two counted attempts, e.g. a first active-merchant reply takes the count from 0 to
        // 1 and posts nothing; the next increment reaches 2 and posts completion.
        if (initAttempts >= 2) {
            EventBus.getDefault().removeStickyEvent(SdkInitStartEvent.class);
            EventBus.getDefault().removeStickyEvent(SdkInitFailedEvent.class);
            // The counter is not reset here, so later calls keep clearing start and failed events
            // but post no second completion.
            if (EventBus.getDefault().getStickyEvent(SdkInitCompleteEvent.class) == null) {
                decode(ENCODED_STRINGS[56], ENCODED_STRINGS[37], 466);
                SdkInitCompleteEvent event = new SdkInitCompleteEvent();
                EventBus.getDefault().postSticky(event);
            }
        } else {
            decode(ENCODED_STRINGS[7], ENCODED_STRINGS[73], ENCODED_STRINGS[24]);
        }
    }

    /**
     * Runs on a background thread because the image load below blocks until the bitmap arrives;
     * only IOException is caught, so any other exception skips the context clearing at the end.
     */
    public void onEventAsync(FetchHeaderLogoEvent event) {
        DisplayMetrics displayMetrics = event.context.getResources().getDisplayMetrics();
        try {
            decode(-ENCODED_STRINGS[488], -ENCODED_STRINGS[551], 680);
            Bitmap bitmap = ApiService.INSTANCE.getImageLoader(event.context).load(event.imageUrl).get();
            // banners narrower than the screen fall back to the bundled header
            CheckoutInitializer.setHeaderLogo(bitmap.getWidth() < displayMetrics.widthPixels
                    ? BitmapFactoryInstrumentation.decodeResource(event.context.getResources(),
                    R.drawable.com_pelvinex_checkout_vxo_header) : bitmap);
            // Without a live activity, storing the logo is the only effect.
            if (VisaActivity.getInstance() != null) {
                VisaActivity.getInstance().updateMerchantHeader();
            }
        } catch (IOException e) {
            decode(-ENCODED_STRINGS[72], -ENCODED_STRINGS[488], 346);
            int start = ENCODED_STRINGS[140] + 1;
            decode(start, start - 5, 607);
            e.getMessage();
        }
        // Drops the event's Context reference once the load has finished or failed with
        // IOException.
        event.context = null;
    }

    /**
     * Builds a string of 73 - lengthKey bytes starting at 97 - start; each next byte is the
     * previous minus the table entry minus 1, and the first entry read is at offset + 5 because
     * the position moves before each read. For instance start 30 gives 67, and an entry of -3 then
     * gives 67 + 3 - 1 = 69. The result is interned, and a length below 1 or a position past the
     * table throws.
     */
    private static String decode(int start, int lengthKey, int offset) {
        int value = 97 - start;
        int index = -1;
        byte[] data = ENCODED_STRINGS;
        int length = 73 - lengthKey;
        int position = offset + 4;
        byte[] out = new byte[length];
        int last = length - 1;
        while (true) {
            index++;
            out[index] = (byte) value;
            position++;
            if (index == last) {
                return new String(out, 0).intern();
            }
            value = value - data[position] - 1;
        }
    }
}
