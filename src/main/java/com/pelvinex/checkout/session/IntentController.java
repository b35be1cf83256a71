/*
 * Creates, updates and cancels a checkout intent on the backend, and routes the outcome to the UI
 * through events. Each operation builds a request and sends it through ApiService with the
 * merchant API key, device session id, client id and token. The reply is handled in an anonymous
 * ResponseHeaderCallback that posts events on EventBus.getDefault() or EventBusHolder.bus. Shared
 * state lives in the AuthenticatedUserFlowData singleton: the create reply stores the intent data,
 * an update that needs 3DS stores the selected instrument and address, and the 3DS failure path
 * reads both back. So a successful create must come before update or onThreeDSFailed.
 */
package com.pelvinex.checkout.session;

import android.text.TextUtils;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.VisaMerchantInfo;
import com.pelvinex.checkout.VisaPaymentInfo;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.cache.ImageCache;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.event.SetIntentSuccessSignUpNoShippingEvent;
import com.pelvinex.checkout.event.SignInModalEvent;
import com.pelvinex.checkout.event.VmeEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPaymentInstrumentEvent;
import com.pelvinex.checkout.event.reviewandcontinue.CancelIntentFailureEvent;
import com.pelvinex.checkout.event.reviewandcontinue.CancelIntentSuccessEvent;
import com.pelvinex.checkout.event.reviewandcontinue.SetIntentCallEvent;
import com.pelvinex.checkout.event.reviewandcontinue.SetIntentSuccessSignInEvent;
import com.pelvinex.checkout.event.reviewandcontinue.SetIntentSuccessSignUpEvent;
import com.pelvinex.checkout.event.reviewandcontinue.ThreeDSFlowFinishedEvent;
import com.pelvinex.checkout.event.reviewandcontinue.ThreeDSFlowStartEvent;
import com.pelvinex.checkout.event.reviewandcontinue.UpdateIntentSuccess;
import com.pelvinex.checkout.event.signinsignup.SetIntentFailureSignInEvent;
import com.pelvinex.checkout.event.signinsignup.SetIntentFailureSignUpEvent;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.fragment.ReviewAndContinueFragment;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.IntentData;
import com.pelvinex.checkout.model.walletservices.external.common.AcceptedPaymentTypes;
import com.pelvinex.checkout.model.walletservices.external.common.Address;
import com.pelvinex.checkout.model.walletservices.external.common.BillingConstraints;
import com.pelvinex.checkout.model.walletservices.external.common.BillingRegion;
import com.pelvinex.checkout.model.walletservices.external.common.BillingRegions;
import com.pelvinex.checkout.model.api.dd.Channel;
import com.pelvinex.checkout.model.walletservices.external.common.DataLevel;
import com.pelvinex.checkout.model.api.dd.EventSource;
import com.pelvinex.checkout.model.walletservices.external.common.MerchantIntentConfig;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentConstraints;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentType;
import com.pelvinex.checkout.model.walletservices.external.common.ShippingConstraints;
import com.pelvinex.checkout.model.walletservices.external.common.ShippingRegion;
import com.pelvinex.checkout.model.walletservices.external.common.ShippingRegions;
import com.pelvinex.checkout.model.walletservices.external.common.ThreeDSData;
import com.pelvinex.checkout.model.walletservices.internal.common.TokenizationSetup;
import com.pelvinex.checkout.model.walletservices.internal.xo.IntentCreateRequest;
import com.pelvinex.checkout.model.walletservices.internal.xo.IntentCreateResponse;
import com.pelvinex.checkout.model.walletservices.internal.xo.IntentUpdateRequest;
import com.pelvinex.checkout.model.walletservices.internal.xo.IntentUpdateResponse;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.ConfigStrings;
import com.pelvinex.checkout.utils.DialogFactory;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Kept as one instance registered on the default EventBus so that its onEvent handler receives
 * SetIntentCallEvent posts.
 */
public class IntentController extends SdkComponent {

    static String TAG = IntentController.class.getSimpleName();
    /**
     * Created lazily by getInstance, and replaced whenever it is no longer registered on the
     * default bus.
     */
    private static IntentController instance;

