/*
 * Base for a checkout library that keeps one process-wide instance. getLibrary stores the
 * environment config, holds the context weakly and publishes the instance through getInstance.
 * Subclasses supply the checkout launch, the payment intent and the customization URL. Payment
 * info is read and written under the instance lock. shutdown unregisters the instance from the
 * default EventBus, calls VisaMcomLibrary.cleanup and clears both context references.
 */
package com.pelvinex.checkout;

import android.content.Context;
import android.content.Intent;

import com.pelvinex.checkout.utils.VisaEnvironmentConfig;
import com.pelvinex.checkout.utils.CheckoutSettings;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public abstract class VisaLibrary<T extends VisaPaymentInfo> {

	public static final int RESULT_CANCELED = 0;

	public static final int RESULT_OK = -1;

	public static final String VALIDATION_RESULTS = "visaValidationResults";

	public static final String PAYMENT_SUMMARY = "visaPaymentSummary";

    protected WeakReference<Context> mContext;

    protected static WeakReference<Context> mActivityContext;

	private static VisaLibrary<?> sInstance;

	private T paymentInfo;

	private static String TAG = VisaLibrary.class.getSimpleName();

    public final static int RESULT_FAILED = -121213;

    public static final int ERROR_VALIDATION_FAILED = 400;
    public static final int SDK_VERSION_NOT_SUPPORTED = 505;
    public static final int VISA_VIEW_INIT_FAILED = 508;
    public static final int OS_VERSION_NOT_SUPPORTED = 510;

	/**
	 * Throws IllegalArgumentException before changing anything when the config is null; otherwise
	 * the passed library replaces any previous sInstance.
	 */
	protected static VisaLibrary getLibrary(VisaLibrary visaLibrary, Context context, VisaEnvironmentConfig environmentConfig) {

        if (environmentConfig == null) {
            throw new IllegalArgumentException(decodeString(-stringTable[64], -stringTable[15], stringTable[65]).intern());
        }

	    VisaLibrary<?> library = visaLibrary;
	    CheckoutSettings.setEnvironmentConfig(environmentConfig);
	    // A weak reference lets the context be collected even while the library stays reachable
	    // through sInstance.
	    library.mContext = new WeakReference<Context>(context);
	    sInstance = library;
	    return sInstance;
	}

	public abstract void checkoutWithPayment(T paymentInfo, int requestCode);

	protected abstract Intent getPaymentIntent();

	protected void populatePurchaseRequest(T payment) {
	}


	public Context getContext() {
		if (mContext == null) {
			return null;
		}
		return mContext.get();
	}

    public Context getActivityContext() {
        if (mActivityContext == null) {
            return null;
        }
        return mActivityContext.get();
    }

	public synchronized T getPaymentInfo() {
		return paymentInfo;
	}


	/**
	 * These accessors require setPaymentInfo to have stored info with non-null merchant info, or
	 * the chained call throws NullPointerException.
	 */
	public synchronized String getMerchantApiKey() {
		return paymentInfo.getVisaMerchantInfo().getMerchantApiKey();
	}

	public synchronized String getExternalClientId() {
		return paymentInfo.getVisaMerchantInfo().getExternalProfileId();
	}

	public synchronized String getMerchantId() {
		return paymentInfo.getVisaMerchantInfo().getMerchantId();
	}


	public static VisaLibrary<?> getInstance() {
		return sInstance;
	}


	public synchronized void setPaymentInfo(T paymentInfo) {
		this.paymentInfo = paymentInfo;
	}


	public abstract void setCustomizationURL(String customURL);

	/**
	 * Must follow getLibrary, since sInstance is dereferenced without a null check.
	 */
	public static synchronized void shutdown() {

	    EventBus eB = EventBus.getDefault();
        if (eB.isRegistered(sInstance)) {
            eB.unregister(sInstance);
        }

        VisaMcomLibrary.cleanup();

	    if (sInstance.mContext != null) {
	        sInstance.mContext.enqueue();
	        // Clearing the field makes getContext return null afterward, which also makes
	        // isVisaLibraryAvailable return false.
	        sInstance.mContext = null;
	    }

		mActivityContext = null;
	}


    public static boolean isVisaLibraryAvailable() {
        // True only when an instance exists and its weakly held context has been neither collected
        // nor cleared by shutdown.
        return (VisaLibrary.getInstance() != null) && (VisaLibrary.getInstance().getContext() != null);
    }

    /**
     * Signed deltas read by decodeString from offset + 5 onward, one byte per output character
     * after the first.
     */
    private static final byte[] stringTable = {
            85, -83, -76, 121, 11, -12, 16, 15, -19, -26, 10, 6, -11, -8, 31, -36, 6, -2, 10, -19, -9, 11, -12, 16, 9, -13, -13, 1, 3, 1, -21, 9, -8, -1, 26, -21, -16, -4, 7, -10, -1, -32, -15, -2, -3, -7, 82, -82, -4, 1, -9, 11, 3, -3, 67, -80, -9, 7, -2, 74, -69, -14, -1, 6, -5, 0, -16, 1, 15, -21, 9, -8, -1
    };
    private static int stringKey = 195;

    // Decodes an obfuscated string from the string table.
    private static String decodeString(int size, int offset, int seed) {
        byte[] storage = stringTable;
        int byteAtIndex = offset + 4;
        // The output length is size * 3 + 18, so size 0 yields 18 characters and size 1 yields 21.
        int limit = size * 3 + 18;
        // The first character is seed * 51 + 67 truncated to a byte, and each later one subtracts
        // the next table byte plus 2; for example seed 0 and table byte 3 give 67, then 62.
        int key = seed * 51 + 67;
        byte[] decoded = new byte[limit];
        int last = limit - 1;
        int index;
        if (storage == null) {
            key = key - byteAtIndex - 2;
            index = 0;
        } else {
            index = 0;
        }
        while (true) {
            byteAtIndex++;
            decoded[index] = (byte) key;
            int next = index + 1;
            if (index == last) {
                return new String(decoded, 0);
            }
            key = key - storage[byteAtIndex] - 2;
            index = next;
        }
    }

}
