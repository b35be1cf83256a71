/*
 * Handles the reply to an enroll-user request made by SignUpManager. On success it sets the auth
 * type to ARM_LOGIN, resets analytics and the sign-up flow data, posts a SignUpSuccessEvent on
 * EventBusHolder.eventBus, and records the sign-up with ActionTracker and AnalyticsTracker. On
 * failure it reads the error body as a wallet-services Response and maps its status code to a
 * string resource. It then posts a SignUpFailedEvent carrying that resource on the default
 * EventBus. Subscribers therefore hear success and failure on the bus each path names.
 */
package com.pelvinex.checkout.session;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.analytics.AnalyticsManager;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.event.signup.SignUpFailedEvent;
import com.pelvinex.checkout.event.signup.SignUpSuccessEvent;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.api.EnrollUserRequest;
import com.pelvinex.checkout.model.api.EnrollUserResponse;
import com.pelvinex.checkout.model.walletservices.external.common.ResponseStatus;

import de.greenrobot.event.EventBus;

import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

final class EnrollUserCallback extends ResponseHeaderCallback<EnrollUserResponse> {
    private static final byte[] encodedBytes = {65, -122, -53, 120, -7, -4, -24, 5, 2, 5, -1, 2, -14, 28, -24, 39, 43, 6, -1, -1, 2, 3, -6, 11, 8, -82, 40, 29, 10, 5, -5, 1, -66, 70, 19, -14, -67, 86, -3, -77, 43, 39, 10, -19, 13, -1, -3, -66, 50, 19, 20, 2, 6, -6, 5, -12, -7, -4, -24, 5, 2, 4, 9, 0, -21, 28, -24, 50, 36, -1, -7, 5, 5, -5, -67, 80, 3, 7, -82, 72, 11, 8, -5, -8, -52, -7, -4, -24, 5, 2, 5, -1, 2, 27, -1, 5, 3, 10, -7, -76, 40, 29, 10, 5, 11, -1, -11, -67, 37, 46, -9, 3, -7, -4, -24, 5, 2, 5, -1, 4, -7, -4, -24, 5, 2, 5, -1, 5, -7, -4, -24, 5, 2, 5, -1, 8, -7, -4, -24, 5, 2, 5, -1, 5, -17, 28, -24, 2, 39, 43, 6, -1, -1, 2, 3, -6, 11, 8, -82, 40, 29, 10, 5, -5, 1, -52, 27, -1, 5, 3, 10, -7, -76, 71, 15, 2, -1, 5, -68, -10, 71, 11, 6, -1, -1, 2, -74, 72, -3, 10, 5, -5, 1, -7, -4, -24, 5, 2, 5, -1, 8, -20, 28, -24, 38, 51, -3, -2, -1, -4, 0, 21, -13, -67, 39, 42, -10, 10, 5, -74, 39, 47, 2, -1, 5, -66, -12, 39, 42, -10, 10, 5, -41, 37, 2, 16, -11, 16, 2, -81, 67, 13, 8, -11, -2, 5, 23, -87, 71, 21, -13, 12, 3, 1, -67, -7, -4, -24, 5, 2, 5, -1, 4, -16, 28, -24, 39, 43, 6, -1, -1, 2, 3, -6, 11, 8, -82, 40, 29, 10, 5, -5, 1, -66, 70, 19, -14, -67, 86, -3, -77, 38, 51, -3, -2, -1, -4, 0, 21, -13, -67, 50, 36, -1, -7, 5, 5, -5, -67, 39, 47, 2, -1, 5, -66, -12, 55, 32, -12, 15, -80, 50, 36, -1, -7, 5, 5, -5, -67, 67, 13, 8, -11, -2, 5, 23, -87, 71, 21, -13, 12, 3, 1, -67, 43, 6, -1, -1, 2, 3, -6, 11, 8, -82, 40, 29, 10, 5, -5, 1, -66, 28, -24, 41, -7, 2, -74, 40, 29, 10, 5, 11, -1, -11, -67, 37, 46, -9, 3, 29, 7, -17, 13, -74, 86, -9, 6, -6, -67, 10, 67, 7, -76, 85, -12, 0, 14, 1, -8, 17, -72, -7, 72, 11, 5, -80, 85, 4, -16, 2, 4, 16, 2, -11, 17, -7, -74, 84, -11, 4, 4, 12, 3, 0, -15, 21, -9, 8, 1, 40, 13, -26, 24, 0, 9, -23, 29, -78, 32, 19, 33, -25, 36, -16, 2, 4, 16, 2, -81, 28, -24, 52, 21, 16, -1, 1, 1, 7, -12, -41, -24, -7, -4, -24, 5, 2, 4, 9, 0, 43, 6, -1, -1, 2, 3, -6, 11, 8, -82, 53, 36, -16, 2, 4, 16, 2, -11, 17, -7, -74, 72, 11, 5, -80};
    private static int decodeKey = 253;
    private SignUpManager owner;
    private EnrollUserRequest request;

