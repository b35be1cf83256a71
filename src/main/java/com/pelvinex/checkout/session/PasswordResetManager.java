/*
 * Drives the create-new-password step of the reset flow through one shared instance. showOtpScreen
 * builds a CreatePasswordFragment for the current OTP user and puts it on screen. resetPassword
 * sends the new password to the reset endpoint with the session id, client id and token. Its
 * callback turns the reply into session, analytics and bus events: a SUCCESS status renames the
 * user and logs in with the new password, while failures become CreatePasswordServerErrorEvent or
 * ForgotPasswordCodeExpiredEvent. Two static decoders rebuild strings at run time from keyBytes
 * and messageBytes; these serve as a bundle key, a response code to compare against, and log text.
 */
package com.pelvinex.checkout.session;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.event.createNewPassword.CreatePasswordServerErrorEvent;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordCodeExpiredEvent;
import com.pelvinex.checkout.fragment.CreatePasswordFragment;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.RememberedData;
import com.pelvinex.checkout.model.CreateNewPasswordRequest;
import com.pelvinex.checkout.model.api.LoginResponse;
import com.pelvinex.checkout.model.walletservices.external.common.Response;
import com.pelvinex.checkout.model.walletservices.external.common.ResponseStatus;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;

public class PasswordResetManager extends SdkComponent {

    private static final String TAG = PasswordResetManager.class.getSimpleName();

    private static PasswordResetManager instance;

    /**
     * Created lazily on first call; nothing in this class clears it again.
     */
    public static PasswordResetManager getInstance() {
        if(instance == null) {
            instance = new PasswordResetManager();
        }
        return instance;
    }

    public static void showOtpScreen() {
        String username = AuthenticatedUserFlowData.getInstance().getCurrentOTPUserId();
        CreatePasswordFragment fragment = new CreatePasswordFragment();
        Bundle arguments = new Bundle();
        // The argument key is rebuilt by decodeString(-1) from keyBytes rather than held as a
        // constant.
        arguments.putString(decodeString(-1).intern(), username);
        fragment.setArguments(arguments);
        if (VisaActivity.getInstance() != null) {
            VisaActivity.getInstance().addFragmentToView(fragment, true);
        }

        // Registered with SdkComponent even when no VisaActivity instance exists to show it.
        SdkComponent.addFragment(fragment);
    }


    public final void resetPassword(FragmentActivity activity, final String username, final String password) {
        // Only the new password goes in the request body; the username parameter is used only
        // after a successful reply.
        CreateNewPasswordRequest createNewPasswordRequest = new CreateNewPasswordRequest();
        createNewPasswordRequest.setNewPassword(password);
        ResponseHeaderCallback callback = new ResponseHeaderCallback() {
            @Override
            public final void success(final Object o, final retrofit.client.Response response) {
                // The cast assumes the body was parsed as LoginResponse; any other type throws
                // ClassCastException before super.success runs.
                LoginResponse loginResponse = (LoginResponse) o;
                super.success(loginResponse, response);
                // Set for every parsed reply, whatever its status, before the status is looked at.
                AuthenticatedUserFlowData.getInstance().setPasswordChanged(true);
                if (loginResponse.getStatus() != null) {
                    // Only SUCCESS updates the user, signs in with the new password and sends the
                    // enabled event. Any other status does nothing here.
                    switch (loginResponse.getStatus()) {
                        case SUCCESS:
                            AuthenticatedUserFlowData.getInstance().getVmeUser().setUsername(username);
                            // The third argument carries over whether a username is currently
                            // remembered.
                            SessionManager.getInstance().login(username, password, RememberedData.getInstance().hasRememberedUsername());
                            AnalyticsTracker.sendEnabledEvent(FlowStates.ChallengeStates.CREATE_PASSWORD);
                            break;
                        default:
                            break;
                    }
                } else {
                    byte seed = messageBytes[31];
                    new StringBuilder().append(decodeMessage(23, seed, seed & 0xf).intern()).append(loginResponse);
                    // A reply without a status counts as a failed step. The disabled event is
                    // sent, along with a code event built from the response's status code and
                    // message, and no login happens.
                    AnalyticsTracker.sendDisabledEvent(FlowStates.ChallengeStates.CREATE_PASSWORD);
                    AnalyticsTracker.sendCodeEvent(getResponseStatusCode(loginResponse), getResponseMessage(loginResponse), FlowStates.ChallengeStates.CREATE_PASSWORD.getSubject());
                }
            }

            @Override
            public final void failure(final RetrofitError error) {
                super.failure(error);
                decodeMessage(messageBytes[34], 53, messageBytes[66]).intern();
                error.getMessage();

                // errorBody parses the error's body as the common Response type. When that yields
                // null, or the parsed body has no status, the generic error message is posted.
                Response genericFailure = (Response) errorBody(error, Response.class);
                ResponseStatus responseStatus = null;
                if (genericFailure != null) {
                    responseStatus = genericFailure.getResponseStatus();
                }

                if (responseStatus == null) {
                    EventBus.getDefault().post(new CreatePasswordServerErrorEvent(R.string.com_pelvinex_checkout_error_something_went_wrong));
                } else {
                    // A code equal to the decoded string marks the reset code as expired. That
                    // event goes to EventBusHolder.INSTANCE rather than the default bus, and the
                    // early return stops the analytics below from being sent a second time.
                    if (!TextUtils.isEmpty(responseStatus.getCode()) && responseStatus.getCode().equals((decodeMessage(messageBytes[66], messageBytes[66] | 0x55, (messageBytes[66] | 0x55) & 0x38).intern()))) {
                        EventBusHolder.INSTANCE.post(new ForgotPasswordCodeExpiredEvent());
                        FlowStates.ChallengeStates state = FlowStates.ChallengeStates.CREATE_PASSWORD;
                        AnalyticsTracker.sendDisabledEvent(state);
                        AnalyticsTracker.sendCodeEvent(responseStatus != null ? responseStatus.getStatus() : -1, responseStatus != null ? responseStatus.getMessage() : "", state.getSubject());
                        return;
                    }

                    // Status 406 maps to the must-change-password message, and every other status
                    // maps to the generic one.
                    if (responseStatus.getStatus() == 406) {
                        EventBus.getDefault().post(new CreatePasswordServerErrorEvent(R.string.com_pelvinex_checkout_error_password_must_change));
                    } else {
                        EventBus.getDefault().post(new CreatePasswordServerErrorEvent(R.string.com_pelvinex_checkout_error_something_went_wrong));
                    }
                }
                // Reached for every failure except the expired-code case; with no status, the code
                // event carries -1 and an empty message.
                FlowStates.ChallengeStates state = FlowStates.ChallengeStates.CREATE_PASSWORD;
                AnalyticsTracker.sendDisabledEvent(state);
                AnalyticsTracker.sendCodeEvent(responseStatus != null ? responseStatus.getStatus() : -1, responseStatus != null ? responseStatus.getMessage() : "", state.getSubject());

            }
        };

        // Retrofit runs this call with the callback above; the session id comes from
        // DeviceProfiler, and the client id and token come from CheckoutInitializer.
        ApiService.INSTANCE.getService().postResetPassword(DeviceProfiler.getInstance().getSessionId(), CheckoutInitializer.getClientId(), CheckoutInitializer.getToken(), createNewPasswordRequest, callback);
    }

