/*
 * Fetches the supported SDK version list from the backend and feeds the answer into
 * SdkInitializer's start-up sequence. Only a successful response whose Android mcom list lacks
 * ConfigStrings.VISA_SDK_VERSION fails start-up. A match, and also a network failure, count as an
 * attempt and leave it to postInitCompleteIfReady whether start-up is done.
 */
package com.pelvinex.checkout.session;

import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.model.SdkVersionResponse;
import com.pelvinex.checkout.utils.ConfigStrings;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SdkVersionChecker extends SdkComponent {

	private static SdkVersionChecker instance;
	private static final String TAG = SdkVersionChecker.class.getSimpleName();
    private static final byte[] encodedBytes = {96,34,-37,-61,-44,-17,22,-23,-13,15,-21,-19,-7,4,-12,-5,-11,26,-40,-1,-6,-5,-9,-8,9,-5,27,-36,-17,-6,44,20};

	public static SdkVersionChecker getInstance() {
		if (instance == null) {
			instance = new SdkVersionChecker();
		}
		return instance;
	}

	public final void checkSdkVersion() {

		// decodes the start message from the key bytes
		int seed = encodedBytes[19] + 1;
		byte[] key = encodedBytes;
		int length = seed * 4 + 29;
		byte[] result = new byte[length];
		int value = seed * 2 + 62;
		int index = 4 - seed * 2;
		int pos = 0;
		while (true) {
			int next = pos + 1;
			result[pos] = (byte) value;
			if (next == length) {
				break;
			}
			// Each later byte is the previous one minus the key byte minus 6. The length is 4
			// times seed plus 29, and reading starts at index 4 - 2 times seed.
			int step = -key[index];
			index++;
			value = step + value - 6;
			pos = next;
		}
		new String(result, 0).intern();

		final Callback<SdkVersionResponse> callback = new Callback<SdkVersionResponse>() {
			private final byte[] callbackBytes = {70,-78,-36,-59,47,-3,-29,32,-20,-2,0,12,-2,-59,-28,66,9,-30,15,5,-23,13,11,-1,-12,4,-3,3,-34,32,-7,-2,-3,1,0,-17,-3,-35,28,9,-2,9,-30,15,5,-23,13,11,-1,-12,4,-3,3,-34,32,-7,-2,-3,1,0,-17,-3,-35,28,9,-2,-78,36,25,6,1,-9,-3,-70,24,-28,25,6,1,-9,-3,-70,84,-19,11,-1,-12,4,-3,-80,65,3,-5,-4,6,-77,68,7,1,-84,81,-17,5,-77,84,-19,11,-1,-12,4,-3,-80,27,-31,-2};

			@Override
			public final void success(SdkVersionResponse sdkVersionResponse, Response response) {

				decodeCallbackString(72, -callbackBytes[83], callbackBytes[33]).intern();
				response.getStatus();
				// Every link is checked for null and the list for emptiness, so a missing android
				// or mcom field takes the failure branch instead of throwing.
				if ((sdkVersionResponse != null) && (sdkVersionResponse.getAndroid() != null) && (sdkVersionResponse.getAndroid().getMcom() != null)
						&& !sdkVersionResponse.getAndroid().getMcom().isEmpty() && sdkVersionResponse.getAndroid().getMcom().contains(ConfigStrings.VISA_SDK_VERSION)) {
					SdkInitializer.initAttempts++;
					SdkInitializer.getInstance().postInitCompleteIfReady();
				} else {
					decodeCallbackString(callbackBytes[10], callbackBytes[18], callbackBytes[10]).intern();
					SdkInitializer.getInstance().postInitFailed(true, false);
				}
			}

			@Override
			public final void failure(RetrofitError retrofitError) {

				// A transport failure is treated like a matching version, so start-up can proceed
				// when the version service cannot be reached.
				decodeCallbackString(-callbackBytes[37], callbackBytes[10], -callbackBytes[9]).intern();
				retrofitError.getMessage();
				SdkInitializer.initAttempts++;
				SdkInitializer.getInstance().postInitCompleteIfReady();
			}

			// Builds 40 - 2 times sizeBase bytes. The first byte is 100 - 2 times valueBase, and
			// each later byte adds callbackBytes[76 - indexBase + n] plus 2 to the previous one.
			private String decodeCallbackString(int indexBase, int valueBase, int sizeBase) {
				byte[] key = callbackBytes;
				int length = 40 - sizeBase * 2;
				byte[] result = new byte[length];
				int last = length - 1;
				int index = 75 - indexBase;
				int value = 100 - valueBase * 2;
				int pos = 0;
				while (true) {
					index++;
					result[pos] = (byte) value;
					if (pos == last) {
						return new String(result, 0);
					}
					pos++;
					value = value + key[index] + 2;
				}
			}
		};
		// Asynchronous, so checkSdkVersion returns before either callback method runs.
		ApiService.INSTANCE.getService().getSdkVersion(callback);
	}
}