    /**
     * Source table for decodeText. Each output byte is a running sum over consecutive entries, so
     * editing, inserting or removing any entry changes every string built from that position
     * onward.
     */
    private static final byte[] encodedStrings = new byte[]{122, -41, 64, -123, -1, -59, 17, 15, -13, 27, 8, 3, -7, -1, -60, 1, -9, 35, 30,
            15, 4, 1, -3, -13, -1, 27, 8, 3, -7, -1, -68, 84, -5, -79, 53, -3, -6, -44, 69, 9, -11, 12, -11, 1, -69, 68,
            5, 10, -3, -4, -11, 24, -11, -13, 12, -8, -57, -12, 73, -2, 7, 1, 3, -9, 5, -7, -57, 0, 33, -5, 3, -9, 5,
            -7, -71, 84, -12, -3, -69, 36, 53, -11, -13, 12, -4, -6, -67, 35, 30, 17, -14, -68, 33, 49, 2, -84, -1, -14,
            -25, 11, -13, 10, -18, 49, -1, -41, 49, -17, 9, 6, -58, -26, 51, 18, 15, -43, 37, 6, -15, 9, 6, -49, 30, 11,
            0, -39, 49, -17, 9, 6, 11, 0, 3, 8, 2, -18, 0, 2, 14, 0, -32, 17, 15};
    /**
     * Only used through bit masks to form decodeText arguments, so changing it changes which text
     * those calls produce.
     */
    private static int xorKey = 251;

