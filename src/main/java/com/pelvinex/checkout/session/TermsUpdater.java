/*
 * Records the user's acceptance of updated terms and, after any success, asks for the intent call.
 * createRequest turns terms entries into a list of GUIDs. acceptTerms chooses the OAuth or the
 * plain endpoint from the auth type that login recorded. On the default bus it then posts either
 * SetIntentCallEvent or a failure event, and any new tokens replace the stored ones first.
 */
package com.pelvinex.checkout.session;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.event.reviewandcontinue.SetIntentCallEvent;
import com.pelvinex.checkout.event.updateTermsConditions.UpdateTermsAndConditionFailureEvent;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.RememberedData;
import com.pelvinex.checkout.model.UpdateTermsAndConditionRequest;
import com.pelvinex.checkout.model.UpdateTermsAndConditionResponse;
import com.pelvinex.checkout.model.api.dd.TCEntry;
import com.pelvinex.checkout.model.api.dd.TermsGUID;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Records the user's acceptance of updated terms, then goes on to the purchase. An OAuth sign-in
 * accepts through the OAuth service, which hands back new tokens.
 */
public final class TermsUpdater extends SdkComponent {

    private static TermsUpdater instance;

    public static TermsUpdater getInstance() {
        if (instance == null) {
            instance = new TermsUpdater();
        }
        return instance;
    }

    /**
     * The acceptance of the given terms entries, for the service the first entry belongs to.
     */
    public UpdateTermsAndConditionRequest createRequest(List<TCEntry> entries) {
        UpdateTermsAndConditionRequest request = new UpdateTermsAndConditionRequest();
        List<TermsGUID> accepted = new ArrayList<>();
        // Null or empty entries give an empty GUID list and no service name.
        if (entries != null) {
            for (TCEntry entry : entries) {
                TermsGUID guid = new TermsGUID();
                guid.setGuid(entry.getGuid());
                accepted.add(guid);
            }
            // Only the first entry names the service, so entries from two services all go under
            // the first one's name.
            if (!entries.isEmpty()) {
                request.setServiceName(entries.get(0).getServiceName());
            }
        }
        request.setTermsGUIDs(accepted);
        return request;
    }

    public void acceptTerms(UpdateTermsAndConditionRequest request) {
        ResponseHeaderCallback<UpdateTermsAndConditionResponse> callback = new ResponseHeaderCallback<UpdateTermsAndConditionResponse>() {
            @Override
            public void success(UpdateTermsAndConditionResponse termsResponse, Response response) {
                super.success(termsResponse, response);
                // Tokens are replaced only when an access token came back; a success without one,
                // or with a null body, still proceeds to the intent.
                if (termsResponse != null && termsResponse.access_token != null) {
                    CheckoutInitializer.setAccessToken(termsResponse.access_token);
                    RememberedData.getInstance().storeRefreshToken(termsResponse.refresh_token, getContext());
                }
                EventBus.getDefault().post(new SetIntentCallEvent());
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                // Any failure shows the generic error; nothing in the error body is read.
                EventBus.getDefault().post(new UpdateTermsAndConditionFailureEvent(R.string.com_pelvinex_checkout_error_something_went_wrong));
            }
        };
        // ARM_LOGIN or an unset auth type falls to the plain endpoint with the SDK token.
        AuthenticatedUserFlowData.AuthType authType = AuthenticatedUserFlowData.getInstance().getAuthType();
        if (authType == AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_FP
                || authType == AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_PASSWORD) {
            // The OAuth path authenticates with the bearer access token and the remembered device
            // id instead of the SDK token.
            ApiService.INSTANCE.getService().postOAuthTermsAndConditions(DeviceProfiler.getInstance().getSessionId(),
                    CheckoutInitializer.getClientId(), RememberedData.getInstance().getDeviceId(),
                    "Bearer " + CheckoutInitializer.getAccessToken(), request, callback);
        } else {
            ApiService.INSTANCE.getService().postTermsAndConditions(DeviceProfiler.getInstance().getSessionId(),
                    CheckoutInitializer.getClientId(), CheckoutInitializer.getToken(), request, callback);
        }
    }
}
