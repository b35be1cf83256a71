/*
 * Concrete library for the mobile checkout flow. The getLibrary overloads remember the calling
 * activity weakly and reuse a singleton that is sticky-registered on the default EventBus. They
 * store it as the base-class instance and start SdkInitializer when a merchant API key exists. The
 * button overload also records an optional custom view, switches to button mode and releases state
 * when that view detaches. Init events then enable or disable the view. checkoutWithPayment stores
 * payment info, logs a start event and launches VisaMcomActivity for a result.
 */
package com.pelvinex.checkout;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.cache.ImageCache;
import com.pelvinex.checkout.event.SdkInitCompleteEvent;
import com.pelvinex.checkout.event.SdkInitFailedEvent;
import com.pelvinex.checkout.fragment.AnalyticsSubject;
import com.pelvinex.checkout.session.ActionTracker;
import com.pelvinex.checkout.session.LogReporter;
import com.pelvinex.checkout.session.SdkComponent;
import com.pelvinex.checkout.session.SdkInitializer;
import com.pelvinex.checkout.utils.VisaEnvironmentConfig;
import com.pelvinex.checkout.utils.CheckoutSettings;
import com.pelvinex.checkout.utils.AnalyticsBuilder;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public final class VisaMcomLibrary extends VisaLibrary<VisaPaymentInfo> {

	private static VisaMcomLibrary instance;

	private static View customView;

	private static boolean fromCustomView;

	private static final String TAG = VisaMcomLibrary.class.getSimpleName();

    public static boolean isFromCustomView() {
        return fromCustomView;
    }

	/**
	 * Sticky registration immediately delivers the most recent sticky event of each subscribed
	 * type, such as an earlier init result, to this instance's onEvent methods.
	 */
	private VisaMcomLibrary() {
		super();
        EventBus eventBus = EventBus.getDefault();
        eventBus.registerSticky(this);
	}

	/**
	 * Re-registers an existing instance after cleanup has unregistered it, so the singleton
	 * receives init events again on the next getLibrary call.
	 */
	private static synchronized VisaMcomLibrary getMcomInstance() {
		if (instance == null) {
			instance = new VisaMcomLibrary();
		} else if (!EventBus.getDefault().isRegistered(instance)) {
			EventBus.getDefault().registerSticky(instance);
		}
		return instance;
	}

	public static VisaMcomLibrary getLibrary(Context context, VisaEnvironmentConfig environmentConfig) {
        // The context as passed, expected to be an Activity, is kept here for
        // startActivityForResult; the base class stores only the application context.
        mActivityContext = new WeakReference<Context>(context);
		instance = (VisaMcomLibrary) getLibrary(getMcomInstance(), context.getApplicationContext(), environmentConfig);

        SdkInitializer sdkInitializer = SdkInitializer.getInstance();
        if (SdkInitializer.hasMerchantApiKey()) {
            SdkInitializer.getInstance().initialize(context.getApplicationContext(), environmentConfig);
        } else {
            final String errorMessage = decodeString(stringTable[13], stringTable[13] | 140, stringTable[13]);
        }

		return instance;
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static VisaMcomLibrary getLibrary(Context context, VisaEnvironmentConfig environmentConfig, View customButtonView) {
        mActivityContext = new WeakReference<Context>(context);
        instance = (VisaMcomLibrary) getLibrary(getMcomInstance(), context.getApplicationContext(), environmentConfig);

        // A non-null view turns on the custom-view path used by onEvent and analytics. A null view
        // reports init failure through SdkInitializer straight away.
        if (customButtonView != null) {
            fromCustomView = true;

            customView = customButtonView;
        } else {
            final String errorMessage = decodeString(stringTable[25], stringTable[49], stringTable[23]);
            SdkInitializer sdkInitializer = SdkInitializer.getInstance();
            SdkInitializer.postInitFailed(false, false);
        }

        // Button mode is what lets both onEvent handlers act; in any other state they return
        // without touching the view.
        CheckoutSettings.setCurrentState(CheckoutSettings.buttonMode);

        SdkInitializer sdkInitializer = SdkInitializer.getInstance();
        if (SdkInitializer.hasMerchantApiKey()) {
            SdkInitializer.getInstance().initialize(context.getApplicationContext(), environmentConfig);
        } else {
            final String errorMessage = decodeString(stringTable[13], stringTable[13] | 140, stringTable[13]);
        }

        if (customView != null) {
            customView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Detaching the button clears the view, unregisters from EventBus and drops
                    // the activity reference, so later init events no longer reach this instance.
                    cleanup();
                    SdkInitializer.getInstance();
                    SdkComponent.setContext(null);
                }

                @Override
                public void onViewAttachedToWindow(View v) {

                }
            });
        }

        return instance;
    }


    @Override
	protected Intent getPaymentIntent() {
		Intent intent = new Intent(getContext(), VisaMcomActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing VisaMcomActivity forward and finishes
		// activities above it instead of stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}


    @Override
	public synchronized void setPaymentInfo(VisaPaymentInfo paymentInfo) {

        // A non-empty reference call id turns off enrollment on the merchant info before the info
        // is stored.
        if ((paymentInfo != null) && (paymentInfo.getVisaMerchantInfo() != null)) {
            if (!TextUtils.isEmpty(paymentInfo.getReferenceCallId())) {
                paymentInfo.getVisaMerchantInfo().setAllowEnrollment(false);
            }
        }


        SdkInitializer sdkInitializer = SdkInitializer.getInstance();
        // Initialization is started again only when SdkInitializer reports it ready, using the
        // context and config stored by getLibrary.
        if (SdkInitializer.isInitReady()) {
            SdkInitializer.getInstance().initialize(getContext(), CheckoutSettings
                    .getEnvironmentConfig());
        } else {
            final String errorMessage = decodeString(stringTable[13], stringTable[13] | 140, stringTable[13]);
        }

		populatePurchaseRequest(paymentInfo);
		super.setPaymentInfo(paymentInfo);
	}


	@Override
	public synchronized void checkoutWithPayment(final VisaPaymentInfo paymentInfo, final int requestCode) {

        // setPaymentInfo takes the same lock, so the info is stored and init is triggered before
        // the log and the launch.
        setPaymentInfo(paymentInfo);
        AnalyticsTracker.track();

        if (isFromCustomView()) {
            AnalyticsEvent launchEvent = AnalyticsEvent.CUSTOM_VIEW;
        } else {
            AnalyticsEvent launchEvent = AnalyticsEvent.DEFAULT;
        }

        LogReporter.getInstance();
        LogReporter.sendLog(AnalyticsBuilder.build(
                new AnalyticsBuilder.AnalyticsBuilderStep()
                        .with(AnalyticsBuilder.AnalyticsField.PAYMENT)
                        .with(AnalyticsBuilder.AnalyticsScreen.CHECKOUT)
                        .with(AnalyticsBuilder.AnalyticsAction.START)
                        .with(AnalyticsSubject.DEFAULT)));

        // Nothing is launched if the activity reference was never set, was cleared by cleanup or
        // shutdown, or was collected. The cast requires the context given to getLibrary to be an
        // Activity.
        if (mActivityContext != null && mActivityContext.get() != null) {
            ((Activity) mActivityContext.get()).startActivityForResult(getPaymentIntent(), requestCode);
        }
	}

    /**
     * Acts only in button mode. A retryable failure returns early and leaves the view unchanged,
     * while a final failure disables and unclicks the custom view.
     */
    public void onEvent(SdkInitFailedEvent event) {
        if (CheckoutSettings.getCurrentState() != CheckoutSettings.buttonMode) {
            return;
        }

        if (event.shouldRetryInitAgain) {
            decodeString(stringKey & 0x1D, stringTable[13], stringTable[154]);
            return;
        }

        final String errorMessage = decodeString(stringTable[40], stringTable[99], stringTable[29]);
        if (isFromCustomView()) {
            customView.setEnabled(false);
            customView.setClickable(false);
        }
    }

    /**
     * Enables the custom view and sets its accessibility description from resources; mContext must
     * still be set, since it is dereferenced without a check.
     */
    public void onEvent(SdkInitCompleteEvent event) {
        if (isFromCustomView() && CheckoutSettings.getCurrentState() == CheckoutSettings.buttonMode) {
            decodeString(stringTable[40], 112, stringKey & 0x1D);
            customView.setWillNotDraw(false);
            customView.setEnabled(true);
            customView.setClickable(true);
            customView.setContentDescription(mContext
                    .get().getResources().getString(R.string.com_pelvinex_checkout_acc_visa_checkout_button));
        }
    }

    public static Drawable fetchCardArtImage(Context context) {
        return ImageCache.loadCardArt(context);
    }

    /**
     * Unregistering is skipped when the instance is not registered, so repeated calls are
     * harmless, and a later getLibrary re-registers through getMcomInstance.
     */
    public static void cleanup() {
        customView = null;
        EventBus eB = EventBus.getDefault();
        if (eB.isRegistered(instance)) {
            eB.unregister(instance);
        }

        mActivityContext = null;
    }

	/**
	 * Set customization URL
	 */

	@Override
	public synchronized void setCustomizationURL(String customizationURL) {
		ActionTracker.getInstance().setCustomizationUrl(customizationURL);

	}

    /**
     * Signed deltas read by decodeString from offset + 4 onward, one byte per output character
     * after the first.
     */
    private static final byte[] stringTable = {
            80, 125, 61, 126, 38, -4, 12, -83, 71, -4, 9, 4, -6, 0, -55, -11, 88, -13, 4, 1, -75, 83, -12, 16, -1, 8, -88, 77, -10, 20, -14, 14, -67, 1, 31, 14, -70, 78, -83, 84, 2, -18, 18, 3, -83, 72, -1, 16, -39, 30, -6, 17, -16, 18, 8, -88, 88, -13, 12, -11, -71, 87, -12, -3, 19, -86, 66, 19, -82, 79, 8, -8, 1, 32, -77, 74, 6, -4, 12, -83, 71, -4, 9, 4, -6, 0, -55, -11, 77, 4, -11, 9, -1, 6, -6, -70, 80, 4, -81, 69, 6, 11, -17, 2, 11, -2, 6, -6, -70, 67, 20, 0, 1, -4, 0, -47, 32, -77, 74, 6, -4, 12, -83, 68, 13, -1, 4, -3, -6, 16, -14, -56, -11, 81, 3, -2, -11, 3, 1, 0, 6, 6, -6, -40, -14, 8, -42, 74, 6, -4, 12, -83, 66, 12, 7, -12, -3, 4, 22, -88, 84, 2, -18, 18, 3, -14, 0
    };
    private static int stringKey = 71;

    // Decodes an obfuscated string from the string table.
    private static String decodeString(int seed, int offset, int size) {
        // The first character is 83 - 2 * seed, and each later one adds the next table byte minus
        // 1; for example seed 0 and table byte 4 give 83, then 86.
        int charValue = 83 - seed * 2;
        // The output length is size + 24, so size 0 yields 24 characters, and offset + 4 plus that
        // length minus 1 must stay inside the table.
        int length = size + 24;
        byte[] storage = stringTable;
        int i = offset + 4;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int byteAtIndex;
        int index;
        if (storage == null) {
            byteAtIndex = i;
            byteAtIndex++;
            charValue = charValue + i - 1;
            index = 0;
        } else {
            byteAtIndex = i;
            index = 0;
        }

        while (true) {
            decoded[index] = (byte) charValue;
            int next = index + 1;
            if (index == last) {
                return (new String(decoded, 0)).intern();
            }
            byte b = storage[byteAtIndex];
            byteAtIndex++;
            charValue = b + charValue - 1;
            index = next;
        }
    }
}