    /**
     * Creates and registers a new instance when none exists or when the current one has been
     * unregistered from the default EventBus. A controller unregistered elsewhere is therefore
     * replaced rather than left unable to receive events.
     */
    public static IntentController getInstance() {
        if (instance == null || !EventBus.getDefault().isRegistered(instance)) {
            instance = new IntentController();
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    /**
     * Sends a PUT for the intent with only the fields that are present. The instrument id and
     * shipping address id are added only when non-empty. The 3DS flag and PaRes payload are added
     * only when threeDSPayload is non-empty. With all three absent the request goes out empty. The
     * reply either starts a 3DS challenge or completes the purchase; failures go to
     * handleIntentError.
     */
    public final void updateIntent(final VisaActivity visaActivity, final String clientcallID, final PaymentInstrument pi, final Address shippingAddress,
                                   final String threeDSPayload) {

        IntentUpdateRequest intentUpdateRequest = new IntentUpdateRequest();

        if(pi!=null && !TextUtils.isEmpty(pi.getId())){
            intentUpdateRequest.setPaymentInstrumentId(pi.getId());
        }
        if(shippingAddress!=null && !TextUtils.isEmpty(shippingAddress.getId())){
            intentUpdateRequest.setShippingAddressId(shippingAddress.getId());
        }

        // A non-empty payload marks this call as the answer to an earlier 3DS challenge, so the
        // flag and the payload are always set together.
        if(!TextUtils.isEmpty(threeDSPayload)) {
            intentUpdateRequest.setThreeDSVerificationResponse(true);
            intentUpdateRequest.setPaResPayload(threeDSPayload);
        }

        ResponseHeaderCallback callback = new ResponseHeaderCallback<IntentUpdateResponse>() {

            @Override
            public void success(IntentUpdateResponse intentUpdateResponse, Response response) {
                super.success(intentUpdateResponse, response);

                // This path relies on the response's ThreeDSData being non-null, because it is
                // dereferenced below.
                if (intentUpdateResponse != null && intentUpdateResponse.isThreeDSRequired()) {

                    ThreeDSData threeDSData = intentUpdateResponse.getThreeDSData();
                    // The event carries the challenge payload and ACS URL to whichever screen
                    // listens on EventBusHolder.bus.
                    ThreeDSFlowStartEvent event = new ThreeDSFlowStartEvent();
                    event.payloadTo3ds = threeDSData.getPayload();
                    event.acsUrl = threeDSData.getAcsURL();
                    // The instrument is stored so the later 3DS result can find what was being
                    // verified; onThreeDSFailed reads it back to flag it as failed.
                    if (pi != null) {
                        AuthenticatedUserFlowData.getInstance().setCurrentlySelectedPi(pi);
                    }
                    // The address is stored even when null, overwriting any earlier selection.
                    AuthenticatedUserFlowData.getInstance().setCurrentlySelectedShippingAddress(shippingAddress);
                    if (pi != null) {
                        event.cardBrand = pi.getPaymentType().getCardBrand();
                    }
                    // Posted only on EventBusHolder.bus, whereas UpdateIntentSuccess below goes to
                    // the default bus.
                    EventBusHolder.bus.post(event);

                } else {

                    // Reached whenever 3DS is not required, including when the response itself is
                    // null.
                    ActionTracker.getInstance().track(ActionTracker.AuthState.INTENT_UPDATED, "", clientcallID);

                    // The success event and purchaseCompleted below both receive the response even
                    // when it is null, so their handlers must accept a null payload.
                    UpdateIntentSuccess success = new UpdateIntentSuccess(intentUpdateResponse);

                    EventBus.getDefault().post(success);

                    // Cached card art is cleared before the instrument's art is reloaded or the
                    // cache is reinitialised below.
                    ImageCache.clearCardArt(visaActivity);

                    if (pi != null) {

                        // True only when the card brand equals the text from decodeText, ignoring
                        // case. The null and empty checks come first so equalsIgnoreCase is never
                        // called on a missing brand.
                        boolean brandMatches = pi.getPaymentType() != null && !TextUtils.isEmpty(pi.getPaymentType().getCardBrand()) &&
                                pi.getPaymentType().getCardBrand().equalsIgnoreCase(decodeText(encodedStrings[67], encodedStrings[67] | 0x60, xorKey & 0x2c));
                        // Requires a non-empty card-art list whose first entry has a non-empty
                        // base image file name. Only the first entry is ever considered.
                        boolean isCardArtAvailable = pi.getCardArts() != null && !pi.getCardArts().getCardArt().isEmpty() && pi.getCardArts().getCardArt().get(0) != null
                                && !TextUtils.isEmpty(pi.getCardArts().getCardArt().get(0).getBaseImageFileName());

                        // An image is loaded only when both checks pass; otherwise the loader just
                        // reinitialises its cache and loads nothing.
                        if (brandMatches && isCardArtAvailable) {
                            decodeText(encodedStrings[17], encodedStrings[2], encodedStrings[7]);
                            CardImageLoader.getInstance().loadCardImage(visaActivity.getApplicationContext(),
                                    pi.getCardArts().getCardArt().get(0).getBaseImageFileName(),
                                    pi.getPaymentType().getCardBrand());
                        } else {
                            CardImageLoader.getInstance().initImageCache(visaActivity.getApplicationContext());
                        }
                    }

                    // Analytics fires once if 3DS was applied and once more if the risk decision
                    // matches either of two decoded values. A response with neither triggers
                    // nothing here.
                    if (intentUpdateResponse != null) {
                        if (intentUpdateResponse.isThreeDSApplied()) {
                            AnalyticsTracker.track();
                        }
                        if (!TextUtils.isEmpty(intentUpdateResponse.getRiskDecision())) {
                            if (intentUpdateResponse.getRiskDecision()
                                    .equalsIgnoreCase(decodeText(encodedStrings[34], 126, -encodedStrings[125]))) {
                                AnalyticsTracker.track();
                            } else if (intentUpdateResponse.getRiskDecision()
                                    .equalsIgnoreCase(decodeText(encodedStrings[17], xorKey & 0x386, xorKey & 0x26))) {
                                AnalyticsTracker.track();
                            }
                        }
                    }
                    // Skipped entirely when no VisaActivity is live.
                    if (VisaActivity.getInstance() != null) {
                        VisaActivity.getInstance().purchaseCompleted(intentUpdateResponse);
                    }
                }

            }

            // Byte table read only by decodeFailureMessage.
            private final byte[] encodedBytes = { 96, 34, -37, -61, 43, -2, -5, 1, -84, 85, -17, -1, 1, -9, -71,
            		83, -7, -14, -5, 17, -13, 3, -9, -73, 71, 3, 4, -17, 7, 4 };
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);

                decodeFailureMessage(encodedBytes[7] - 1);

                error.getMessage();

                // The error body is parsed as an IntentUpdateResponse. If parsing yields nothing
                // or there is no status, errorCode stays 0 and traceId stays empty, which
                // handleIntentError treats as a generic failure and answers with the alert dialog.
                IntentUpdateResponse intentUpdateResponse = (IntentUpdateResponse) errorBody(error, IntentUpdateResponse.class);
                int errorCode = 0;
                String traceId = "";
                if (intentUpdateResponse != null && intentUpdateResponse.getResponseStatus() != null) {
                    // This status and code pair is what handleIntentError compares against 403 and
                    // the configured 3DS failure codes.
                    errorCode = intentUpdateResponse.getResponseStatus().getStatus();
                    traceId = intentUpdateResponse.getResponseStatus().getCode();
                }
                handleIntentError(errorCode, traceId);
            }

            // Builds seed*2 + 27 bytes. The first byte is 69 - seed*2, and each next byte adds
            // encodedBytes[index] + 2 to the previous one, with index starting at 4 - seed*2. The
            // seed fixes both the length and the start, so it must keep every index inside the
            // table; seed 0 gives 27 bytes read from encodedBytes[4] through encodedBytes[29], the
            // last entry. Each byte becomes a char with high byte 0.
            private String decodeFailureMessage(int seed) {
                byte[] buffer = new byte[seed * 2 + 27];
                int xor = 69 - seed * 2;
                int index = 4 - seed * 2;
                int pos = 0;
                do {
                    buffer[pos] = (byte) xor;
                    // The end check comes before the read, so the final byte is written without
                    // consuming another table entry.
                    if (pos == buffer.length - 1)
                        return new String(buffer, 0).intern();
                    xor = xor + encodedBytes[index] + 2;
                    ++index;
                    ++pos;
                } while (true);
            }
        };

        ApiService.INSTANCE.getService().putIntent(clientcallID,
                VisaLibrary.getInstance().getMerchantApiKey(),
                DeviceProfiler.getInstance().getSessionId(),
                CheckoutInitializer.getClientId(),
                CheckoutInitializer.getToken(),
                intentUpdateRequest, callback);

    }