    private static final byte[] keyBytes = new byte[]{84,-45,-55,58,-5,7,-20,34,-34};

    private static final byte[] messageBytes = {112, 34, 99, 84, 25, -3, 3, 1, 8, -9, -78, 44, 35, -8, 2, 5, -78, 51, 33,
            -19, 19, 1, -2, -83, 82, -13, -2, 2, 4, 13, -17, -1, -68, 70, 12, -3, -2, -77, 66, -1, 2, 8, -75,
            69, 9, -10, -68, 83, -14, 13, 4, -13, -6, 2, 14, -83, 26, -26, 41, 3, -11, 8, 5, -36, 17, 18, 0, 4,
            -8, 3, -14, -68, 70, -5, 8, 3, 9, -3, -13, -69, 82, -13, 14, -3, -1, -1, 5, -14, -43, -26, -9, -6,
            -26, 3, 0, 2, -1, 7};

    // Decodes a six-character string from keyBytes.
    private static String decodeString(int index) {
        // The first character is 117, and each of the next five is the previous value minus
        // keyBytes[index + 5 + i] minus 7, for i from 0 to 4. With index -1 that reads keyBytes[4]
        // through keyBytes[8], so index must lie between -5 and -1 to stay inside the nine-byte
        // table.
        byte[] table = keyBytes;
        byte[] resultBytes = new byte[6];
        int position = index + 4;
        int value = 117;
        int count = 0;
        while (true) {
            resultBytes[count] = (byte) value;
            if (count == 5) {
                // String(byte[], int hibyte) with hibyte 0 makes each char the byte's unsigned
                // value, so no charset is involved and negative bytes become chars 128 to 255.
                return new String(resultBytes, 0);
            }
            position++;
            byte step = table[position];
            count++;
            value = value - step - 7;
        }
    }

    // Decodes a string from messageBytes.
    private static String decodeMessage(int lengthSeed, int offset, int valueSeed) {
        // The first character is valueSeed + 70, and each next one adds the following messageBytes
        // entry, starting at offset + 5. Example: lengthSeed 23 gives 55 characters built from 54
        // bytes, messageBytes[offset + 5] through messageBytes[offset + 58].
        int count = -1;
        byte[] table = messageBytes;
        int position = offset + 4;
        // lengthSeed must be at least -4, which gives a single character; -5 makes the length
        // negative and array creation throws NegativeArraySizeException.
        int length = lengthSeed * 2 + 9;
        int value = valueSeed + 70;
        byte[] resultBytes = new byte[length];
        int last = length - 1;
        while (true) {
            count++;
            resultBytes[count] = (byte) value;
            position++;
            if (count == last) {
                return new String(resultBytes, 0);
            }
            // The byte cast above keeps only the low eight bits, so the running sum may grow past
            // a byte without affecting the result.
            value += table[position];
        }
    }
}
