/*
 * Signs the user in and reports the outcome as events rather than a return value. login picks one
 * of two service calls from the password and the remembered refresh token, records the auth type
 * in the shared flow data, and gives both calls the same LoginCallback. The callback stores the
 * answer in ChallengeDataStore and keeps any new tokens. Then, by the answer's status, it either
 * finishes sign-in and asks for the intent call, or posts a challenge, terms, locked-device or
 * failure event.
 */
package com.pelvinex.checkout.session;

import android.text.TextUtils;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.event.DeviceLockedEvent;
import com.pelvinex.checkout.event.SendDeviceInfoEvent;
import com.pelvinex.checkout.event.login.AcceptTermsEvent;
import com.pelvinex.checkout.event.login.ChallengeEvent;
import com.pelvinex.checkout.event.login.LoginFailedEvent;
import com.pelvinex.checkout.event.reviewandcontinue.SetIntentCallEvent;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.RememberedData;
import com.pelvinex.checkout.model.api.LoginRequest;
import com.pelvinex.checkout.model.api.LoginResponse;
import com.pelvinex.checkout.model.api.dd.ContextTypeEnum;
import com.pelvinex.checkout.model.walletservices.external.common.Response;
import com.pelvinex.checkout.model.walletservices.external.common.ResponseStatus;

import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;
import retrofit.RetrofitError;

/**
 * A checkout session: its start during init, and the user's sign-in. A password signs in to the
 * account; an empty password with a remembered refresh token signs in by fingerprint.
 */
public final class SessionManager extends SdkComponent {

    // The service's status for an account locked after too many attempts.
    private static final int STATUS_LOCKED = 423;

    private static SessionManager instance;

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * The session's own init step: the SDK version check, which counts toward init completion.
     * The device's details are sent along.
     */
    public void start() {
        SdkVersionChecker.getInstance().checkSdkVersion();
        // Posted on the default bus; the details are sent by whatever handles SendDeviceInfoEvent.
        EventBus.getDefault().post(new SendDeviceInfoEvent());
    }

    public void login(final String username, String password, final boolean rememberMe) {
        // The username and remember flag ride in the callback because the outcome arrives later on
        // it.
        LoginCallback callback = new LoginCallback(username, rememberMe);
        String refreshToken = RememberedData.getInstance().getRefreshToken();
        // TextUtils.isEmpty treats null and "" alike, so the fingerprint path needs an empty
        // password and a stored token; an empty password without a token falls to the password
        // branch and posts the empty password.
        if (TextUtils.isEmpty(password) && !TextUtils.isEmpty(refreshToken)) {
            // The auth type set here is read back by the callback's terms case and by TermsUpdater
            // to choose its endpoint.
            AuthenticatedUserFlowData.getInstance().setAuthType(AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_FP);
            // A refresh-token grant in a parameter map, sent with the remembered device id in
            // place of the SDK token.
            Map<String, String> params = new HashMap<>();
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", refreshToken);
            params.put("username", username);
            ApiService.INSTANCE.getService().postLoginRefreshToken(DeviceProfiler.getInstance().getSessionId(),
                    CheckoutInitializer.getClientId(), RememberedData.getInstance().getDeviceId(), params, callback);
        } else {
            // ARM_LOGIN makes a terms answer use getTcEntryInfo and sends TermsUpdater to its
            // non-OAuth endpoint.
            AuthenticatedUserFlowData.getInstance().setAuthType(AuthenticatedUserFlowData.AuthType.ARM_LOGIN);
            LoginRequest request = new LoginRequest();
            request.setUserName(username);
            request.setPassword(password);
            request.setContext(createRequestContext(ContextTypeEnum.LOGIN, VisaLibrary.getInstance().getMerchantApiKey()));
            ApiService.INSTANCE.getService().postLogin(DeviceProfiler.getInstance().getSessionId(),
                    CheckoutInitializer.getClientId(), CheckoutInitializer.getToken(), request, callback);
        }
    }