    /**
     * Sends a DELETE for intentId and reports the outcome only by event, CancelIntentSuccessEvent
     * or CancelIntentFailureEvent, on the default EventBus. No AuthenticatedUserFlowData state is
     * changed here.
     */
    public final void cancelIntent(String intentId) {

        ResponseHeaderCallback callback = new ResponseHeaderCallback<com.pelvinex.checkout.model.walletservices.external.common.Response>() {

            // Byte table read only by decodeStatusMessage.
            private final byte[] encodedBytes = {77, 12, 100, -112, -2, 13, -11, 2, 7, -44, 41, 5, 6, -15, 9, 6, -52, 38,
                    -5, 8, 3, 9, -3, -13, -11, -26, -2, 13, -11, 2, 7, -44, 41, 5, 6, -15, 9, 6, -52, 51, 2, -18, 0, 2,
                    14, 0, -51, 13, -13};

            @Override
            public void success(com.pelvinex.checkout.model.walletservices.external.common.Response intentDeleteResponse, Response response) {
                super.success(intentDeleteResponse, response);
                decodeStatusMessage(encodedBytes[42], encodedBytes[42], encodedBytes[42]).intern();

                response.getStatus();

                // Success is reported for any reply Retrofit hands to success, whatever its body
                // holds.
                CancelIntentSuccessEvent event = new CancelIntentSuccessEvent();
                EventBus.getDefault().post(event);
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                decodeStatusMessage(encodedBytes[7] - 1, encodedBytes[7] - 1, encodedBytes[42]).intern();

                error.getMessage();
                CancelIntentFailureEvent event = new CancelIntentFailureEvent();
                EventBus.getDefault().post(event);
            }

            // Builds 24 - seed2 bytes. The first byte is seed3*3 + 67, and byte k adds
            // encodedBytes[start + k] to byte k-1, where start is 25 - seed1*22. Index is advanced
            // before the end check, so for seed1 = 1 and seed2 = 0 the 24 bytes read
            // encodedBytes[4] through encodedBytes[26].
            private String decodeStatusMessage(int seed1, int seed2, int seed3) {
                byte[] buffer = new byte[24 - seed2];
                int index = 25 - seed1 * 22;
                int xor = seed3 * 3 + 67;
                int pos = 0;
                do {
                    buffer[pos] = (byte) xor;
                    ++index;
                    if (pos == buffer.length - 1)
                        return new String(buffer, 0);
                    ++pos;
                    xor += encodedBytes[index];
                } while (true);
            }
        };

        // The intent id is the only request data; the other arguments are the same credentials
        // every call here sends.
        ApiService.INSTANCE.getService().deleteIntent(intentId,
                VisaLibrary.getInstance().getMerchantApiKey(),
                DeviceProfiler.getInstance().getSessionId(),
                CheckoutInitializer.getClientId(),
                CheckoutInitializer.getToken(), callback);
    }

