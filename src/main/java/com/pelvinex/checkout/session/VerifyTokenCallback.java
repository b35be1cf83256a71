/*
 * Handles the reply to the forgot-password token check sent by ForgotPasswordController and turns
 * it into bus events. On success it replaces the stored challenge data and then signals a
 * challenge, the create-password step or a login failure. On failure it reads the error body's
 * status and code to pick a code-mismatch message, code expiry, device lock or a generic error.
 */
package com.pelvinex.checkout.session;

import android.text.TextUtils;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.event.DeviceLockedEvent;
import com.pelvinex.checkout.event.createNewPassword.CreatePasswordEvent;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordCodeExpiredEvent;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordVerifyCodeServerErrorEvent;
import com.pelvinex.checkout.event.login.ChallengeEvent;
import com.pelvinex.checkout.event.login.LoginFailedEvent;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.model.api.LoginResponse;
import com.pelvinex.checkout.model.walletservices.external.common.ResponseStatus;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

final class VerifyTokenCallback extends ResponseHeaderCallback<LoginResponse> {

    /**
     * The controller whose request this callback answers; it is set once by the constructor.
     */
    private ForgotPasswordController controller;

    VerifyTokenCallback(ForgotPasswordController controller) { this.controller = controller; }

    @Override
    public final void success(LoginResponse loginResponse, Response response) {

        super.success(loginResponse, response);
        // A null body or null status counts as a failed login, as in the else branch.
        if (loginResponse != null && loginResponse.getStatus() != null) {
            // The old challenge data is cleared before the new reply is stored, so no data from an
            // earlier attempt stays behind.
            ChallengeDataStore.clear();
            ChallengeDataStore.store(loginResponse);
            switch (loginResponse.getStatus()) {
                // CHALLENGE is tagged with source VERIFY_TOKEN so the challenge flow knows this
                // came from the reset-code check.
                case CHALLENGE:
                    ChallengeEvent challengeEvent = new ChallengeEvent(loginResponse.getChallengeInfo());
                    challengeEvent.setChallengeSource(ChallengeEvent.ChallengeSource.VERIFY_TOKEN);
                    EventBusHolder.bus.post(challengeEvent);
                    break;
                case SUCCESS:
                    EventBusHolder.bus.post(new CreatePasswordEvent());
                    break;
                // Any status other than CHALLENGE or SUCCESS posts the generic sign-in error.
                default:
                    new StringBuilder().append(decodeString(encodedStrings3[31], encodedStrings3[71], encodedStrings3[71] | 0x35)).append(response);
                    EventBus.getDefault().post(new LoginFailedEvent(R.string.com_pelvinex_checkout_error_sign_in_genric, null));
            }
        } else {
            new StringBuilder().append(decodeString(encodedStrings3[31], encodedStrings3[71], encodedStrings3[71] | 0x35)).append(response);
            EventBus.getDefault().post(new LoginFailedEvent(R.string.com_pelvinex_checkout_error_sign_in_genric, null));
        }
    }

    @Override
    public final void failure(RetrofitError error) {

        super.failure(error);
        decodeString(99, encodedStrings3[1], encodedStrings3[2]);
        error.getMessage();

        // Parses the error body. If there is none, or it has no status, the generic verify-code
        // error is posted.
        com.pelvinex.checkout.model.walletservices.external.common.Response data = (com.pelvinex.checkout.model.walletservices.external.common.Response) errorBody(error, com.pelvinex.checkout.model.walletservices.external.common.Response.class);
        ResponseStatus mResponseStatus = null;

        if (data != null) {
            mResponseStatus = data.getResponseStatus();
        }

        if (mResponseStatus == null) {
            EventBus.getDefault().post(new ForgotPasswordVerifyCodeServerErrorEvent(R.string.com_pelvinex_checkout_error_something_went_wrong));

        } else {
            decodeString(53, encodedStrings3[28], encodedStrings3[71]);
            mResponseStatus.getStatus();
            // The mismatch and expiry codes are matched on the code alone, whatever the status.
            // Device lock also needs status 423. Each code string comes out 9 characters long,
            // since lengthSeed 23 gives 55 - 46.
            if (!TextUtils.isEmpty(mResponseStatus.getCode()) &&
                    mResponseStatus.getCode().equals(decodeString(139,23,54))) {

                EventBus.getDefault().post(new ForgotPasswordVerifyCodeServerErrorEvent(R.string.com_pelvinex_checkout_tv_otp_resetcode_notmatch));

            } else if (!TextUtils.isEmpty(mResponseStatus.getCode()) &&
                    (mResponseStatus.getCode().equals(decodeString(147,23,54)))) {

                EventBusHolder.bus.post(new ForgotPasswordCodeExpiredEvent());

            } else if ((mResponseStatus.getStatus() == 423) && !TextUtils.isEmpty(mResponseStatus.getCode()) &&
                    (mResponseStatus.getCode().equals(decodeString(131,23,54)))) {

                EventBusHolder.bus.post(new DeviceLockedEvent());
            } else {
                // An unmatched status and code pair gives the generic verify-code error.
                EventBus.getDefault().post(new ForgotPasswordVerifyCodeServerErrorEvent(R.string.com_pelvinex_checkout_error_something_went_wrong));
            }
        }
    }

    /**
     * Builds a string of 55 - 2 * lengthSeed characters. The first character is valueSeed + 32,
     * and each later one adds the entry at offsetSeed + 5 onward, kept to 8 bits. For example
     * lengthSeed 20 gives 15 characters.
     */
    private static String decodeString(int offsetSeed, int lengthSeed, int valueSeed)
    {
        int length = 55 - lengthSeed * 2;
        byte[] table = encodedStrings3;
        int pos = -1;
        int index = offsetSeed + 4;
        int value = valueSeed + 32;
        byte[] result = new byte[length];
        int last = length - 1;
        while (true)
        {
            pos++;
            result[pos] = (byte) value;
            index++;
            if (pos == last) {
                return new String(result, 0).intern();
            }
            value += table[index];
        }
    }

    private static final byte[] encodedStrings3 = new byte[] {6, 11, 38, -2, 25, -3, 3, 1, 8, -9, -78, 44, 35, -8, 2, 5, -78,
            51, 33, -19, 19, 1, -2, -83, 82, -13, -2, 2, 4, 13, -17, -1, -68, 70, 12, -3, -2,
            -77, 66, -1, 2, 8, -75, 69, 9, -10, -68, 83, -14, 13, 4, -13, -6, 2, 14, -83, 26,
            -26, 83, -14, 9, -10, -30, 41, 3, -11, 8, 5, -36, 17, 18, 0, 4, -8, 3, -14, -68,
            70, -5, 8, 3, 9, -3, -13, -69, 82, -13, 14, -3, -1, -1, 5, -14, -69, 67, 12, -11,
            1, -69, 73, 10, -83, 26, -26, 41, 3, -11, 8, 5, -36, 17, 18, 0, 4, -8, 3, -14,
            -68, 70, -5, 8, 3, 9, -3, -13, -69, 82, -13, 14, -3, -1, -1, 5, -14, -43, -26,
            -9, -6, -26, 3, 0, 2, 7, 0, -9, -6, -26, 3, 0, 2, -1, 3, -9, -6, -26, 3, 0, 2, -1, 7
    };
}