    /**
     * Keeps the sign-up manager and the exact request that was sent, so that success can reach the
     * request's user data.
     */
    EnrollUserCallback(SignUpManager manager, EnrollUserRequest request) {
        this.owner = manager;
        this.request = request;
    }

    @Override
    public final void success(final EnrollUserResponse enrollUserResponse, final Response response) {
        // The base callback's handling of the reply runs first, before this class changes any
        // sign-up state.
        super.success(enrollUserResponse, response);
        String tag = SignUpManager.tag;
        (new StringBuilder()).append(decodeString(424, decodeKey & 59, encodedBytes[432])).append(response);
        tag = SignUpManager.tag;
        decodeString(464, 64, encodedBytes[399]);
        this.request.getVuser().getEmailAddress();
        AuthenticatedUserFlowData.getInstance().setAuthType(AuthenticatedUserFlowData.AuthType.ARM_LOGIN);
        Map map = new ArrayMap();
        // The elapsed time since the sign-up screen loaded is read before resetSignUpFlowData runs
        // further down. The int cast applies before the division, so seconds are taken from
        // truncated milliseconds: 12,345 ms gives "12". A gap longer than Integer.MAX_VALUE
        // milliseconds would wrap when cast.
        map.put(decodeString(374, encodedBytes[15], encodedBytes[8]), String.valueOf((int) (System.currentTimeMillis() - AuthenticatedUserFlowData.getInstance().getTimeOfSignUpScreenLoad()) / 1000));
        AnalyticsManager.reset();
        AnalyticsEvent event = AnalyticsEvent.SIGN_UP_SUCCESS;
        AuthenticatedUserFlowData.getInstance().resetSignUpFlowData();
        // Success is posted on EventBusHolder.eventBus, after the auth type is set and the flow
        // data is reset.
        EventBusHolder.eventBus.post(new SignUpSuccessEvent());
        ActionTracker.getInstance().track(ActionTracker.AuthState.SIGNED_UP, "");
        AnalyticsTracker.sendEnabledEvent(FlowStates.ChallengeStates.SIGN_UP);
    }

