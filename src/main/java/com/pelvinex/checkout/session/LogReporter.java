/*
 * Posts a caller-built error map to the remote logging endpoint through ApiService.postCalLog,
 * with no once-only gate, so every call sends. The request is asynchronous, and its callback only
 * passes the result to ResponseHeaderCallback and builds local text. An exception thrown while
 * issuing the call is swallowed after a local text decode.
 */
package com.pelvinex.checkout.session;

import android.support.v4.util.ArrayMap;

import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.model.walletservices.external.common.ResponseStatus;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LogReporter extends SdkComponent {

	private static LogReporter instance;
	private static final String TAG = LogReporter.class.getSimpleName();
    private static final byte[] encodedBytes = {77,12,100,-112,-25,-6,-1,9,3,70,-82,7,81,-81,16,-7,12,70,-46,-2,3,53,-71,-3,10,-7};

	/**
	 * Lazy singleton with no locking and no EventBus registration; sendLog is static and does not
	 * need it.
	 */
	public static LogReporter getInstance() {
		if (instance == null) {
			instance = new LogReporter();
		}
		return instance;
	}

	public static void sendLog(final ArrayMap errorMap) {

		try {
			final ResponseHeaderCallback<ResponseStatus> callback = new ResponseHeaderCallback<ResponseStatus>() {
				private final byte[] callbackBytes = {59,113,21,23,29,10,5,-5,1,-66,86,-3,-77,85,-12,11,-8,-66,50,6,1,-49,75,7,-6,11,-63,-12,2,52,21,16,-1,1,1,7,-12,-41,-24,36,-16,2,4,16,2,-11,17,-7,2,15,-87,85,-12,11,8,-82,50,6,1,-49,75,7,-6,11,-63,-12,2,52,21,16,-1,1,1,7,-12,-41,-24};

				@Override
				public final void success(ResponseStatus responseStatus, Response response) {
					super.success(responseStatus, response);
					byte seed = callbackBytes[8];
					String str = decodeCallbackString(seed, seed - 1, callbackBytes[8]);
					new StringBuilder().append(str.intern()).append(response);
				}

				@Override
				public final void failure(RetrofitError error) {
					super.failure(error);
					int offset = callbackBytes[8] - 1;
					byte seed = callbackBytes[8];
					String str = decodeCallbackString(offset, seed, seed - 1);
					new StringBuilder().append(str.intern()).append(error);
				}

				// Output length is 36 plus three times sizeBase, so sizeBase 0 gives 36 bytes. The
				// first byte is 70 plus 13 times valueBase, and each later byte adds
				// callbackBytes[39 - 35 times indexBase + n] minus 2 to the previous one.
				private String decodeCallbackString(int valueBase, int indexBase, int sizeBase) {
					int length = sizeBase * 3 + 36;
					byte[] key = callbackBytes;
					byte[] result = new byte[length];
					int index = 39 - indexBase * 35;
					int value = valueBase * 13 + 70;
					int pos = 0;
					while (true) {
						int next = pos + 1;
						result[pos] = (byte) value;
						if (next == length) {
							return new String(result, 0);
						}
						value = value + key[index] - 2;
						index++;
						pos = next;
					}
				}
			};

			ApiService.INSTANCE.getService().postCalLog(CheckoutInitializer.getClientId(), CheckoutInitializer.getToken(), errorMap, callback);

		} catch (Exception ignore) {
			// decodes the failure message from the key bytes
			byte offset = encodedBytes[6];
			int seed = offset + 1;
			byte[] key = encodedBytes;
			int length = seed * 3 + 23;
			byte[] result = new byte[length];
			int last = length - 1;
			int index = offset + 4;
			int value = 70 - seed * 3;
			int pos = 0;
			// Same running scheme inline: the length is 3 times seed plus 23 and reads start at
			// encodedBytes[offset + 5]. Each later byte is the previous one minus the key byte
			// plus 2.
			while (true) {
				index++;
				result[pos] = (byte) value;
				if (pos == last) {
					new String(result, 0).intern();
					return;
				}
				pos++;
				value = value - key[index] + 2;
			}
		}
	}

}
