/*
 * Retrofit 1 interface describing the checkout backend's HTTP calls: wallet accounts, login and
 * OAuth token flows, terms and conditions, checkout intents, addresses, payment instruments,
 * merchant configuration, challenge answers, event logging and marketing campaigns. Every method
 * returns void and takes a Callback last, so Retrofit runs the call asynchronously and reports the
 * converted body or the error to that callback. Caller identity travels in per-call headers: a
 * correlation id on most calls, a v-token on most consumer-api, wallet-services-web, logging and
 * marketing calls, and dfpSessionId on the /apps/vxo-mobile OAuth calls, some of which add
 * deviceID and Authorization.
 */
package com.pelvinex.checkout.foundation.core;

import com.pelvinex.checkout.model.CreateNewPasswordRequest;
import com.pelvinex.checkout.model.SdkVersionResponse;
import com.pelvinex.checkout.model.UpdateTermsAndConditionRequest;
import com.pelvinex.checkout.model.UpdateTermsAndConditionResponse;
import com.pelvinex.checkout.model.UserNameLookUpRequest;
import com.pelvinex.checkout.model.UserNameLookUpResponse;
import com.pelvinex.checkout.model.api.EnrollUserRequest;
import com.pelvinex.checkout.model.api.EnrollUserResponse;
import com.pelvinex.checkout.model.api.GetTermsAndConditionsResponse;
import com.pelvinex.checkout.model.api.LoginRequest;
import com.pelvinex.checkout.model.api.LoginResponse;
import com.pelvinex.checkout.model.api.UserLostPasswordRequest;
import com.pelvinex.checkout.model.api.UserLostPasswordResponse;
import com.pelvinex.checkout.model.api.dd.VerifyChallengeAnswerRequest;
import com.pelvinex.checkout.model.api.dd.VerifyChallengeAnswerResponse;
import com.pelvinex.checkout.model.api.dd.VerifyForgotPasswordTokenRequest;
import com.pelvinex.checkout.model.marketingservices.CampaignEventRequest;
import com.pelvinex.checkout.model.marketingservices.NewCampaignRequest;
import com.pelvinex.checkout.model.walletservices.external.common.Response;
import com.pelvinex.checkout.model.walletservices.external.common.ResponseStatus;
import com.pelvinex.checkout.model.walletservices.internal.xo.AddressCreateRequest;
import com.pelvinex.checkout.model.walletservices.internal.xo.AddressCreateResponse;
import com.pelvinex.checkout.model.walletservices.internal.xo.IntentCreateRequest;
import com.pelvinex.checkout.model.walletservices.internal.xo.IntentCreateResponse;
import com.pelvinex.checkout.model.walletservices.internal.xo.IntentUpdateRequest;
import com.pelvinex.checkout.model.walletservices.internal.xo.IntentUpdateResponse;
import com.pelvinex.checkout.model.walletservices.internal.xo.MerchantConfigResponse;
import com.pelvinex.checkout.model.walletservices.internal.xo.PaymentInstrumentCreateRequest;
import com.pelvinex.checkout.model.walletservices.internal.xo.PaymentInstrumentResponse;
import com.pelvinex.checkout.model.walletservices.internal.xo.PaymentInstrumentUpdateRequest;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface VisaCheckoutEndpoints {

    /************************ Wallet Services - START ***************************/
    @Headers({"Accept: application/json"})
    @POST("/consumer-api/v1/account/ARMGUID")
    void postEnroll(@Header("X-THMID") String thmId,
                    @Header("X-CORRELATION-ID") String correlationId,
                    @Header("v-token") String token,
                    @Body EnrollUserRequest body,
                    Callback<EnrollUserResponse> callback);

    /**
     * Sends the given string map as the request body, serialized by the adapter's converter, with
     * only the correlation id and v-token headers, and expects a ResponseStatus back.
     */
    @Headers({"Accept: application/json"})
    @POST("/logging/logEvent")
    void postCalLog(@Header("X-CORRELATION-ID") String correlationId,
                    @Header("v-token") String token,
                    @Body Map<String, String> strings,
                    Callback<ResponseStatus> callback);
    /**
     * login call
     */
    @Headers({"Accept: application/json"})
    @POST("/consumer-api/v1/login")
    void postLogin(@Header("X-THMID") String thmId,
                   @Header("X-CORRELATION-ID") String correlationId,
                   @Header("v-token") String token,
                   @Body LoginRequest body,
                   Callback<LoginResponse> callback);

    /**
     * Login call to create oAuth token
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/apps/vxo-mobile/oauth2/token")
    void postLoginCreateToken(@Header("dfpSessionId") String dfpSessionId,
                              @Header("X-CORRELATION-ID") String correlationId,
                              @FieldMap Map<String, String> params,
                              Callback<LoginResponse> callback);


    /**
     * Login call to refresh oAuth token
     */
    @FormUrlEncoded
    @POST("/apps/vxo-mobile/oauth2/token/renewal")
    void postLoginRefreshToken(@Header("dfpSessionId") String dfpSessionId,
                               @Header("X-CORRELATION-ID") String correlationId,
                               @Header("deviceID") String deviceID,
                               @FieldMap Map<String, String> params,
                               Callback<LoginResponse> callback);

    /**
     * OAuth variant of terms acceptance: instead of X-THMID and v-token it sends dfpSessionId,
     * deviceID and the token in the Authorization header, and posts the same
     * UpdateTermsAndConditionRequest body type as postTermsAndConditions. The Authorization value
     * is sent as given, so any scheme prefix must already be part of the string.
     */
    @Headers({"Accept: application/json"})
    @POST("/apps/vxo-mobile/oauth2/token/tnc")
    void postOAuthTermsAndConditions(@Header("dfpSessionId") String dfpSessionId,
                                     @Header("X-CORRELATION-ID") String correlationId,
                                     @Header("deviceID") String deviceID,
                                     @Header("Authorization") String token,
                                     @Body UpdateTermsAndConditionRequest body,
                                     Callback<UpdateTermsAndConditionResponse> callback);

    /**
     * login authenticate call
     */
    @Headers({"Accept: application/json"})
    @POST("/consumer-api/v1/login/authenticate")
    void postLoginAuthenticate(@Header("X-THMID") String thmId,
                               @Header("X-CORRELATION-ID") String correlationId,
                               @Header("v-token") String token,
                               @Body LoginRequest body,
                               Callback<LoginResponse> callback);

    /**
     * login lost password call
     */
    @Headers({"Accept: application/json"})
    @POST("/consumer-api/v1/lostPassword")
    void postLostPassword(@Header("X-THMID") String thmId,
                          @Header("X-CORRELATION-ID") String correlationId,
                          @Header("v-token") String token,
                          @Header("x-sdk-version") String xSdkVersion,
                          @Body UserLostPasswordRequest body,
                          Callback<UserLostPasswordResponse> callback);

    /**
     * Posts a VerifyForgotPasswordTokenRequest and, like the login calls, answers with a
     * LoginResponse; it sends x-sdk-version alongside the X-THMID, correlation and v-token
     * headers, as postLostPassword does.
     */
    @Headers({"Accept: application/json"})
    @POST("/consumer-api/v1/account/forgotPassword/verifyToken")
    void postLostPasswordVerifyToken(@Header("X-THMID") String thmId,
                          @Header("X-CORRELATION-ID") String correlationId,
                          @Header("v-token") String token,
                          @Header("x-sdk-version") String xSdkVersion,
                          @Body VerifyForgotPasswordTokenRequest body,
                          Callback<LoginResponse> callback);

    /**
     * Posts a CreateNewPasswordRequest to the account's resetPassword path and, like
     * postLostPasswordVerifyToken, receives a LoginResponse rather than a dedicated reset type.
     */
    @Headers({"Accept: application/json"})
    @POST("/consumer-api/v1/account/ARMGUID/resetPassword")
    void postResetPassword(@Header("X-THMID") String thmId,
                           @Header("X-CORRELATION-ID") String correlationId,
                           @Header("v-token") String token,
                           @Body CreateNewPasswordRequest body,
                           Callback<LoginResponse> callback);

    /**
     * lookup username call
     */
    @Headers({"Accept: application/json"})
    @POST("/consumer-api/v1/lookupUserName")
    void postUserName(@Header("X-THMID") String thmId,
                      @Header("X-CORRELATION-ID") String correlationId,
                      @Header("v-token") String token,
                      @Header("RATE_LIMITED_HDR") String rateLimitedHdr,
                      @Header("X-MERCHANT-API-KEY") String merchantApiKey,
                      @Body UserNameLookUpRequest body,
                      Callback<UserNameLookUpResponse> callback);

    /**
     * Wallet SDK Version Configuration call
     */
    @Headers("Accept: application/json")
    @GET("/mobile-sdk-version/")
    void getSdkVersion(Callback<SdkVersionResponse> callback);

    /**
     * refresh token call
     */
    @Headers({"Accept: application/json"})
    @GET("/consumer-api/v1/refreshvtoken")
    void getRefreshToken(@Header("X-CORRELATION-ID") String correlationId,
                         @Header("v-token") String token,
                         Callback<ResponseStatus> callback);

    /**
     * terms and conditions to be accepted by user call
     */
    @Headers({"Accept: application/json"})
    @POST("/consumer-api/v1/account/ARMGUID/acceptedTermsAndConditions/service/vme")
    void postTermsAndConditions(@Header("X-THMID") String thmId,
                                @Header("X-CORRELATION-ID") String correlationId,
                                @Header("v-token") String token,
                                @Body UpdateTermsAndConditionRequest body,
                                Callback<UpdateTermsAndConditionResponse> callback);

    /**
     * terms and conditions call to be shown if needed to the user
     */
    @Headers({"Accept: application/json"})
    @GET("/consumer-api/v1/termsAndConditions/service/vme/country/{country}/language/{lang}")
    void getTermsAndConditions(@Header("X-CORRELATION-ID") String correlationId,
                               @Header("v-token") String token,
                               @Path("country") String country,
                               @Path("lang") String lang,
                               Callback<GetTermsAndConditionsResponse> callback);

    /**
     * Creates a checkout intent. With encodeName = false only the query name apikey is kept as
     * written; its value is still URL-encoded, so special characters in the key are escaped.
     */
    @Headers({"Accept: application/json"})
    @POST("/wallet-services-web/xo/account/ARMGUID/intent")
    void postIntent(@Query(value = "apikey", encodeName = false) String apiKey,
                    @Header("X-THMID") String thmId,
                    @Header("X-CORRELATION-ID") String correlationId,
                    @Header("v-token") String token,
                    @Body IntentCreateRequest body,
                    Callback<IntentCreateResponse> callback);

    /**
     * id fills {id} and is URL-encoded, so a slash inside it stays within one segment instead of
     * changing the path; a null id throws before the request is built.
     */
    @Headers({"Accept: application/json"})
    @PUT("/wallet-services-web/xo/intent/{id}")
    void putIntent(@Path("id") String id,
                   @Query(value = "apikey", encodeName = false) String apiKey,
                   @Header("X-THMID") String thmId,
                   @Header("X-CORRELATION-ID") String correlationId,
                   @Header("v-token") String token,
                   @Body IntentUpdateRequest body,
                   Callback<IntentUpdateResponse> callback);

    /**
     * Deletes the intent named by id and reports through the shared Response type rather than an
     * intent-specific one.
     */
    @Headers({"Accept: application/json"})
    @DELETE("/wallet-services-web/xo/intent/{id}")
    void deleteIntent(@Path("id") String id,
                      @Query("apikey") String apiKey,
                      @Header("X-THMID") String thmId,
                      @Header("X-CORRELATION-ID") String correlationId,
                      @Header("v-token") String token,
                      @Body Callback<Response> callback);

    /**
     * Adds RATE_LIMITED_HDR to the intent-style header set; the response is AddressCreateResponse,
     * the same type putAddress returns.
     */
    @Headers({"Accept: application/json"})
    @POST("/wallet-services-web/account/ARMGUID/address")
    void postAddress(@Query(value = "apikey", encodeName = false) String apiKey,
                     @Header("X-THMID") String thmId,
                     @Header("X-CORRELATION-ID") String correlationId,
                     @Header("v-token") String token,
                     @Header("RATE_LIMITED_HDR") String rateLimitedHdr,
                     @Body AddressCreateRequest body,
                     Callback<AddressCreateResponse> callback);

    /**
     * Updates the address named by id with the same AddressCreateRequest type used for creation,
     * so create and update share one body shape.
     */
    @Headers({"Accept: application/json"})
    @PUT("/wallet-services-web/account/ARMGUID/address/{id}")
    void putAddress(@Path("id") String id,
                    @Query(value = "apikey", encodeName = false) String apiKey,
                    @Header("X-THMID") String thmId,
                    @Header("X-CORRELATION-ID") String correlationId,
                    @Header("v-token") String token,
                    @Header("RATE_LIMITED_HDR") String rateLimitedHdr,
                    @Body AddressCreateRequest body,
                    Callback<AddressCreateResponse> callback);

    /**
     * Deletes the address named by id; as with deleteIntent, the result arrives as the shared
     * Response type.
     */
    @Headers({"Accept: application/json"})
    @DELETE("/wallet-services-web/account/ARMGUID/address/{id}")
    void deleteAddress(@Path("id") String id,
                       @Query("apikey") String apiKey,
                       @Header("X-THMID") String thmId,
                       @Header("X-CORRELATION-ID") String correlationId,
                       @Header("v-token") String token,
                       @Body Callback<Response> callback);

    /**
     * Creates a payment instrument with the same header set as postAddress, RATE_LIMITED_HDR
     * included, and returns PaymentInstrumentResponse.
     */
    @Headers({"Accept: application/json"})
    @POST("/wallet-services-web/pi/account/ARMGUID/paymentinstrument")
    void postPaymentInstrument(@Query(value = "apikey", encodeName = false) String apiKey,
                               @Header("X-THMID") String thmId,
                               @Header("X-CORRELATION-ID") String correlationId,
                               @Header("v-token") String token,
                               @Header("RATE_LIMITED_HDR") String rateLimitedHdr,
                               @Body PaymentInstrumentCreateRequest body,
                               Callback<PaymentInstrumentResponse> callback);

    /**
     * Unlike postPaymentInstrument and putAddress, this update sends no RATE_LIMITED_HDR header;
     * its body is the update-specific PaymentInstrumentUpdateRequest while the response type
     * matches creation.
     */
    @Headers({"Accept: application/json"})
    @PUT("/wallet-services-web/pi/account/ARMGUID/paymentinstrument/{id}")
    void putPaymentInstrument(@Path("id") String id,
                              @Query(value = "apikey", encodeName = false) String apiKey,
                              @Header("X-THMID") String thmId,
                              @Header("X-CORRELATION-ID") String correlationId,
                              @Header("v-token") String token,
                              @Body PaymentInstrumentUpdateRequest body,
                              Callback<PaymentInstrumentResponse> callback);

    /**
     * Deletes the payment instrument named by id, with the same header set as the other delete
     * calls.
     */
    @Headers({"Accept: application/json"})
    @DELETE("/wallet-services-web/pi/account/ARMGUID/paymentinstrument/{id}")
    void deletePaymentInstrument(@Path("id") String id,
                                 @Query("apikey") String apiKey,
                                 @Header("X-THMID") String thmId,
                                 @Header("X-CORRELATION-ID") String correlationId,
                                 @Header("v-token") String token,
                                 @Body Callback<Response> callback);

    /**
     * The one wallet-services-web call here with no X-THMID, correlation or v-token header; apiKey
     * and profileName both go in the query string and are dropped when null.
     */
    @Headers({"Accept: application/json"})
    @GET("/wallet-services-web/merchant")
    void getMerchantConfig(@Query("apiKey") String apiKey,
                           @Query("profileName") String profileName,
                           Callback<MerchantConfigResponse> callback);

    /**
     * Challenge-answer call on the v2 consumer-api path for the v-token flow;
     * verifyUserChallengeAnsweroAuth posts the same body and response types to the OAuth token
     * path.
     */
    @Headers({"Accept: application/json"})
    @POST("/consumer-api/v2/account/ARMGUID/challenge/verifyUserChallengeAnswer")
    void verifyUserChallengeAnswer(
            @Query(value = "apikey", encodeName = false) String apiKey,
            @Header("X-THMID") String thmId,
            @Header("X-CORRELATION-ID") String correlationId,
            @Header("v-token") String token,
            @Body VerifyChallengeAnswerRequest body,
            Callback<VerifyChallengeAnswerResponse> callback);

    /**
     * OAuth counterpart of verifyUserChallengeAnswer: same request and response types, but it
     * authenticates with dfpSessionId, deviceID and Authorization headers and takes no apikey
     * query.
     */
    @Headers({"Accept: application/json"})
    @POST("/apps/vxo-mobile/oauth2/token/2fa")
    void verifyUserChallengeAnsweroAuth(@Header("dfpSessionId") String dfpSessionId,
                                        @Header("X-CORRELATION-ID") String correlationId,
                                       @Header("deviceID") String deviceID,
                                       @Header("Authorization") String token,
                                       @Body VerifyChallengeAnswerRequest body,
                                       Callback<VerifyChallengeAnswerResponse> callback);
    /************************ Wallet Services - END ***************************/

    /************************ Marketing Services - START ***************************/
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @POST("/marketing/v1/marketing/campaign")
    void newCampaign(@Header("v-token") String token,
                     @Body NewCampaignRequest body,
                     Callback<Response> callback);

    /**
     * Posts one event for the campaign named by campaign_guid, which is URL-encoded into the path;
     * the caller also supplies the User-Agent header value on each call.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @POST("/marketing/v1/marketing/campaign/{campaign_guid}/events")
    void sendCampaignEvent(@Path("campaign_guid") String campaignGuid,
                           @Header("v-token") String token,
                           @Header("User-Agent") String userAgent,
                           @Body CampaignEventRequest body,
                           Callback<Response> callback);
    /************************ Marketing Services - END ***************************/

}
