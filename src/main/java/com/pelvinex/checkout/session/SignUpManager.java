/*
 * Builds an enrollment request from the sign-up form and posts it; the outcome reaches the app
 * only through EnrollUserCallback, which gets this manager and the request.
 */
package com.pelvinex.checkout.session;

import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.api.EnrollUserRequest;
import com.pelvinex.checkout.model.api.dd.ContextTypeEnum;
import com.pelvinex.checkout.utils.InputValidator;
import com.pelvinex.checkout.utils.VisaLocale;

/**
 * Creates the user's account from the sign-up form; EnrollUserCallback reports the outcome.
 */
public final class SignUpManager extends SdkComponent {

    static final String tag = SignUpManager.class.getSimpleName();

    private static SignUpManager instance;

    public static SignUpManager getInstance() {
        if (instance == null) {
            instance = new SignUpManager();
        }
        return instance;
    }

    /**
     * @param userId       the email address or mobile number the user signs in with
     * @param contactBySms whether the user is to be contacted by text message rather than email
     */
    public void signUp(String userId, String phone, String stateProvinceCode, String cpf, boolean contactBySms) {
        VisaLocale locale = AuthenticatedUserFlowData.getInstance().getVisaLocale();
        EnrollUserRequest.Vuser vuser = new EnrollUserRequest.Vuser();
        if (InputValidator.isValidEmail(userId)) {
            vuser.setEmailAddress(userId);
        } else {
            vuser.setMobileNumber(userId);
        }
        vuser.setPhoneNumber(phone);
        vuser.setStateProvinceCode(stateProvinceCode);
        vuser.setNationalId(cpf);
        // The flow data's locale must already be set before sign-up; a null locale throws
        // NullPointerException here before any request is sent.
        vuser.setCountryCode(locale.getCountry().getCode());
        vuser.setLocale(locale.getAbbreviation());
        vuser.setContactBySms(contactBySms);
        EnrollUserRequest request = new EnrollUserRequest();
        request.setVuser(vuser);
        // The context is typed ENROLL and carries the merchant's API key.
        request.setContext(createRequestContext(ContextTypeEnum.ENROLL, VisaLibrary.getInstance().getMerchantApiKey()));
        // The same request object goes to the callback, along with this manager.
        ApiService.INSTANCE.getService().postEnroll(DeviceProfiler.getInstance().getSessionId(),
                CheckoutInitializer.getClientId(), CheckoutInitializer.getToken(), request,
                new EnrollUserCallback(this, request));
    }
}