    /**
     * Copies the merchant's payment info and merchant info from VisaLibrary into an
     * IntentCreateRequest and a MerchantIntentConfig. Optional values are copied only when present
     * (non-null, or non-empty for strings), so absent values stay unset rather than being sent as
     * empty. Constraint blocks for card brands, shipping regions and billing regions are attached
     * only when their lists are non-empty.
     */
    private static IntentCreateRequest buildIntentCreateRequest() {

        IntentCreateRequest intentCreateRequest = new IntentCreateRequest();

        final VisaPaymentInfo visaPaymentInfo = VisaLibrary.getInstance().getPaymentInfo();
        final MerchantIntentConfig merchantConfig = new MerchantIntentConfig();
        final VisaMerchantInfo visaMerchantInfo = visaPaymentInfo.getVisaMerchantInfo();
        // The getters' results are cast to ArrayList, so they must return an ArrayList or null.
        // The duplicate removal below clears and refills the returned lists in place.
        ArrayList<VisaMerchantInfo.AcceptedCardBrands> acceptedCardBrands = (ArrayList<VisaMerchantInfo.AcceptedCardBrands>) visaMerchantInfo.getAcceptedCardBrands();
        ArrayList<VisaMerchantInfo.AcceptedShippingRegions> acceptedShippingRegions = (ArrayList<VisaMerchantInfo.AcceptedShippingRegions>) visaMerchantInfo.getAcceptedShippingRegions();
        ArrayList<VisaMerchantInfo.AcceptedBillingRegions> acceptedBillingRegions = (ArrayList<VisaMerchantInfo.AcceptedBillingRegions>) visaMerchantInfo.getAcceptedBillingRegions();
        // Tokenization setup is always attached, carrying the merchant's flag whether it is true
        // or false.
        TokenizationSetup tokenizationSetup = new TokenizationSetup();
        tokenizationSetup.setEnableTokenization(visaMerchantInfo.isEnableTokenization());
        merchantConfig.setTokenizationSetup(tokenizationSetup);

        // Duplicates are removed through a HashSet, which also drops the merchant's order; for
        // example [US, CA, US] becomes two entries in hash order.
        Set<VisaMerchantInfo.AcceptedShippingRegions> noDuplicatesShipRegions = new HashSet<>();
        if (acceptedShippingRegions != null) {
            noDuplicatesShipRegions.addAll(acceptedShippingRegions);
            acceptedShippingRegions.clear();
            acceptedShippingRegions.addAll(noDuplicatesShipRegions);
        }

        Set<VisaMerchantInfo.AcceptedBillingRegions> noDuplicatesBillRegions = new HashSet<>();
        if (acceptedBillingRegions != null) {
            noDuplicatesBillRegions.addAll(acceptedBillingRegions);
            acceptedBillingRegions.clear();
            acceptedBillingRegions.addAll(noDuplicatesBillRegions);
        }

        if (!TextUtils.isEmpty(visaPaymentInfo.getCurrency())) {
            intentCreateRequest.setCurrencyCode(visaPaymentInfo.getCurrency());
        }
        if (visaPaymentInfo.getSubtotal() != null) {
            // Amounts are sent as their toString() text through concatenation with an empty
            // string.
            intentCreateRequest.setSubtotal(visaPaymentInfo.getSubtotal()+ "");
        }
        if (visaPaymentInfo.getTotal() != null) {
            intentCreateRequest.setTotal(visaPaymentInfo.getTotal()+ "");
        }
        if (!TextUtils.isEmpty(visaPaymentInfo.getDescription())) {
            intentCreateRequest.setDescription(visaPaymentInfo.getDescription());
        }
        if (visaPaymentInfo.getShippingHandling()!= null) {
            intentCreateRequest.setShippingHandling(visaPaymentInfo.getShippingHandling()+ "");
        }
        if (visaPaymentInfo.getTax() != null) {
            intentCreateRequest.setTax(visaPaymentInfo.getTax()+ "");
        }
        if (visaPaymentInfo.getDiscount() != null) {
            intentCreateRequest.setDiscount(visaPaymentInfo.getDiscount()+ "");
        }
        if (visaPaymentInfo.getGiftWrap() != null) {
            intentCreateRequest.setGiftWrap(visaPaymentInfo.getGiftWrap()+ "");
        }
        if (visaPaymentInfo.getMisc() != null) {
            intentCreateRequest.setMisc(visaPaymentInfo.getMisc()+ "");
        }
        if (!TextUtils.isEmpty(visaPaymentInfo.getOrderId())) {
            intentCreateRequest.setOrderId(visaPaymentInfo.getOrderId());
        }
        if (!TextUtils.isEmpty(visaPaymentInfo.getReferenceCallId())) {
            intentCreateRequest.setReferenceCallId(visaPaymentInfo.getReferenceCallId());
        }
        if (!TextUtils.isEmpty(visaPaymentInfo.getExternalClientId())) {
            intentCreateRequest.setExternalClientId(visaPaymentInfo.getExternalClientId());
        }
        if (!TextUtils.isEmpty(visaPaymentInfo.getMerchantRequestId())) {
            intentCreateRequest.setMerchantRequestId(visaPaymentInfo.getMerchantRequestId());
        }
        if (!TextUtils.isEmpty(visaPaymentInfo.getSourceId())) {
            intentCreateRequest.setSourceId(visaPaymentInfo.getSourceId());
        }
        if (!TextUtils.isEmpty(visaPaymentInfo.getPromoCode())) {
            intentCreateRequest.setPromoCode(visaPaymentInfo.getPromoCode());
        }
        // Event source and channel are the same for every request built here.
        intentCreateRequest.setEventSource(EventSource.LightboxTW);
        intentCreateRequest.setChannel(Channel.MobileSdk);
        if (visaPaymentInfo.getCustomData() != null) {
            intentCreateRequest.setCustomData(visaPaymentInfo.getCustomData());
        }
        if (visaPaymentInfo.getUserReviewAction() != null) {
            // Only the action's name is sent.
            intentCreateRequest.setButtonAction(visaPaymentInfo.getUserReviewAction().getName());
        }

        // Set even when the profile id is null, unlike the optional fields above.
        merchantConfig.setExternalProfileId(visaMerchantInfo.getExternalProfileId());
        if (visaPaymentInfo.getThreeDSSetup() != null) {
            merchantConfig.setThreeDSSetup(visaPaymentInfo.getThreeDSSetup());
        }
        // The display name is URL-encoded using a charset name from decodeText, and one decoded
        // substring is then replaced by another. If encoding throws, no display name is set at
        // all.
        if (!TextUtils.isEmpty(visaMerchantInfo.getDisplayName())) {
            String displayName = null;
            try {
                displayName = URLEncoder.encode(visaMerchantInfo.getDisplayName(), decodeText(encodedStrings[68], 92, -encodedStrings[125]))
                        .replace(decodeText(xorKey & 0x14f, xorKey & 0x160, -encodedStrings[115]), decodeText(86, xorKey & 0x160, -encodedStrings[115]));

                merchantConfig.setDisplayName(displayName);
            } catch (UnsupportedEncodingException e) {
                decodeText(xorKey & 0x34, 21, encodedStrings[67]);
                visaMerchantInfo.getDisplayName();
            }

        }
        // getDataLevel() is dereferenced unconditionally, so it must be non-null; its text is
        // mapped back through DataLevel.fromValue.
        merchantConfig.setDatalevel(DataLevel.fromValue(visaMerchantInfo.getDataLevel().toString()));
        merchantConfig.setLogoResourceId(visaMerchantInfo.getLogoResourceId());

        PaymentConstraints paymentConstraints = null;
        // Built only for a non-empty card-brand list. Each brand becomes one PaymentType holding
        // only its toString() text, alongside the currency and the Canadian Visa debit flag.
        if (!CheckoutTextUtils.isEmptyList(acceptedCardBrands)) {
            paymentConstraints = new PaymentConstraints();
            paymentConstraints.setPaymentCurrency(visaPaymentInfo.getCurrency());
            paymentConstraints.setAcceptCanadianVISADebit(visaMerchantInfo.shouldAcceptCanadianVisaDebit());

            AcceptedPaymentTypes acceptedPaymentTypes = new AcceptedPaymentTypes();
            List<PaymentType> paymentTypes = new ArrayList<>();
            for (VisaMerchantInfo.AcceptedCardBrands cardBrand : acceptedCardBrands) {
                PaymentType paymentType = new PaymentType();
                paymentType.setCardBrand(cardBrand.toString());
                paymentTypes.add(paymentType);
            }
            acceptedPaymentTypes.getPaymentType().addAll(paymentTypes);
            paymentConstraints.setPaymentTypes(acceptedPaymentTypes);
        }

        if (null != paymentConstraints) {
            merchantConfig.setPaymentConstraints(paymentConstraints);
        }

        ShippingConstraints shippingConstraints = null;
        // collectShipping is sent only when at least one shipping region is accepted. With no
        // regions, no shipping constraints are sent, whatever isUsingShippingAddress returns.
        if (!CheckoutTextUtils.isEmptyList(acceptedShippingRegions)) {
            shippingConstraints = new ShippingConstraints();
            shippingConstraints.setCollectShipping(visaPaymentInfo.isUsingShippingAddress());
            ShippingRegions shipRegions = new ShippingRegions();
            ShippingRegion region;
            for (VisaMerchantInfo.AcceptedShippingRegions shippingRegion : acceptedShippingRegions) {
                region = new ShippingRegion();
                region.setCountryCode(shippingRegion.toString());
                shipRegions.getRegion().add(region);
            }
            shippingConstraints.setAcceptedRegions(shipRegions);
        }

        if (null != shippingConstraints) {
            merchantConfig.setShippingConstraints(shippingConstraints);
        }

        BillingConstraints billingConstraints = null;
        if (!CheckoutTextUtils.isEmptyList(acceptedBillingRegions)) {
            BillingRegions billRegions = new BillingRegions();
            BillingRegion region;
            for (VisaMerchantInfo.AcceptedBillingRegions billingRegion : acceptedBillingRegions) {
                region = new BillingRegion();
                region.setCountryCode(billingRegion.toString());
                billRegions.getRegion().add(region);
            }

            // Each accepted region adds one entry, so this check passes whenever
            // acceptedBillingRegions was non-empty.
            if (!CheckoutTextUtils.isEmptyList(billRegions.getRegion())) {
                billingConstraints = new BillingConstraints();
                billingConstraints.setAcceptedRegions(billRegions);
            }
        }

        if (null != billingConstraints) {
            merchantConfig.setBillingConstraints(billingConstraints);
        }

        intentCreateRequest.setMerchantConfig(merchantConfig);

        return intentCreateRequest;
    }

