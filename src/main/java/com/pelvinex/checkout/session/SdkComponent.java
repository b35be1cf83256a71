/*
 * Base class for the SDK's singletons. It keeps static registries of services and fragments in
 * SparseArrays keyed by insertion counters, a cached application context, and shared helpers for
 * showing errors and building request contexts. registerServices fills the service registry and
 * addFragment adds fragments. release acts only when invoked on a SessionCloseManager: it releases
 * and unregisters each service still on EventBus, unregisters fragments, and then nulls both
 * registries and the context. registerServices and addFragment recreate the registries lazily
 * after that.
 */
package com.pelvinex.checkout.session;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.fragment.BaseCheckoutFragment;
import com.pelvinex.checkout.model.FailureResponse;
import com.pelvinex.checkout.model.api.dd.Channel;
import com.pelvinex.checkout.model.api.dd.ContextTypeEnum;
import com.pelvinex.checkout.model.api.dd.EventSource;
import com.pelvinex.checkout.model.api.dd.RequestContext;
import com.pelvinex.checkout.model.api.dd.SubContextTypeEnum;
import com.pelvinex.checkout.model.walletservices.external.common.Response;

import de.greenrobot.event.EventBus;

public abstract class SdkComponent {

	/**
	 * Next key for services. Keys run from 0 to count - 1 in insertion order, which lets release
	 * fetch entries with get(i) for i below size().
	 */
	private static volatile int serviceCount = 0;
	private static volatile int fragmentCount = 0;
	private static volatile SparseArray<SdkComponent> services = new SparseArray<SdkComponent>();
	private static volatile SparseArray<BaseCheckoutFragment> fragments = new SparseArray<BaseCheckoutFragment>();
	private static Context appContext;
	private static final byte[] encodedBytes = {70,-78,-36,-59,43,-18,5,5,-9,8,5,-85,77,0,4,-85,85,-14,9,-11,-8,9,-8,-58,-13,81,-14,0,14,-3,-11,4,-8,-72,83,-6,-80,82,-15,14,-85,68,12,-1,-4,2,-83,76,-9,13,-1,-19,5,-3,24,-7,-8,12,-11,7,-8,-2,-69,50,32,-20,18,0,-3,-84,34,43,-12,0,-70,33,-14,-70,34,43,-2,-11,4,10,-12,5,-2,4,-84,77,0,4,-85,82,-19,18,-12,9,-14,2,-5,-2,43,-1,-5,-81,36,44,-1,-4,2,-83,35,32,14,-16,-3,16,-16,-2,-69,86,-15,10,-13,-73,34,43,-12,0,-70,25,-27};
	private static int decodeBase = 99;

	protected static void registerServices() {

		// Recreated here after release has nulled the registry.
		if (services == null) {
			services = new SparseArray<SdkComponent>();
			serviceCount = 0;
		}

		// register the service singletons here
		services.append(serviceCount++, SdkInitializer.getInstance());
		// Each call appends fourteen entries. A second call without release stores the same
		// singletons again under new keys, but release handles each object only once, because
		// after the first unregister isRegistered is false for the duplicate.
		services.append(serviceCount++, DeviceInfoSender.getInstance());
		services.append(serviceCount++, IntentController.getInstance());
		services.append(serviceCount++, ChallengeDataStore.getInstance());
		services.append(serviceCount++, SignUpManager.getInstance());
		services.append(serviceCount++, TermsUpdater.getInstance());
		services.append(serviceCount++, ShippingAddressManager.getInstance());
		services.append(serviceCount++, DeviceProfiler.getInstance());
		services.append(serviceCount++, ForgotPasswordController.getInstance());
		services.append(serviceCount++, ChallengeManager.getInstance());
		services.append(serviceCount++, DynamicButtonManager.getInstance());
		services.append(serviceCount++, PasswordResetManager.getInstance());
		services.append(serviceCount++, AuthSessionManager.getInstance());
		services.append(serviceCount++, FingerprintAuthManager.getInstance());
	}

	// register fragments through this call
	public static void addFragment(BaseCheckoutFragment fragment) {

		// Fragments are appended as given, with no duplicate check.
		if (fragments == null) {
			fragments = new SparseArray<BaseCheckoutFragment>();
			fragmentCount = 0;
		}
		fragments.append(fragmentCount++, fragment);
	}

	// internally call a setter or static injection method to provide a reference to the context to this class
	public static void setContext(Context context) {
		appContext = context;
	}

    public static void clearContext(){
        appContext = null;
    }

	/**
	 * A running activity's application context overwrites the cached one on every call. With no
	 * activity, this returns whatever setContext stored, which is null after clearContext or
	 * release.
	 */
	public static Context getContext() {

        // prefer the running activity's application context when available
        if(VisaActivity.getInstance()!=null){
            appContext=VisaActivity.getInstance().getApplicationContext();
        }
		return appContext;
	}

