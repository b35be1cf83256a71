/*
 * Installs a process-wide uncaught exception handler and reports exceptions to a remote logging
 * endpoint through ApiService.postCalLog. getInstance registers the singleton on the default
 * EventBus, so exceptions thrown by other subscribers arrive in onEvent. onEvent and direct
 * callers both go through reportException. reportException trims the stack trace to 50 characters,
 * builds a map with ErrorInfoBuilder and hands it to sendReport. An AtomicBoolean lets only one
 * report out until release resets it, so installHandler must run first because it creates that
 * flag. Once the request finishes, on success or failure, the running VisaActivity is told to shut
 * the SDK down.
 */
package com.pelvinex.checkout.session;

import android.support.v4.util.ArrayMap;

import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.model.walletservices.external.common.ResponseStatus;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.CrashHandler;
import com.pelvinex.checkout.utils.ErrorInfoBuilder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Crash reporter class for the sdk.<br>
 * This class will report any crashes on the sdk to the CAL.<br>
 *
 */
public class CrashReporter extends SdkComponent {

	/**
	 * Replaced by getInstance whenever it is null or no longer registered on the default EventBus.
	 */
	private static CrashReporter instance;
	private CrashHandler exceptionHandler;
	private static int errorCode = 176;
	/**
	 * Null until installHandler runs. The first report that gets through sendReport sets it to
	 * true, and only release clears it, so later reports are dropped until then.
	 */
	private AtomicBoolean sending;
	private static final String TAG = CrashReporter.class.getSimpleName();
    private static final byte[] encodedBytes = {55,50,-37,-60,-26,2,-4,-2,-9,8,-28,-9,-4,6,0,67,-85,4,78,-84,13,-10,9,67,-68,-16,16,-19,10,71,-83,12,-12,0,-4,-3,-52,20,-3,-12,-5,10,-7,0,77,-80,11,-1,-19,2,-1,12,0,67,-74,-6,77,-78,7,-14,14,-6,6,-14,-7,83,-66,-16,-1,79,-80,-4,81,-71,-13,2,1,76,-68,-16,16,-19,10,71,-83,12,-12,0,-4,-3,14,-14,81,-14,-1,12,-26,10,1,-21,13,-2,-13,83,-38,-52,20,-3,-12,-5,10,-7,0,77,-83,12,-12,0,-4,-3,14,0,67,-71,-13,2,1,76,-36,-51,1,-2,4,1,39,-52,20,-3,-12,-5,10,-7,0,37,-26,-14,9,-9,6,-14,81,-27,25,-44,-7,12,3,-4,-22,88,-81,-3,2,11,-3,-15,-1,9,-6,6,70,-68,-16,16,-19,10,71,-83,12,-12,0,-4,-3,71,11,-74,1,-8,-2,-4,8,-6,6,70,-84,-3,18,-18,13,-13,-5,15,-10,-7,83,-83,12,-12,0,-4,-3,0,-50,0,40,-50,16,-10,-7,83,-27,25,-52,-35,18,-18,15,-16,8,6,-4,-14,44,-52,20,-3,-12,-5,10,-7,0,40,-50,16,-10,-7,57,25,-38,-52,20,-3,-12,-5,10,-7,0,51,25,-88,21,-19,82,-70,-10,10,-13,-7,6,-7,14,-14,12,0,67,-88,14,-2,-4,6,68,-84,-3,18,-18,15,-16,8,6,-4,-14,55,25,-88,21,-19,82,-81,-3,2,11,-3,-15,-1,9,-6,6,70,-70,-18,16,-10,-7,57,25,-31,-8,15,-6,6,70,-85,4,78,-84,13,-10,9,67,-68,-16,16,-19,10,71,-83,12,-12,0,-4,-3,83,-71,-10,-4,81,-48,16,-19,10,21,-20,-12,0,-4,-3};

	public static CrashReporter getInstance() {
		// If the old instance was unregistered elsewhere, a new one is built and registered, and
		// its flag and handler stay unset until installHandler runs on it.
		if ((instance == null) || !EventBus.getDefault().isRegistered(instance)) {
			instance = new CrashReporter();
			EventBus.getDefault().register(instance);
		}
		return instance;
	}

	/**
	 * Must run before reportException or release, because both dereference the sending flag
	 * created here. The previous default handler is passed into CrashHandler so it stays reachable
	 * after this one is installed.
	 */
	public final void installHandler() {
		// initialize our sending delegate object
		sending = new AtomicBoolean();
		// initialize our crash handler, chained to the current default handler
		exceptionHandler = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
		// install ours as the default handler
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}

	/**
	 * EventBus posts SubscriberExceptionEvent here when another subscriber throws. The throwable
	 * is reported unless the causing event's text contains the marker string decoded on the check
	 * below, the same marker that reportException tests.
	 */
	public void onEvent(final SubscriberExceptionEvent event) {

		StringBuilder sb = new StringBuilder();
		sb.append(decodeString(134, encodedBytes[214]+1,30));

		sb.append(event.throwable).append(decodeString((encodedBytes[159]-1),(-encodedBytes[10]),encodedBytes[14])).append(event.causingSubscriber);
		sb.append(decodeString(53,encodedBytes[26],encodedBytes[14])).append(event.causingEvent);
        if(!event.causingEvent.toString().contains(decodeString(encodedBytes[14],encodedBytes[17],(-encodedBytes[223])))) {
            reportException(event.throwable);
        }
	}