    /**
     * Handles SetIntentCallEvent by posting a new intent built from the current payment info. A
     * reply counts as success only when the body is present and has no responseStatus; a status
     * object means an error even in a successful HTTP reply. The intent data is stored in
     * AuthenticatedUserFlowData before any event is posted, so listeners can read it.
     */
    public void onEvent(SetIntentCallEvent event) {
    	decodeText(xorKey & 0x3c, xorKey & 0x167, xorKey & 0x14);
        final AuthenticatedUserFlowData flowData = AuthenticatedUserFlowData.getInstance();

        // Build the intent request that is sent to the backend.
        IntentCreateRequest intentCreateRequest = buildIntentCreateRequest();

        ResponseHeaderCallback callback = new ResponseHeaderCallback<IntentCreateResponse>() {

            // Byte table read only by decodeString.
            byte[] encodedStrings2 = {70,13,-39,-72,-21,-40,-36,-5,16,-8,-5,85,-66,-14,14,5,-18,16,70,-37,-26,-7,-2,-8,4,14,70,23,1,-36,-5,16,-8,-5,85,-66,-14,14,5,-18,16,70,-81,14,-13,4,2,2,-4,15,70,-77,0,-4,85,-85,22,-10,4,6};
            @Override
            public void success(IntentCreateResponse intentCreateResponse, Response response) {

                super.success(intentCreateResponse, response);
                if (null != intentCreateResponse && intentCreateResponse.getResponseStatus() == null) {
                    IntentData intentData = new IntentData(intentCreateResponse);
                    VmeEvent event;
                    flowData.setIntentData(intentData);

                    // Sign-up picks between two events depending on whether the merchant collects
                    // a shipping address.
                    if (AuthenticatedUserFlowData.getInstance().isSignUpFlow()) {
                        if (VisaLibrary.getInstance().getPaymentInfo().isUsingShippingAddress()) {
                            event = new SetIntentSuccessSignUpEvent();
                        } else {
                            event = new SetIntentSuccessSignUpNoShippingEvent();
                        }

                    } else {
                        //sign in
                        if (CheckoutTextUtils.isEmptyList(intentData.getPaymentInstruments())) {
                            // A signed-in user with no payment instruments is marked as a shell
                            // account and the back stack is cleared. The user is then sent to the
                            // sign-in modal for OAUTH_LOGIN_WITH_FP, or to add an instrument
                            // otherwise.
                            flowData.setShellAccount(true);
                            if (VisaActivity.getInstance() != null) {
                                VisaActivity.getInstance().clearBackStack();
                            }
                            if (AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_FP == flowData.getAuthType()) {
                                event = new SignInModalEvent(2);
                            } else {
                                event = new AddPaymentInstrumentEvent();
                            }
                        } else {
                            // Only a signed-in user who already has instruments gets the dynamic
                            // button and goes on to review.
                            DynamicButtonManager.getInstance().showButton(IntentController.this.getContext());
                            event = new SetIntentSuccessSignInEvent();
                        }

                    }
                    // Success events go to both buses, while failure events reach the default bus
                    // only when no VisaActivity is live.
                    EventBus.getDefault().post(event);
                    EventBusHolder.bus.post(event);
                    // The intent id comes from the create reply, so tracking can only happen here,
                    // after success.
                    ActionTracker.getInstance().track(ActionTracker.AuthState.INTENT_CREATED, intentCreateResponse.getIntentId());
                } else {
                    decodeString(encodedStrings2[28], encodedStrings2[52], encodedStrings2[52]).intern();

                    VmeEvent event;
                    if (AuthenticatedUserFlowData.getInstance().isSignUpFlow()) {
                        event = new SetIntentFailureSignUpEvent();
                    } else {
                        // Sign-in failures carry the generic sign-in error text from resources;
                        // sign-up failures carry no message.
                        event = new SetIntentFailureSignInEvent(getContext().getString(R.string.com_pelvinex_checkout_error_sign_in_genric));
                    }
                    EventBusHolder.bus.post(event);

                    if (VisaActivity.getInstance() == null) {
                        EventBus.getDefault().post(event);
                    }

                }

            }

            // Network and HTTP failures produce the same events as an error status inside a
            // success reply.
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);

                decodeString(encodedStrings2[52], encodedStrings2[28], encodedStrings2[28]).intern();

                error.getMessage();
                VmeEvent event;
                if (AuthenticatedUserFlowData.getInstance().isSignUpFlow()) {
                    event = new SetIntentFailureSignUpEvent();
                } else {
                    event = new SetIntentFailureSignInEvent(getContext().getString(R.string.com_pelvinex_checkout_error_sign_in_genric));
                }
                EventBusHolder.bus.post(event);

                if (VisaActivity.getInstance() == null) {
                    EventBus.getDefault().post(event);
                }
            }