    @Override
    public final void failure(final RetrofitError error) {
        super.failure(error);
        String tag = SignUpManager.tag;
        decodeString(339, encodedBytes[33], encodedBytes[399]);
        error.getMessage();
        // errorBody from the base callback turns the error's body into the wallet-services
        // Response type. A null result leads to the generic error below.
        com.pelvinex.checkout.model.walletservices.external.common.Response response = (com.pelvinex.checkout.model.walletservices.external.common.Response) errorBody(error, com.pelvinex.checkout.model.walletservices.external.common.Response.class);
        ResponseStatus responseStatus = null;
        if (response != null) {
            responseStatus = response.getResponseStatus();
        }

        // No status means no code to match, so the user sees the generic enroll error, and no
        // analytics are sent on this path.
        if (responseStatus == null) {
            tag = SignUpManager.tag;
            decodeString(decodeKey & 931, 62, encodedBytes[31]);
            EventBus.getDefault().post(new SignUpFailedEvent(R.string.com_pelvinex_checkout_error_enroll_generic));
        } else {
            String code = responseStatus.getCode();
            // The code is compared case-insensitively against each decoded constant in turn, and
            // the first match picks the message. Two different codes both lead to the
            // password-conflict message. An unmatched code, like an empty one, falls back to the
            // generic enroll error.
            if (!TextUtils.isEmpty(code)) {
                if (code.equalsIgnoreCase(decodeString(encodedBytes[75], -encodedBytes[239], encodedBytes[63]))) {
                    tag = SignUpManager.tag;
                    decodeString(encodedBytes[10], encodedBytes[108], encodedBytes[63]);
                    EventBus.getDefault().post(new SignUpFailedEvent(R.string.com_pelvinex_checkout_error_invalid_password));
                } else if (code.equalsIgnoreCase(decodeString(107, -encodedBytes[239], encodedBytes[63]))) {
                    tag = SignUpManager.tag;
                    decodeString(decodeKey - 3, encodedBytes[63], encodedBytes[63]);
                    EventBus.getDefault().post(new SignUpFailedEvent(R.string.com_pelvinex_checkout_error_password_conflict));
                } else if (code.equalsIgnoreCase(decodeString(115, -encodedBytes[239], encodedBytes[63]))) {
                    tag = SignUpManager.tag;
                    decodeString(131, 59, encodedBytes[63]);
                    EventBus.getDefault().post(new SignUpFailedEvent(R.string.com_pelvinex_checkout_error_unable_to_process_request));
                } else if (code.equalsIgnoreCase(decodeString(123, -encodedBytes[239], encodedBytes[63]))) {
                    tag = SignUpManager.tag;
                    decodeString(decodeKey & 958, encodedBytes[93], encodedBytes[63]);
                    EventBus.getDefault().post(new SignUpFailedEvent(R.string.com_pelvinex_checkout_error_password_conflict));
                } else if (code.equalsIgnoreCase(decodeString(456, -encodedBytes[239], encodedBytes[63]))) {
                    tag = SignUpManager.tag;
                    decodeString(encodedBytes[205], decodeKey & 62, encodedBytes[63]);
                    EventBus.getDefault().post(new SignUpFailedEvent(R.string.com_pelvinex_checkout_error_enroll_generic));
                } else {
                    tag = SignUpManager.tag;
                    decodeString(decodeKey & 346, encodedBytes[33], encodedBytes[31]);
                    EventBus.getDefault().post(new SignUpFailedEvent(R.string.com_pelvinex_checkout_error_enroll_generic));
                }
            } else {
                tag = SignUpManager.tag;
                decodeString(358, decodeKey & 331, encodedBytes[24]);
                EventBus.getDefault().post(new SignUpFailedEvent(R.string.com_pelvinex_checkout_error_enroll_generic));
            }

            // Reached only when a status object existed, whatever its code, so response is
            // non-null for the helper calls below.
            AnalyticsTracker.sendDisabledEvent(FlowStates.ChallengeStates.SIGN_UP);
            AnalyticsTracker.sendCodeEvent(SignUpManager.getResponseStatusCode(response), SignUpManager.getResponseMessage(response), FlowStates.ChallengeStates.SIGN_UP.getSubject());
        }

    }

    // Decodes a string from encodedBytes, starting after the given index.
    private static String decodeString(int index, int value, int seed) {
        value = 90 - value;
        index += 4;
        byte[] data = encodedBytes;
        byte[] out = new byte[value];
        int last = value - 1;
        value = 86 - seed;
        int pos = 0;

        while (true) {
            int next = pos + 1;
            ++index;
            out[pos] = (byte) value;
            if (pos == last) {
                return (new String(out, 0)).intern();
            }

            value += data[index];
            value -= 2;
            pos = next;
        }
    }

}