	public final void reportException(Throwable exception) {

		String errorInfo = CheckoutTextUtils.stackTraceToString(exception);

		if (CheckoutTextUtils.isBlank(errorInfo)) {
			errorInfo = decodeString(342,encodedBytes[14],encodedBytes[14]|0x35);
		}

		decodeString((errorCode|0x4a),encodedBytes[257],encodedBytes[257]+2);
		if(!exception.toString().contains(decodeString(encodedBytes[14],encodedBytes[17],(-encodedBytes[223])))) {

			// Caps the text sent at 50 characters: a 1,200-character trace becomes its first 50,
			// while a 40-character one passes unchanged.
			if (errorInfo.length() > 50) {
				errorInfo = errorInfo.substring(0, 50);
			}
			ArrayMap errorMap = ErrorInfoBuilder.buildErrorMap(exception, errorInfo);
			decodeString(-encodedBytes[315], encodedBytes[152],(-encodedBytes[36]));
			sendReport(errorMap);
		}
		else{
			decodeString(310,54, encodedBytes[143]);
		}
	}

	/**
	 * This method will post the error map generated to the CAL
	 *
	 * @param errorMap
	 *            The map that will be posted to the CAL
	 */
	private void sendReport(final ArrayMap errorMap) {

		// Ensure we only send one crash report until released
		if (sending.compareAndSet(false, true)) {
			// We may fail for some reason, make sure to catch the exception so
			// the app does not crash!
			try {

				// Here we make the api request to save down this error into the
				// cal
                final ResponseHeaderCallback<ResponseStatus> callback = new ResponseHeaderCallback<ResponseStatus>() {
					private final byte[] callbackBytes = {107,-16,38,12,29,10,5,-5,1,-66,86,-3,-77,85,-12,11,-8,-66,69,17,-15,20,-9,-70,84,-11,13,1,5,4,-68,-12,2,52,21,16,-1,1,1,7,-12,-41,-24,36,-16,2,4,16,2,-11,17,-7,2,15,-87,85,-12,11,8,-82,69,17,-15,20,-9,-70,84,-11,13,1,5,4,-68,-12,2,52,21,16,-1,1,1,7,-12,-41,-24};

					@Override
					public final void success(ResponseStatus responseStatus, Response response) {
						super.success(responseStatus, response);
						StringBuilder sb = new StringBuilder();
						sb.append(decodeCallbackString(callbackBytes[2],(callbackBytes[8]-1),(callbackBytes[8]-1)).intern()).append(response);
                        // Success and failure both end the SDK session through the running
                        // activity. The sending flag is left set, so no further report goes out
                        // until release.
                        if(VisaActivity.getInstance()!=null){
                            VisaActivity.getInstance().shutdownTheSdk();
                        }
					}

					@Override
					public final void failure(RetrofitError error) {
						super.failure(error);
						StringBuilder sb = new StringBuilder();
						sb.append(decodeCallbackString(callbackBytes[36],callbackBytes[8],callbackBytes[8]).intern()).append(error);
                        if(VisaActivity.getInstance()!=null){
                            VisaActivity.getInstance().shutdownTheSdk();
                        }
					}

					// Output length is 43 minus three times sizeBase, so sizeBase 1 gives 40
					// bytes. The first byte is 83 minus 13 times valueBase, and each later byte is
					// the previous one plus callbackBytes[indexBase + 5 + n] minus 2.
					// String(byte[], int) with high byte 0 maps each byte to one char from 0 to
					// 255.
					private String decodeCallbackString(int indexBase, int sizeBase, int valueBase) {
						int length = 43 - sizeBase * 3;
						int index = indexBase + 4;
						byte[] key = callbackBytes;
						byte[] result = new byte[length];
						int last = length - 1;
						int value = 83 - valueBase * 13;
						int pos = 0;
						while (true) {
							result[pos] = (byte) value;
							index++;
							int next = pos + 1;
							if (pos == last) {
								return new String(result, 0);
							}
							value = key[index] + value - 2;
							pos = next;
						}
					}
				};

				// The call is asynchronous, so its outcome arrives in the callback. The catch
				// below only covers exceptions thrown while issuing it.
				ApiService.INSTANCE.getService().postCalLog(CheckoutInitializer.getClientId(), CheckoutInitializer.getToken(), errorMap, callback);

			} catch (Exception logException) {
				decodeString(336,encodedBytes[37],-encodedBytes[104]);
			}
		} else {
			decodeString(193,53,33);
		}
	}

	@Override
	public final synchronized void release() {
		sending.set(false);
		sending = null;
		if (exceptionHandler != null) {
			exceptionHandler.setAsDefault();
			exceptionHandler = null;
		}
	}

    /**
     * Builds sizeBase + 7 bytes. The first byte is valueBase + 32, and each later byte is the
     * previous one minus encodedBytes[346 - indexBase + n] minus 1, so indexBase 342 starts
     * reading at index 4. Results are interned, so equal decodings share one String.
     */
    private static String decodeString(int indexBase, int sizeBase, int valueBase){
        byte[] key = encodedBytes;
        int length = sizeBase + 7;
        byte[] result = new byte[length];
        int last = length - 1;
        int index = 345 - indexBase;
        int value = valueBase + 32;
        int pos = 0;
        while (true) {
            index++;
            result[pos] = (byte) value;
            if (pos == last) {
                return new String(result, 0).intern();
            }
            pos++;
            value = value - key[index] - 1;
        }
    }

}