            /**
             * Byte to string conversion.
             */
            private String decodeString(int seed1, int seed2, int seed3) {
                // Length is 26 + seed1*6 and the first byte is 73 - seed2*63. Each next byte is
                // the previous one minus encodedStrings2[index] plus 1, with index starting at 29
                // - seed3*25. For all seeds 0, the 26 bytes read encodedStrings2[29] through
                // encodedStrings2[53].
                byte[] buffer = new byte[26 + seed1 * 6];
                int xor = 73 - seed2 * 63;
                int index = 29 - seed3 * 25;
                int islemp = 0;
                do {
                    buffer[islemp] = (byte) xor;
                    if (++islemp == buffer.length)
                        return new String(buffer, 0);
                    xor = xor - encodedStrings2[index] + 1;
                    ++index;
                } while (true);
            }
        };

        // Uses the request built at the start of onEvent, so the payment info is read once, before
        // the call.
        ApiService.INSTANCE.getService().postIntent(VisaLibrary.getInstance().getMerchantApiKey(),
                DeviceProfiler.getInstance().getSessionId(),
                CheckoutInitializer.getClientId(),
                CheckoutInitializer.getToken(),
                intentCreateRequest, callback);
    }

    /**
     * Hides the progress loader first and requires a live VisaActivity. A 403 whose code matches
     * either configured 3DS failure code, in any letter case, goes to onThreeDSFailed. Any other
     * pair shows the generic alert; this includes (500, a matching code) and the (0, "") used when
     * no error body was read. A null traceId fails both comparisons.
     */
    public static void handleIntentError(int errorCode, String traceId) {
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);

        if(errorCode == 403 && ConfigStrings.threeDsFailureCode.equalsIgnoreCase(traceId)){
            AnalyticsTracker.track();
            onThreeDSFailed();

        }else if(errorCode == 403 && ConfigStrings.threeDsVerificationFailureCode.equalsIgnoreCase(traceId)){
            AnalyticsTracker.track();
            onThreeDSFailed();

        }else {
            VisaActivity.getInstance().showAlertDialog(VisaActivity.getInstance(), 987653,   null,  null);
        }
    }

    /**
     * Ends the 3DS flow and flags the instrument stored by updateIntent as failed, then checks
     * whether another instrument is still usable. If one is, an error dialog lets the user choose
     * again. If none is, the account becomes a shell account with the 3DS failure message and the
     * user is sent to add an instrument. The flag is set before the check so that a failed
     * instrument in the intent data's list is skipped.
     */
    public static void onThreeDSFailed(){
        decodeText(encodedStrings[60], encodedStrings[67], encodedStrings[67] | 0x16);
        EventBusHolder.bus.post(new ThreeDSFlowFinishedEvent());
        AuthenticatedUserFlowData.getInstance().getCurrentlySelectedPi().setThreeDSCheckFailed(true);

        if (hasUsablePaymentInstrument()) {
            VisaActivity.getInstance().showAlertDialog(VisaActivity.getInstance(), DialogFactory.DIALOG_THREEDS_ERROR,  null, null);
            AnalyticsTracker.track();
            AnalyticsTracker.track();

        } else {
            AuthenticatedUserFlowData.getInstance().setShellAccount(true);
            AuthenticatedUserFlowData.getInstance().setShellAccountError(VisaActivity.getVisaActivityContext().getResources().getString(R.string.com_pelvinex_checkout_threeDS_fail_page_message));
            EventBusHolder.bus.post(new AddPaymentInstrumentEvent());
            AnalyticsTracker.track();
            AnalyticsTracker.track();

        }
    }

    /**
     * Returns true at the first instrument that is accepted and has not failed 3DS; an empty list
     * gives false. Needs intent data stored by a successful create.
     */
    private static boolean hasUsablePaymentInstrument() {
        boolean accepted = false;
        for (PaymentInstrument pi : AuthenticatedUserFlowData.getInstance().getIntentData().getPaymentInstruments()) {
            if (!(pi.isThreeDSCheckFailed()) && pi.isAccepted()) {
                accepted = true;
                break;
            }
        }

        return accepted;
    }

    /**
     * Clears the shell-account flag before showing review. The fragment is added to the activity
     * only when one exists, but addFragment registers it in every case.
     */
    public static void showFragment(boolean signUp) {

        AuthenticatedUserFlowData.getInstance().setShellAccount(false);
        ReviewAndContinueFragment contentDisplayFragment = ReviewAndContinueFragment.newInstance(signUp);
        if (VisaActivity.getInstance() != null) {
            VisaActivity.getInstance().addFragmentToView(contentDisplayFragment, true);
        }

        addFragment(contentDisplayFragment);
    }

    /**
     * Builds 44 - seed3 bytes. The first byte is 118 - seed1, and each next byte adds
     * encodedStrings[index], with index starting at seed2 + 4. For seed2 = seed3 = 0, the 44 bytes
     * read encodedStrings[4] through encodedStrings[46]. Each byte becomes a char with high byte
     * 0, and the result is interned so equal outputs share one instance.
     */
    private static String decodeText(int seed1, int seed2, int seed3) {
        int xor;
        int index;
        int islemp;
        byte[] buffer = new byte[44 - seed3];
        xor = 118 - seed1;
        index = seed2 + 4;
        islemp = 0;
        do {
            buffer[islemp] = (byte) xor;
            if (islemp == buffer.length - 1) return new String(buffer, 0).intern();
            xor = xor + encodedStrings[index];
            ++islemp; ++index;
        } while (true);
    }

}