    /**
     * Success opens the signed-in session and goes on to the purchase; a challenge or new terms
     * come first when the service asks for them.
     */
    private static final class LoginCallback extends ResponseHeaderCallback<LoginResponse> {
        private final String username;
        private final boolean rememberMe;

        LoginCallback(String username, boolean rememberMe) {
            this.username = username;
            this.rememberMe = rememberMe;
        }

        @Override
        public void success(LoginResponse loginResponse, retrofit.client.Response response) {
            super.success(loginResponse, response);
            // A body without a status gives the generic sign-in error, and nothing is stored.
            if (loginResponse == null || loginResponse.getStatus() == null) {
                EventBus.getDefault().post(new LoginFailedEvent(R.string.com_pelvinex_checkout_error_sign_in_genric, null));
                return;
            }
            // The answer is stored before any event below is posted, so challenge and terms
            // screens find it in ChallengeDataStore when they open.
            ChallengeDataStore.clear();
            ChallengeDataStore.store(loginResponse);
            AuthenticatedUserFlowData flowData = AuthenticatedUserFlowData.getInstance();
            flowData.getVmeUser().setUsername(username);
            // Tokens are kept whatever the status, so a later challenge or terms step can use
            // them; the refresh token is what login reads next time for the fingerprint path.
            if (!TextUtils.isEmpty(loginResponse.access_token)) {
                CheckoutInitializer.setAccessToken(loginResponse.access_token);
                RememberedData.getInstance().storeRefreshToken(loginResponse.refresh_token, getContext());
            }
            switch (loginResponse.getStatus()) {
                case SUCCESS:
                    // The remembered username changes only on full success.
                    if (rememberMe) {
                        RememberedData.getInstance().setRememberedUsername(username);
                    } else {
                        RememberedData.getInstance().storeUserUnremembered();
                    }
                    // Opens the authenticated session before the intent is requested; the empty id
                    // passed to track is dropped by ActionTracker.
                    AuthSessionManager.create().setToken(CheckoutInitializer.getToken());
                    ActionTracker.getInstance().track(ActionTracker.AuthState.SIGNED_IN, "");
                    EventBus.getDefault().post(new SetIntentCallEvent());
                    break;
                case CHALLENGE:
                    // Challenge, terms and locked events go on EventBusHolder.bus, while success
                    // and failure go on the default bus; a listener has to register on the
                    // matching bus.
                    EventBusHolder.bus.post(new ChallengeEvent(loginResponse.getChallengeInfo()));
                    break;
                case ACCEPT_NEW_TERMS:
                    // Password sign-ins read getTcEntryInfo, and both OAuth types read
                    // getTncEntryInfo.
                    EventBusHolder.bus.post(new AcceptTermsEvent(
                            flowData.getAuthType() == AuthenticatedUserFlowData.AuthType.ARM_LOGIN
                                    ? loginResponse.getTcEntryInfo() : loginResponse.getTncEntryInfo()));
                    break;
                default:
                    EventBus.getDefault().post(new LoginFailedEvent(R.string.com_pelvinex_checkout_error_sign_in_genric, null));
                    break;
            }
        }

        @Override
        public void failure(RetrofitError error) {
            super.failure(error);
            // The error body is parsed as a Response; with no body or no status, the generic error
            // goes out without a service message.
            Response body = (Response) errorBody(error, Response.class);
            ResponseStatus status = body != null ? body.getResponseStatus() : null;
            // 423 here is the status inside the body, not the HTTP code; it sends
            // DeviceLockedEvent instead of a failure event.
            if (status != null && status.getStatus() == STATUS_LOCKED) {
                EventBusHolder.bus.post(new DeviceLockedEvent());
            } else {
                EventBus.getDefault().post(new LoginFailedEvent(R.string.com_pelvinex_checkout_error_sign_in_genric,
                        status != null ? status.getMessage() : null));
            }
        }
    }
}