	// provide methods here which you wish to be visible to all modules
	public static void handleFailure(FailureResponse failureObj, BaseCheckoutFragment fragment) {

		// Both arguments must be non-null for the status check; with a null fragment nothing is
		// shown.
		if ((failureObj != null) && (fragment != null)) {

			// A status of 404 takes this branch and 302 the other, but both end in showError, so
			// the user sees the same message either way.
			if (failureObj.getStatus() >= 400) {

				String str = decodeString(decodeBase - 1, encodedBytes[83], encodedBytes[49]);
				str.intern();
				failureObj.getStatus();
				showError(fragment);

			} else {

				byte offset = encodedBytes[63];
				byte size = encodedBytes[13];
				String str = decodeString(offset, size, size);
				str.intern();
				failureObj.getStatus();
				showError(fragment);
			}
		} else {
			// A null failureObj with a live fragment still shows the generic error.
			String str = decodeString(encodedBytes[0] + 1, -encodedBytes[35], encodedBytes[6]);
			str.intern();
			if (fragment != null) {
				showError(fragment);
			}
		}
	}

	/**
	 * The message is shown only while the fragment is attached. appContext must be non-null here:
	 * it comes from the running activity if there is one, otherwise from setContext.
	 */
	private static void showError(BaseCheckoutFragment fragment) {
		if (fragment.isAdded()) {
            if(VisaActivity.getInstance()!=null){
                appContext=VisaActivity.getInstance().getApplicationContext();
            }
			fragment.showServerError(appContext.getResources().getString(R.string.com_pelvinex_checkout_error_something_went_wrong));
		} else {
			byte offset = encodedBytes[13];
			String str = decodeString(offset, offset | 0x1d, -encodedBytes[38]);
			str.intern();
		}
	}

	/**
	 * The session id comes from DeviceProfiler, and the channel, subcontext and event source are
	 * fixed. A null or empty apikey leaves the merchant key unset.
	 */
	protected static RequestContext createRequestContext(ContextTypeEnum context, String apikey) {

		RequestContext requestContext = new RequestContext();
		requestContext.setDfpSessionId(DeviceProfiler.getInstance().getSessionId());
		requestContext.setContext(context);
		requestContext.setChannel(Channel.MobileSdk);
		requestContext.setSubContext(SubContextTypeEnum.MOBILE_SDK);
		requestContext.setEventSource(EventSource.LightboxTW);
		if (!TextUtils.isEmpty(apikey)) {
			requestContext.setMerchantApiKey(apikey);
		}
		return requestContext;
	}

	/**
	 * Returns -1 when the response or its status object is missing, so callers can tell that apart
	 * from a real status.
	 */
	protected static int getResponseStatusCode(Response response) {
		return ((response != null) && (response.getResponseStatus() != null)) ? response.getResponseStatus().getStatus() : -1;
	}

	/**
	 * Returns an empty string, not null, in the same missing cases.
	 */
	protected static String getResponseMessage(Response response) {
		return ((response != null) && (response.getResponseStatus() != null)) ? response.getResponseStatus().getMessage() : "";
	}

	/**
	 * Only a SessionCloseManager instance tears down the shared registries; on every other
	 * subclass this base version does nothing. Services not registered on EventBus are neither
	 * released nor unregistered, and fragments are only unregistered, never released.
	 */
	public void release() {
		if (this instanceof SessionCloseManager) {
			if (serviceCount > 0) {
				for (int i = 0; i < services.size(); i++) {
					if (EventBus.getDefault().isRegistered(services.get(i))) {
						services.get(i).release();
						EventBus.getDefault().unregister(services.get(i));
					}
				}
				serviceCount = 0;
				services.clear();
			}

			if (fragmentCount > 0) {
				for (int i = 0; i < fragments.size(); i++) {
					if (EventBus.getDefault().isRegistered(fragments.get(i))) {
						EventBus.getDefault().unregister(fragments.get(i));
					}
				}
				fragmentCount = 0;
				fragments.clear();
			}

			// After this, getContext returns null unless a VisaActivity is running.
			appContext = null;
			services = null;
			fragments = null;
		}
	}

	/**
	 * Builds sizeBase + 22 bytes. The first byte is 85 - valueBase, and each later byte is the
	 * previous one plus encodedBytes[indexBase + 4 + n] plus 1.
	 */
	private static String decodeString(int indexBase, int sizeBase, int valueBase) {
		int length = sizeBase + 22;
		byte[] key = encodedBytes;
		byte[] result = new byte[length];
		int value = 85 - valueBase;
		int index = indexBase + 4;
		int pos = 0;
		while (true) {
			int next = pos + 1;
			result[pos] = (byte) value;
			if (next == length) {
				return new String(result, 0);
			}
			value = key[index] + value + 1;
			index++;
			pos = next;
		}
	}
}
