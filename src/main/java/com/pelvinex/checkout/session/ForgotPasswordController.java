/*
 * Drives the forgot-password and reset-code flow. The show methods put a fragment on screen with
 * the user id, and sometimes a resend flag, in its argument Bundle. The onEvent subscribers,
 * registered on the default EventBus by getInstance, send the lost-password and verify-token calls
 * through ApiService. Success stores the user id in AuthenticatedUserFlowData, where showOtpScreen
 * and showOtpVerifyScreen read it back. Results and errors go out as events on EventBusHolder.bus
 * or EventBus.getDefault(), and VerifyTokenCallback handles the token-check reply.
 */
package com.pelvinex.checkout.session;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.VisaPaymentInfo;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.event.DeviceLockedEvent;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordCodeSentSuccessEvent;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordReSendInstructionsClickedEvent;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordSendInstructionsClickedEvent;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordServerErrorEvent;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordVerifyCodeClickedEvent;
import com.pelvinex.checkout.fragment.ForgotPasswordCodeExpiredFragment;
import com.pelvinex.checkout.fragment.ForgotPasswordCodeNotSentFragment;
import com.pelvinex.checkout.fragment.ForgotPasswordUserIdFragment;
import com.pelvinex.checkout.fragment.VerifyCodeFragment;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.api.UserLostPasswordRequest;
import com.pelvinex.checkout.model.api.UserLostPasswordResponse;
import com.pelvinex.checkout.model.api.dd.ContextTypeEnum;
import com.pelvinex.checkout.model.api.dd.RequestContext;
import com.pelvinex.checkout.model.api.dd.RiskEventSubTypeEnum;
import com.pelvinex.checkout.model.api.dd.VerifyForgotPasswordTokenRequest;
import com.pelvinex.checkout.model.walletservices.external.common.ResponseStatus;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotPasswordController extends SdkComponent {

    static final String TAG = ForgotPasswordController.class.getSimpleName();

    /**
     * Table read by decodeText. Each entry is subtracted from the running character value, and 5
     * is added back at each step.
     */
    private static final byte[] decodeTable = {46, 62, -108, 76, -48, 19, -4, 15, 35, -36, 2, 16, -3, 0, 41, -12,
            -13, 5, 1, 13, 2, 19, 47, 31, 16, -2, -3, 42, -14, -9, 19, -4, 15, 38, -39, 6,
            13, 2, -4, 10, 17, -14, 16, -1, 6, 7, 19, -8, 46, -22, -5, 37, -17, 7, -2, 42,
            -32, 38, -29, 16, 4, -2, 9, 0
    };

    private static ForgotPasswordController instance;
    /**
     * Last user id passed to or read by a show method; volatile because it is written from more
     * than one entry point.
     */
    private volatile String userId;

    /**
     * Makes a new instance and registers it whenever there is none or the current one has been
     * unregistered from the default EventBus, so the onEvent methods are always wired to the
     * returned object.
     */
    public static ForgotPasswordController getInstance() {

        if ((instance == null) || !EventBus.getDefault().isRegistered(instance)) {
            instance = new ForgotPasswordController();
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    public final void showVerifyCodeScreen(String userId, boolean isReSend, boolean makeUserIdBlank) {

        this.userId = userId;
        ForgotPasswordUserIdFragment verifyCodeFragment = new ForgotPasswordUserIdFragment();

        final Bundle verifyCodeBundle = new Bundle();
        // The same decoded key holds the user id in all four show methods; makeUserIdBlank stores
        // an empty string instead, while the field above still keeps the real id.
        verifyCodeBundle.putString(decodeText(decodeTable[40], -decodeTable[12], -decodeTable[12] | 0x40), (makeUserIdBlank) ? "" : userId);
        // The resend flag's key is decoded from different seeds than the one in showOtpScreen,
        // matching the fragment class that reads it.
        verifyCodeBundle.putBoolean(decodeText(-decodeTable[15], decodeTable[39], 55), isReSend);
        verifyCodeFragment.setArguments(verifyCodeBundle);

        // With no activity the fragment is not displayed, but it is still registered below.
        if (null != VisaActivity.getInstance()) {
            VisaActivity.getInstance().addFragmentToView(verifyCodeFragment, true);
        }

        SdkComponent.addFragment(verifyCodeFragment);
    }

    public final void showOtpScreen(boolean isReSend) {

        // Reads the id that the lost-password success callback stored, so it is only meaningful
        // after that call has succeeded.
        this.userId = AuthenticatedUserFlowData.getInstance().getCurrentOTPUserId();
        VerifyCodeFragment verifyCodeFragment = new VerifyCodeFragment();

        final Bundle verifyCodeBundle = new Bundle();
        verifyCodeBundle.putString(decodeText(decodeTable[40], -decodeTable[12], -decodeTable[12] | 0x40), userId);
        verifyCodeBundle.putBoolean(decodeText(decodeTable[33], decodeTable[5], 65), isReSend);
        verifyCodeFragment.setArguments(verifyCodeBundle);

        if (null != VisaActivity.getInstance()) {
            VisaActivity.getInstance().addFragmentToView(verifyCodeFragment, true);
        }

        SdkComponent.addFragment(verifyCodeFragment);
    }

    /**
     * Same Bundle and display pattern as showVerifyCodeScreen, but with only the user id and no
     * resend flag.
     */
    public final void showCodeNotSentScreen(String userId) {

        this.userId = userId;
        ForgotPasswordCodeNotSentFragment codeNotSentFragment = new ForgotPasswordCodeNotSentFragment();

        final Bundle createNewPasswordBundle = new Bundle();
        createNewPasswordBundle.putString(decodeText(decodeTable[40], -decodeTable[12], -decodeTable[12] | 0x40), this.userId);
        codeNotSentFragment.setArguments(createNewPasswordBundle);

        if (null != VisaActivity.getInstance()) {
            VisaActivity.getInstance().addFragmentToView(codeNotSentFragment, true);
        }

        SdkComponent.addFragment(codeNotSentFragment);
    }

    /**
     * Uses the stored OTP user id like showOtpScreen, but opens the code-expired fragment.
     */
    public final void showOtpVerifyScreen() {

        this.userId = AuthenticatedUserFlowData.getInstance().getCurrentOTPUserId();
        ForgotPasswordCodeExpiredFragment codeExpiredFragment = new ForgotPasswordCodeExpiredFragment();

        final Bundle createNewPasswordBundle = new Bundle();
        createNewPasswordBundle.putString(decodeText(decodeTable[40], -decodeTable[12], -decodeTable[12] | 0x40), this.userId);
        codeExpiredFragment.setArguments(createNewPasswordBundle);

        if (null != VisaActivity.getInstance()) {
            VisaActivity.getInstance().addFragmentToView(codeExpiredFragment, true);
        }

        SdkComponent.addFragment(codeExpiredFragment);
    }

    /**
     * EventBus subscriber: sends the entered activation token for verification, and
     * VerifyTokenCallback turns the reply into events.
     */
    public void onEvent(ForgotPasswordVerifyCodeClickedEvent event) {

        getContext();
        final String userId = event.getUserId();
        final String activationToken = event.getActivationToken();

        VerifyForgotPasswordTokenRequest verifyForgotPasswordTokenRequest = new VerifyForgotPasswordTokenRequest();
        verifyForgotPasswordTokenRequest.setUserName(userId);
        verifyForgotPasswordTokenRequest.setActivationToken(activationToken);

        VisaPaymentInfo visaPaymentInfo = VisaLibrary.getInstance().getPaymentInfo();
        // The merchant API key goes into the risk context only when both the payment info and its
        // merchant info exist; otherwise the context is made with null.
        RequestContext requestContext = (null != visaPaymentInfo && null != visaPaymentInfo.getVisaMerchantInfo())? createRequestContext(ContextTypeEnum.FORGOT_PASSWORD, visaPaymentInfo.getVisaMerchantInfo().getMerchantApiKey())
                : createRequestContext(ContextTypeEnum.FORGOT_PASSWORD,null);
        requestContext.setEventSubType(RiskEventSubTypeEnum.Verify);
        verifyForgotPasswordTokenRequest.setContext(requestContext);
        VerifyTokenCallback vtc = new VerifyTokenCallback(this);
        // The session id comes from DeviceProfiler and the client id and token from
        // CheckoutInitializer, so both must be set up before this call.
        ApiService.INSTANCE.getService().postLostPasswordVerifyToken(DeviceProfiler.getInstance().getSessionId(),
                CheckoutInitializer.getClientId(), CheckoutInitializer.getToken(), decodeText(decodeTable[13], decodeTable[13], decodeTable[13]), verifyForgotPasswordTokenRequest, vtc);
    }


    /**
     * The first send and the resend both go through sendLostPasswordRequest; only the flag
     * differs, and it comes back in the success event.
     */
    public void onEvent(ForgotPasswordSendInstructionsClickedEvent event) {

        getContext();
        sendLostPasswordRequest(event.getUserId(), false);
    }

    public void onEvent(ForgotPasswordReSendInstructionsClickedEvent event) {

        getContext();
        sendLostPasswordRequest(event.getUserId(), true);
    }

    /**
     * Builds and posts the lost-password request. The anonymous callback moves the flow on:
     * success records the user for the OTP screens, and failure maps the server status and code to
     * an error or lock event.
     */
    private void sendLostPasswordRequest(String userId, final boolean isReSend) {

        decodeText(58, 18, -decodeTable[15]);
        UserLostPasswordRequest userLostPasswordRequest = new UserLostPasswordRequest();
        userLostPasswordRequest.setUserName(userId);
        userLostPasswordRequest.setSessionId(DeviceProfiler.getInstance().getSessionId());
        VisaPaymentInfo visaPaymentInfo = VisaLibrary.getInstance().getPaymentInfo();
        RequestContext requestContext = (null != visaPaymentInfo && null != visaPaymentInfo.getVisaMerchantInfo())? createRequestContext(ContextTypeEnum.FORGOT_PASSWORD, visaPaymentInfo.getVisaMerchantInfo().getMerchantApiKey())
                : createRequestContext(ContextTypeEnum.FORGOT_PASSWORD,null);
        // Risk sub-type Password here, where the token check uses Verify.
        requestContext.setEventSubType(RiskEventSubTypeEnum.Password);
        userLostPasswordRequest.setContext(requestContext);

        // A final copy of the parameter so the anonymous callback can capture it.
        final String userId1 = userId;

        final ResponseHeaderCallback<UserLostPasswordResponse> responseCallback = new ResponseHeaderCallback<UserLostPasswordResponse>() {

            @Override
            public final void success(UserLostPasswordResponse userLostPasswordResponse, Response response) {
                super.success(userLostPasswordResponse, response);
                // Clears any access token and switches the auth type to ARM_LOGIN before the OTP
                // step.
                CheckoutInitializer.setAccessToken(null);
                AuthenticatedUserFlowData.getInstance().setAuthType(AuthenticatedUserFlowData.AuthType.ARM_LOGIN);
                new StringBuilder().append(decodeString(encodedStrings[130], encodedStrings[123], encodedStrings[17])).append(userLostPasswordResponse);
                // showOtpScreen and showOtpVerifyScreen later read this value.
                AuthenticatedUserFlowData.getInstance().setCurrentOTPUserId(userId1);
                ForgotPasswordCodeSentSuccessEvent forgotPasswordCodeSentSuccessEvent = new ForgotPasswordCodeSentSuccessEvent(isReSend);
                // The success event goes to EventBusHolder.bus, while the server errors below go
                // to EventBus.getDefault().
                EventBusHolder.bus.post(forgotPasswordCodeSentSuccessEvent);
            }

            @Override
            public final void failure(RetrofitError error) {
                super.failure(error);
                decodeString(87, decodeSeed & 0x7f, encodedStrings[17]);
                error.getMessage();

                // Parses the error body as a common Response. With no body or no status, the
                // generic error below is posted.
                com.pelvinex.checkout.model.walletservices.external.common.Response data = (com.pelvinex.checkout.model.walletservices.external.common.Response) errorBody(error, com.pelvinex.checkout.model.walletservices.external.common.Response.class);
                ResponseStatus mResponseStatus = null;
                if (data != null) {
                    mResponseStatus = data.getResponseStatus();
                }

                if (mResponseStatus == null) {
                    EventBus.getDefault().post(new ForgotPasswordServerErrorEvent(R.string.com_pelvinex_checkout_error_something_went_wrong));

                } else {
                    decodeString(decodeSeed & 0x3ef, 38, encodedStrings[17]);
                    mResponseStatus.getStatus();
                    // Each special case needs both the HTTP-style status and a matching non-empty
                    // code. 404 gives the not-found message, and 412 or 403 with their own codes
                    // lock the device.
                    if ((mResponseStatus.getStatus() == 404) && !TextUtils.isEmpty(mResponseStatus.getCode()) &&
                            (mResponseStatus.getCode().equals(decodeString(encodedStrings[122] - 1, encodedStrings[17], encodedStrings[43])))) {
                        EventBus.getDefault().post(new ForgotPasswordServerErrorEvent(R.string.com_pelvinex_checkout_tv_forgotPassword_error_not_found));

                    } else if ((mResponseStatus.getStatus() == 412) && !TextUtils.isEmpty(mResponseStatus.getCode()) &&
                            (mResponseStatus.getCode().equals(decodeString(encodedStrings[17], encodedStrings[17], encodedStrings[43])))) {

                        EventBusHolder.bus.post(new DeviceLockedEvent());
                    } else if ((mResponseStatus.getStatus() == 403) && !TextUtils.isEmpty(mResponseStatus.getCode()) &&
                            (mResponseStatus.getCode().equals(decodeString(95, encodedStrings[17], encodedStrings[43])))) {

                        EventBusHolder.bus.post(new DeviceLockedEvent());
                    } else {
                        // Any other status and code pair falls back to the generic error.
                        EventBus.getDefault().post(new ForgotPasswordServerErrorEvent(R.string.com_pelvinex_checkout_error_something_went_wrong));
                    }
                }
            }
        };

        // Same headers as the token check. The callback above runs when the reply arrives.
        ApiService.INSTANCE.getService().postLostPassword(DeviceProfiler.getInstance().getSessionId(),
                CheckoutInitializer.getClientId(), CheckoutInitializer.getToken(), decodeText(decodeTable[13], decodeTable[13], decodeTable[13]), userLostPasswordRequest, responseCallback);
    }

    /**
     * Builds a string of lengthSeed + 3 characters, reading decodeTable from index 62 -
     * offsetSeed. The first character is valueSeed + 50, and each later one is previous - entry +
     * 5, kept to 8 bits. lengthSeed must be at least -2: -3 gives a zero-length array whose first
     * write throws, and the reads must stay within the 64 entries.
     */
    private static String decodeText(int offsetSeed, int lengthSeed, int valueSeed)
    {
        int length = lengthSeed + 3;
        byte[] table = decodeTable;
        byte[] result = new byte[length];
        int value = valueSeed + 50;
        int index = 62 - offsetSeed;
        int pos = 0;
        while (true)
        {
            int next = pos + 1;
            result[pos] = (byte) value;
            if (next == length) {
                return new String(result, 0).intern();
            }
            byte delta = table[index];
            index++;
            value = value - delta + 5;
            pos = next;
        }
    }

    // decodes strings for the lost password callback
    private static String decodeString(int offsetSeed, int lengthSeed, int valueSeed)
    {
        // Gives lengthSeed + 9 characters. The index is incremented before each read, so the first
        // entry used is 145 - offsetSeed.
        int index = 144 - offsetSeed;
        int length = lengthSeed + 9;
        // Start value for the first character. Later characters add table entries, and the byte
        // cast keeps the low 8 bits.
        int value = valueSeed * 54 + 32;
        byte[] table = encodedStrings;
        int pos = -1;
        byte[] result = new byte[length];
        int last = length - 1;
        while (true)
        {
            pos++;
            result[pos] = (byte) value;
            if (pos == last) {
                return new String(result, 0).intern();
            }
            index++;
            value += table[index];
        }
    }

    /**
     * Delta table for decodeString in this class. Each entry is added to the running character
     * value.
     */
    private static final byte[] encodedStrings = new byte[] {110, -49, 71, -112, 83, -14, 9, -10, -30, 41, 3, -11, 8, 5,
            -36, 17, 18, 0, 4, -8, 3, -14, -68, 70, -5, 8, 3, 9, -3, -13, -69, 82, -13, 14, -3, -1, -1, 5, -14, -69,
            67, 12, -11, 1, -69, 73, 10, -83, 26, -26, -9, -6, -26, 3, 0, 2, -2, 1, 83, -14, 9, -10, -30, 41, 3, -11,
            8, 5, -36, 17, 18, 0, 4, -8, 3, -14, -68, 70, -5, 8, 3, 9, -3, -13, -69, 82, -13, 14, -3, -1, -1, 5, -14,
            -43, -26, -9, -6, -26, 3, 0, 2, 7, -2, 83, -14, 9, -10, -30, 41, 3, -11, 8, 5, -36, 17, 18, 0, 4, -8, 3,
            -14, -68, 51, 34, -18, 0, 2, 14, 0, -83, 42, 9, -4, -1, -46, 82, -13, 14, -3, -1, -1, 5, -14, -43, -26,
            -9, -6, -26, 3, 0, 2, 7, 0
    };

    /**
     * Used only masked: decodeSeed & 0x7f is 29 and decodeSeed & 0x3ef is 141.
     */
    private static int decodeSeed = 157;
}
