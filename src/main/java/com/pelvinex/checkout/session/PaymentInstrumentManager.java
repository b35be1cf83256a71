/*
 * Adds, updates and deletes the user's saved payment cards through the wallet service, and fills a
 * pending new card from a card.io scan. Each call goes out through ApiService with the merchant
 * API key, device session id, client id and token, and its result arrives later in an anonymous
 * ResponseHeaderCallback. On success the callbacks change the shared AuthenticatedUserFlowData
 * singleton (the intent's card list, the default card and the list's scroll target), then publish
 * an event to EventBusHolder and the default EventBus and report analytics. On failure they map
 * the HTTP status and error code to a localized message carried by a failure event. Add and update
 * read the intent id from the flow data's intent create response, so that response must exist
 * before either is called.
 */
package com.pelvinex.checkout.session;

import android.text.TextUtils;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.cache.ImageCache;
import com.pelvinex.checkout.event.VmeEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPIOnboardingSuccessEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPIShellAccountSuccessEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPISignInSuccessEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPaymentInstrumentEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPaymentInstrumentFailureEvent;
import com.pelvinex.checkout.event.paymentinstrument.DeletePaymentInstrumentFailureEvent;
import com.pelvinex.checkout.event.paymentinstrument.DeletePaymentInstrumentSuccessEvent;
import com.pelvinex.checkout.event.paymentinstrument.UpdatePaymentInstrumentFailureEvent;
import com.pelvinex.checkout.event.paymentinstrument.UpdatePaymentInstrumentSuccessEvent;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.fragment.AnalyticsSubject;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.CardBrand;
import com.pelvinex.checkout.model.walletservices.external.common.ExpirationDate;
import com.pelvinex.checkout.model.walletservices.external.common.MutablePaymentInstrument;
import com.pelvinex.checkout.model.walletservices.external.common.NewPaymentInstrument;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentType;
import com.pelvinex.checkout.model.walletservices.external.common.ResponseStatus;
import com.pelvinex.checkout.model.walletservices.internal.xo.PaymentInstrumentCreateRequest;
import com.pelvinex.checkout.model.walletservices.internal.xo.PaymentInstrumentResponse;
import com.pelvinex.checkout.model.walletservices.internal.xo.PaymentInstrumentUpdateRequest;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.utils.AnalyticsBuilder;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.ConfigStrings;

import de.greenrobot.event.EventBus;

import io.card.payment.CreditCard;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A lazily created singleton: the static field keeps the first instance for as long as the class
 * stays loaded.
 */
public class PaymentInstrumentManager extends SdkComponent {
    private static final String TAG = PaymentInstrumentManager.class.getSimpleName();
    /**
     * Stays null until the first getInstance call creates the shared manager.
     */
    private static PaymentInstrumentManager instance = null;

    public static PaymentInstrumentManager getInstance() {
        if (instance == null) {
            instance = new PaymentInstrumentManager();
        }

        return instance;
    }

    /**
     * The account number is sent twice, once as a separate call argument and once inside the
     * request body that buildCreateRequest fills with the encoded nickname, intent id and billing
     * id.
     */
    public final void addPaymentInstrument(NewPaymentInstrument instrument, String billingId) {
        PaymentInstrumentCreateRequest request = buildCreateRequest(instrument, billingId);
        ResponseHeaderCallback<PaymentInstrumentResponse> callback
                = new ResponseHeaderCallback<PaymentInstrumentResponse>() {

            // A byte table read only by decodeAddString below; the callbacks pass some of its own
            // entries back in as the decode keys.
            private static final byte[] addEncodedBytes = {47, 66, -23, -83, -29, 49, 18, 25, -11, -7, 10, 7, -83, 42, 38, 6, 2, -1, 4, -7, -7, 10, 7, -83, -21, 23, 52, 35, -17, 1, 3, 15, 1, -82, 51, 20, 15, -2, 0, 0, 6, -13, -68, -21, 45, 1, -3, -79, 51, 20, 15, -2, 0, 0, 6, -13, -68, 36, 45, -10, 2, -68, 27, -25, 23, 43, 10, -3, 0, -45, 83, -12, 15, -2, 0, 0, 6, -13, -68, -21, 61, 28, 9, 4, 10, -2, -12, -68, -21, 1};

            // A delivered response can still carry no instrument, so the outcome depends on the
            // body and not only on the transport succeeding.
            @Override
            public final void success(PaymentInstrumentResponse response, Response result) {
                super.success(response, result);
                // The stored initial card number is cleared on both success and failure, before
                // the response is looked at.
                AuthenticatedUserFlowData.getInstance().setIntialCardNumber(null);

                AuthenticatedUserFlowData flowData = AuthenticatedUserFlowData.getInstance();

                decodeAddString(addEncodedBytes[30], addEncodedBytes[62] - 1, addEncodedBytes[38]).intern();

                PaymentInstrument newPI = response.getPaymentInstrument();

                // A returned instrument is the only sign of success here; without one the else
                // branch handles a failure.
                if (newPI != null) {
                    if (flowData.getIntentData() != null
                            && flowData.getIntentData().getPaymentInstruments() != null) {
                        List<PaymentInstrument> currentPIList = flowData.getIntentData().getPaymentInstruments();
                        // isDefault returns a Boolean, and the null check avoids an unboxing
                        // exception. When the new card is the default, every existing entry is
                        // cleared first, so after the append the new card is the only one in the
                        // list flagged default.
                        if (newPI.isDefault() != null && newPI.isDefault()) {
                            for (int i = 0; i < currentPIList.size(); i++) {
                                currentPIList.get(i).setDefault(false);
                            }
                        }
                        // The card is appended at the end. If the intent data or its list is null,
                        // nothing is stored, but the scroll, event and analytics steps below still
                        // run.
                        flowData.getIntentData().getPaymentInstruments().add(newPI);
                    }

                    // Marks the new card as the entry the card list should scroll to.
                    flowData.setNeedToScrollToNewlyAddedPI(true, newPI);
                    AuthenticatedUserFlowData.getInstance().clearNewPIData();
                    AuthenticatedUserFlowData.getInstance().setDefaultPaymentInstrument();

                    // The sign-in event is the fallback, and a shell account takes priority over
                    // sign-up. For example, if both isShellAccount and isSignUpFlow are true,
                    // AddPIShellAccountSuccessEvent is sent.
                    VmeEvent event = new AddPISignInSuccessEvent();
                    if (flowData.isShellAccount()) {
                        event = new AddPIShellAccountSuccessEvent();
                    } else if (flowData.isSignUpFlow()) {
                        event = new AddPIOnboardingSuccessEvent();
                    }

                    // The same event object goes to EventBusHolder and is also posted on the
                    // default EventBus, so both kinds of listener see it.
                    EventBusHolder.INSTANCE.processEvent(event);
                    EventBus.getDefault().post(event);

                    // Logs a primary submit on the add-card screen for the payment-instrument
                    // field.
                    LogReporter.getInstance().sendLog(AnalyticsBuilder.build(new AnalyticsBuilder.AnalyticsBuilderStep()
                            .with(AnalyticsBuilder.AnalyticsField.PAYMENT_INSTRUMENT)
                            .with(AnalyticsBuilder.AnalyticsScreen.ADD_CARD)
                            .with(AnalyticsBuilder.AnalyticsAction.SUBMIT)
                            .with(AnalyticsSubject.PRIMARY)));
                    // Records the added state with the new card's id and an empty extra value.
                    ActionTracker.getInstance().track(ActionTracker.AuthState.PAYMENT_INSTRUMENT_ADDED,
                            newPI.getId(), "");
                    AnalyticsTracker.sendEnabledEvent(FlowStates.ChallengeStates.ADD_PAYMENT_INSTRUMENT);
                } else {

                    // No instrument came back, so adding the payment instrument failed
                    ResponseStatus errorResponse = response.getResponseStatus();

                    // A failure event is posted only when the body carries a status. With neither
                    // an instrument nor a status nothing is posted, but the analytics calls below
                    // still run.
                    if (errorResponse != null) {
                        AddPaymentInstrumentFailureEvent failureEvent = new AddPaymentInstrumentFailureEvent();
                        failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                                .getString(R.string.com_pelvinex_checkout_error_add_pi_failed));

                        EventBus.getDefault().post(failureEvent);
                    }

                    AnalyticsTracker.sendDisabledEvent(FlowStates.ChallengeStates.ADD_PAYMENT_INSTRUMENT);
                    // Reports the status code and message taken from the response under the
                    // add-instrument subject.
                    AnalyticsTracker.sendCodeEvent(PaymentInstrumentManager.getResponseStatusCode(response),
                            PaymentInstrumentManager.getResponseMessage(response),
                            FlowStates.ChallengeStates.ADD_PAYMENT_INSTRUMENT.getSubject());
                }
            }

            // errorBody tries to read the error payload as a PaymentInstrumentResponse, and the
            // null check below handles the case where there is none.
            @Override
            public final void failure(RetrofitError error) {
                super.failure(error);
                AuthenticatedUserFlowData.getInstance().setIntialCardNumber(null);

                PaymentInstrumentResponse response = (PaymentInstrumentResponse) errorBody(error,
                        PaymentInstrumentResponse.class);

                decodeAddString(addEncodedBytes[38], addEncodedBytes[38], addEncodedBytes[11]).intern();

                AddPaymentInstrumentFailureEvent failureEvent = new AddPaymentInstrumentFailureEvent();


                // How statuses map to messages: no body or no status gives the generic error, 400
                // means incorrect details, 412 is split further by error code, 403 means unable to
                // add, 409 means the card is already added, 423 logs the user out, and any other
                // status gives the generic error.
                if (response == null || response.getResponseStatus() == null) {
                    failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                            .getString(R.string.com_pelvinex_checkout_error_something_went_wrong));
                } else if (response.getResponseStatus().getStatus() == 400) {
                    failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                            .getString(R.string.com_pelvinex_checkout_pi_error_incorrect_details));
                } else if (response.getResponseStatus().getStatus() == 412) {
                    // Codes are compared case-insensitively against the ConfigStrings constants. A
                    // 412 with a code that matches none of them falls back to the
                    // incorrect-details message.
                    if (response.getResponseStatus().getCode().equalsIgnoreCase(ConfigStrings.CODE_DIFFERENT_ADDRESS)) {
                        failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                                .getString(R.string.com_pelvinex_checkout_pi_error_different_address));
                    } else if (response.getResponseStatus().getCode().equalsIgnoreCase(ConfigStrings.CODE_ONE_OR_MORE_DIFFERENT_CARD)) {
                        failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                                .getString(R.string.com_pelvinex_checkout_pi_error_one_or_more_different_card));
                    } else if (response.getResponseStatus().getCode().equalsIgnoreCase(ConfigStrings.CODE_DIFFERENT_CARD_AND_ADDRESS)) {
                        failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                                .getString(R.string.com_pelvinex_checkout_pi_error_different_card_and_different_address));
                    } else if (response.getResponseStatus().getCode().equalsIgnoreCase(ConfigStrings.CODE_DIFFERENT_CARD)) {
                        failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                                .getString(R.string.com_pelvinex_checkout_pi_error_different_card));
                    } else if (response.getResponseStatus().getCode().equalsIgnoreCase(ConfigStrings.CODE_CANNOT_ACCEPT_DIFFERENT_CARD)) {
                        failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                                .getString(R.string.com_pelvinex_checkout_pi_error_cannot_accept_different_card));
                    } else {
                        failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                                .getString(R.string.com_pelvinex_checkout_pi_error_incorrect_details));
                    }
                } else if (response.getResponseStatus().getStatus() == 403) {
                    failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                            .getString(R.string.com_pelvinex_checkout_pi_error_unable_to_add));
                } else if (response.getResponseStatus().getStatus() == 409) {
                    failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                            .getString(R.string.com_pelvinex_checkout_pi_error_card_already_added));
                } else if (response.getResponseStatus().getStatus() == 423) {
                    // A locked account ends the session with the account-locked message. The early
                    // return means no failure event and no analytics are sent for this status.
                    AuthSessionManager.getInstance().logout(VisaActivity.getInstance().
                            getString(R.string.com_pelvinex_checkout_pi_error_account_locked));
                    return;
                } else {
                    decodeAddString(addEncodedBytes[29], addEncodedBytes[29] | 0x1e, addEncodedBytes[10]).intern();
                    response.getResponseStatus().getStatus();
                    failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                            .getString(R.string.com_pelvinex_checkout_error_something_went_wrong));
                }

                // Every branch except 423 reaches this point with a message set on the event.
                EventBus.getDefault().post(failureEvent);
                AnalyticsTracker.sendDisabledEvent(FlowStates.ChallengeStates.ADD_PAYMENT_INSTRUMENT);
                AnalyticsTracker.sendCodeEvent(PaymentInstrumentManager.getResponseStatusCode(response),
                        PaymentInstrumentManager.getResponseMessage(response),
                        FlowStates.ChallengeStates.ADD_PAYMENT_INSTRUMENT.getSubject());
            }

            // Rebuilds an obfuscated string from addEncodedBytes
            private static String decodeAddString(int positionKey, int valueKey, int lengthKey) {
                // Output length is 41 - 2*lengthKey bytes, so a lengthKey of 5 gives 31 bytes. The
                // first byte is 2*valueKey + 10, and reading starts at table index 64 -
                // 20*positionKey. Each later byte is the previous value plus the next table byte
                // minus 1.
                byte[] source = addEncodedBytes;
                int size = 41 - lengthKey * 2;
                byte[] result = new byte[size];
                int last = size - 1;
                int position = 64 - positionKey * 20;
                int value = valueKey * 2 + 10;
                int index = 0;
                // The loop writes one byte per pass and returns only after writing index last. A
                // computed size of zero or less therefore throws, from the array access or the
                // allocation, instead of returning an empty string.
                while (true) {
                    result[index] = (byte) value;
                    if (index == last) {
                        // The deprecated String(byte[], int) constructor puts 0 in the high byte
                        // of each char, so every byte becomes one Latin-1 character.
                        return new String(result, 0);
                    }
                    index++;
                    byte delta = source[position];
                    position++;
                    // value is kept as an int but truncated to a byte when stored, so each stored
                    // character wraps modulo 256.
                    value = value + delta - 1;
                }
            }
        };
        // The callback above runs when the POST completes, and results reach the caller only
        // through events.
        ApiService.INSTANCE.getService().postPaymentInstrument(VisaLibrary.getInstance().getMerchantApiKey(),
                DeviceProfiler.getInstance().getSessionId(),
                CheckoutInitializer.getClientId(),
                CheckoutInitializer.getToken(),
                request.getPaymentInstrument().getAccountNumber(),
                request,
                callback);
    }

    /**
     * A null instrument posts a failure event with no message right away, and no request is made.
     */
    public final void updatePaymentInstrument(final PaymentInstrument instrument, String billingId) {
        if (instrument == null) {
            EventBus.getDefault().post(new UpdatePaymentInstrumentFailureEvent());
            return;
        }

        // Only the editable fields are copied: cvv, expiry, default flag, name on card and
        // nickname. The card id travels in the PUT path instead, and the account number is not
        // sent.
        MutablePaymentInstrument mutablePaymentInstrument = new MutablePaymentInstrument();
        mutablePaymentInstrument.setCvv(instrument.getCvv());
        mutablePaymentInstrument.setExpirationDate(instrument.getExpirationDate());
        mutablePaymentInstrument.setDefault(instrument.isDefault());
        mutablePaymentInstrument.setNameOnCard(instrument.getNameOnCard());
        mutablePaymentInstrument.setNickName(instrument.getNickName());
        PaymentInstrumentUpdateRequest request = new PaymentInstrumentUpdateRequest();
        // Requires the flow data to hold intent data with a create response, since the intent id
        // is read without null checks.
        request.setIntentId(AuthenticatedUserFlowData.getInstance().getIntentData().getIntentCreateResponse()
                .getIntentId());
        request.setPaymentInstrument(mutablePaymentInstrument);
        request.setBillingAddressId(billingId);
        // No new billing address is sent; the card is tied only to the existing billing address
        // id.
        request.setNewBillingAddress(null);
        ResponseHeaderCallback<PaymentInstrumentResponse> callback = new ResponseHeaderCallback<PaymentInstrumentResponse>() {
            // A byte table read only by decodeUpdateString; the callbacks take their decode keys
            // from it.
            private static final byte[] updateEncodedBytes = {77, 12, 100, -112, 19, 14, -3, -1, -1, 5, -14, -69, 83, 1, -19, 19, 1, -2, -83, 77, 6, -12, -71, 13, -13, -30, 48, 17, 24, -12, -8, 9, 6, -84, 41, 37, 5, 1, -2, 3, -8, -8, 9, 6, -84, -22, 22, 51, 34, -18, 0, 2, 14, 0, -83, 50, 19, 14, -3, -1, -1, 5, -14, -69, -22, 44, 0, -4, -80, 50, 19, 14, -3, -1, -1, 5, -14, -69, 35, 44, -11, 1, -69, 26, -26, 22, 42, 9, -4, -1, -46, 82, -13, 14, -3, -1, -1, 5, -14, -69, -22, 60, 27, 8, 3, 9, -3, -13, -69, -22, 0};
            // Read only as seed - 3 in the failure decode, giving a key of 36 while it stays 39.
            private static int seed = 39;

            @Override
            public final void success(PaymentInstrumentResponse response, Response result) {
                super.success(response, result);

                AuthenticatedUserFlowData flowData = AuthenticatedUserFlowData.getInstance();

                decodeUpdateString(updateEncodedBytes[31] + 1, updateEncodedBytes[50], updateEncodedBytes[101]).intern();
                // Unlike add, this path reads the intent's card list without null checks, so
                // intent data and its list must exist when the update succeeds.
                PaymentInstrument updatedPaymentInstrument = response.getPaymentInstrument();

                if (updatedPaymentInstrument != null) {
                    String updatedPIId = updatedPaymentInstrument.getId();
                    List<PaymentInstrument> currentPIList = flowData.getIntentData().getPaymentInstruments();
                    // In one pass, every default flag is cleared if the updated card is now the
                    // default, and the entry with the same id is replaced in place, keeping its
                    // position. For example, with [A(default), B] and an update that makes B the
                    // default, both flags are cleared and then B is swapped for the returned copy,
                    // which leaves B as the only default.
                    for (int i = 0; i < currentPIList.size(); i++) {
                        if (updatedPaymentInstrument.isDefault() != null && updatedPaymentInstrument
                                .isDefault()) {
                            currentPIList.get(i).setDefault(false);
                        }

                        if (currentPIList.get(i).getId().equals(updatedPIId)) {
                            flowData.getIntentData().getPaymentInstruments().set(i, updatedPaymentInstrument);
                        }
                    }

                    // Scrolls the list to the updated card, reusing the flag that add uses for a
                    // new card.
                    flowData.setNeedToScrollToNewlyAddedPI(true, updatedPaymentInstrument);
                    AuthenticatedUserFlowData.getInstance().clearNewPIData();
                    AuthenticatedUserFlowData.getInstance().setDefaultPaymentInstrument();

                    VmeEvent event;


                    // During sign-up an update is reported with the same onboarding event that add
                    // uses; otherwise it gets its own update success event.
                    if (flowData.isSignUpFlow()) {
                        event = new AddPIOnboardingSuccessEvent();
                    } else {
                        event = new UpdatePaymentInstrumentSuccessEvent();
                    }

                    EventBusHolder.INSTANCE.processEvent(event);
                    EventBus.getDefault().post(event);
                    AnalyticsTracker.sendEnabledEvent(FlowStates.ChallengeStates.UPDATE_PAYMENT_INSTRUMENT);

                } else {

                    // No instrument came back, so updating the payment instrument failed
                    ResponseStatus errorResponse = response.getResponseStatus();

                    if (errorResponse != null && errorResponse.getMessage() != null) {
                        decodeUpdateString(updateEncodedBytes[50], updateEncodedBytes[4], updateEncodedBytes[91] - 1).intern();
                        errorResponse.getMessage();
                    }

                    // When the body carries no instrument, a failure event with no message is
                    // posted, whatever status it holds.
                    EventBus.getDefault().post(new UpdatePaymentInstrumentFailureEvent());

                    AnalyticsTracker.sendDisabledEvent(FlowStates.ChallengeStates.UPDATE_PAYMENT_INSTRUMENT);
                    AnalyticsTracker.sendCodeEvent(PaymentInstrumentManager.getResponseStatusCode(response),
                            PaymentInstrumentManager.getResponseMessage(response),
                            FlowStates.ChallengeStates.UPDATE_PAYMENT_INSTRUMENT.getSubject());
                }
            }

            // Update handles fewer statuses than add: only 403 and 412 get their own messages, so
            // 400, 409 and 423 all fall through to the generic error.
            @Override
            public final void failure(RetrofitError error) {
                super.failure(error);
                PaymentInstrumentResponse response = (PaymentInstrumentResponse) errorBody(error,
                        PaymentInstrumentResponse.class);

                decodeUpdateString(seed - 3, updateEncodedBytes[5], updateEncodedBytes[50]).intern();

                UpdatePaymentInstrumentFailureEvent failureEvent = new UpdatePaymentInstrumentFailureEvent();


                if (response == null || response.getResponseStatus() == null) {
                    failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                            .getString(R.string.com_pelvinex_checkout_pi_error_generic));
                } else if (response.getResponseStatus().getStatus() == 403) {
                    failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                            .getString(R.string.com_pelvinex_checkout_pi_error_forbidden));
                } else if (response.getResponseStatus().getStatus() == 412) {
                    // For 412 the raw error code travels on the event along with the mapped
                    // message.
                    failureEvent.setErrorCode(response.getResponseStatus().getCode());
                    if (response.getResponseStatus().getCode().equalsIgnoreCase(ConfigStrings.CODE_DIFFERENT_ADDRESS)) {
                        failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                                .getString(R.string.com_pelvinex_checkout_pi_error_different_address));
                    } else if (response.getResponseStatus().getCode().equalsIgnoreCase(ConfigStrings.CODE_ONE_OR_MORE_DIFFERENT_CARD)) {
                        failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                                .getString(R.string.com_pelvinex_checkout_pi_error_one_or_more_different_card));
                    } else if (response.getResponseStatus().getCode().equalsIgnoreCase(ConfigStrings.CODE_DIFFERENT_CARD_AND_ADDRESS)) {
                        failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                                .getString(R.string.com_pelvinex_checkout_pi_error_different_card_and_different_address));
                    } else if (response.getResponseStatus().getCode().equalsIgnoreCase(ConfigStrings.CODE_DIFFERENT_CARD)) {
                        failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                                .getString(R.string.com_pelvinex_checkout_pi_error_different_card));
                    } else if (response.getResponseStatus().getCode().equalsIgnoreCase(ConfigStrings.CODE_CANNOT_ACCEPT_DIFFERENT_CARD)) {
                        failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                                .getString(R.string.com_pelvinex_checkout_pi_error_cannot_accept_different_card));
                    } else {
                        failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                                .getString(R.string.com_pelvinex_checkout_pi_error_incorrect_details));
                    }
                } else {
                    decodeUpdateString(updateEncodedBytes[9], updateEncodedBytes[9] << 2, updateEncodedBytes[9] << 2).intern();
                    response.getResponseStatus().getStatus();
                    failureEvent.setMessage(VisaActivity.getVisaActivityContext().getResources()
                            .getString(R.string.com_pelvinex_checkout_pi_error_generic));
                }

                EventBus.getDefault().post(failureEvent);
                AnalyticsTracker.sendDisabledEvent(FlowStates.ChallengeStates.UPDATE_PAYMENT_INSTRUMENT);
                AnalyticsTracker.sendCodeEvent(PaymentInstrumentManager.getResponseStatusCode(response),
                        PaymentInstrumentManager.getResponseMessage(response),
                        FlowStates.ChallengeStates.UPDATE_PAYMENT_INSTRUMENT.getSubject());
            }

            // Rebuilds an obfuscated string from updateEncodedBytes
            private static String decodeUpdateString(int valueKey, int lengthKey, int positionKey) {
                // Output length is 41 - lengthKey bytes and reading starts at table index 85 -
                // positionKey. The first byte is 82 - 2*valueKey, and each later byte adds the
                // next table byte with no offset.
                byte[] source = updateEncodedBytes;
                int size = 41 - lengthKey;
                byte[] result = new byte[size];
                int last = size - 1;
                int position = 85 - positionKey;
                int value = 82 - valueKey * 2;
                int index = 0;
                while (true) {
                    result[index] = (byte) value;
                    int next = index + 1;
                    if (index == last) {
                        return new String(result, 0);
                    }
                    value += source[position];
                    position++;
                    index = next;
                }
            }
        };
        // The card id is the path argument for the PUT; the body holds only the mutable fields.
        ApiService.INSTANCE.getService().putPaymentInstrument(instrument.getId(), VisaLibrary.getInstance()
                        .getMerchantApiKey(),
                DeviceProfiler.getInstance().getSessionId(),
                CheckoutInitializer.getClientId(),
                CheckoutInitializer.getToken(),
                request,
                callback);
    }

    /**
     * A null instrument or one with an empty nickname skips encoding. Otherwise the nickname is
     * URL-encoded with a charset name built by decodeString, then has one decoded substring
     * replaced by another.
     */
    private static PaymentInstrumentCreateRequest buildCreateRequest(NewPaymentInstrument instrument,
                                                                     String billingId) {
        PaymentInstrumentCreateRequest request = new PaymentInstrumentCreateRequest();
        if (instrument != null && !TextUtils.isEmpty(instrument.getNickName())) {
            try {
                String nickName = URLEncoder.encode(instrument.getNickName(), decodeString(107, encodedData[126], -encodedData[263]));
                // setNickName writes back to the caller's own NewPaymentInstrument, so the object
                // passed in is changed, not a copy.
                instrument.setNickName(nickName.replace(decodeString(111, encodedData[12], encodedData[12] | 0x3a), decodeString(111, encodedData[12], encodedData[162])));
            } catch (UnsupportedEncodingException e) {
                decodeString(111, 40, 31);
                // If the charset is unsupported, the nickname is left exactly as it was.
                instrument.getNickName();
            }
        }
        request.setPaymentInstrument(instrument);
        // Requires the same intent create response as update; the intent id and billing id are
        // added after the instrument.
        request.setIntentId(AuthenticatedUserFlowData.getInstance().getIntentData().getIntentCreateResponse()
                .getIntentId());
        request.setBillingAddressId(billingId);

        return request;
    }

    /**
     * instrument must be non-null, because its id is used for the DELETE path and its fields are
     * read before the request goes out.
     */
    public final void deletePaymentInstrument(final VisaActivity activity, final PaymentInstrument instrument) {
        decodeString(151, -encodedData[68], -encodedData[68] - 4);
        instrument.getLastFourDigits();
        ResponseHeaderCallback<com.pelvinex.checkout.model.walletservices.external.common.Response> callback
                = new ResponseHeaderCallback<com.pelvinex.checkout.model.walletservices.external.common.Response>() {
            // A byte table read only by decodeDeleteString; the callbacks take their decode keys
            // from it.
            private static final byte[] deleteEncodedBytes = {24, 112, 20, 5, -29, 49, 18, 25, -11, -7, 10, 7, -83, 42, 38, 6, 2, -1, 4, -7, -7, 10, 7, -83, -21, 23, 52, 35, -17, 1, 3, 15, 1, -82, 51, 20, 15, -2, 0, 0, 6, -13, -68, -21, 23, 43, 10, -3, 0, -45, 83, -12, 15, -2, 0, 0, 6, -13, -68, -21, 23, 39, 28, 9, 4, 10, -2, -12, -68, -21, 1};

            @Override
            public final void success(com.pelvinex.checkout.model.walletservices.external.common.Response response,
                                      Response result) {
                super.success(response, result);
                decodeDeleteString(deleteEncodedBytes[38], deleteEncodedBytes[38], deleteEncodedBytes[29]).intern();
                // A delete counts as successful only when the body carries no response status; any
                // status leads to the failure branch.
                ResponseStatus errorResponse = response.getResponseStatus();
                if (errorResponse == null) {
                    // Whether the deleted card was the default has to be decided before removal.
                    // TextUtils.equals also treats two null ids as equal.
                    boolean isUpdateDefaultPI = false;
                    if (AuthenticatedUserFlowData.getInstance().getDefaultPaymentInstrument() != null
                            && TextUtils.equals(instrument.getId(), AuthenticatedUserFlowData.getInstance().getDefaultPaymentInstrument().getId())) {
                        isUpdateDefaultPI = true;
                    }
                    AuthenticatedUserFlowData flowData = AuthenticatedUserFlowData.getInstance();
                    // The card's position is read before remove, because the scroll target below
                    // is chosen relative to where the card used to be. remove matches entries by
                    // equals on the instrument object.
                    int cardPosition = flowData.getCardPositionFromId(instrument);
                    flowData.getIntentData().getPaymentInstruments().remove(instrument);

                    List<PaymentInstrument> remainingPIList = flowData.getIntentData().getPaymentInstruments();

                    int numberOfRemainingCards = remainingPIList.size();
                    int zeroIndex = 0;

                    decodeString(232, 25, 33);
                    decodeString(-encodedData[37], -encodedData[115], encodedData[162]);

                    // Picks the scroll target after removal. With 4 cards, deleting position 2
                    // leaves 3, and since 2 < 3 the view scrolls to the card that moved up into
                    // index 2. Deleting position 3 leaves 3, and since 3 == 3 it scrolls to the
                    // new last card at index 2. Position 0, any other position, or an empty list
                    // clears the target.
                    if (numberOfRemainingCards > 0) {
                        if (cardPosition > zeroIndex && cardPosition < numberOfRemainingCards) {
                            decodeString(334, 59, -encodedData[67]);
                            flowData.setNeedToScrollToNewlyAddedPI(true, remainingPIList.get(cardPosition));
                        } else if (cardPosition > zeroIndex && cardPosition == numberOfRemainingCards) {
                            decodeString(257, encodedData[162], 25);
                            flowData.setNeedToScrollToNewlyAddedPI(true, remainingPIList.get(numberOfRemainingCards - 1));
                        } else {
                            decodeString(326, encodedData[52], encodedData[12]);
                            flowData.setNeedToScrollToNewlyAddedPI(false, null);
                        }
                    } else {
                        decodeString(encodedData[12], -encodedData[37], encodedData[113]);
                        flowData.setNeedToScrollToNewlyAddedPI(false, null);
                    }

                    // When the default card was deleted, cached button images and card art for the
                    // activity are cleared before a new default is chosen.
                    if (isUpdateDefaultPI) {
                        ImageCache.clearButtonCache(activity);
                        ImageCache.clearCardArt(activity);
                        AuthenticatedUserFlowData.getInstance().setDefaultPaymentInstrument();
                    }

                    // Once no cards are left, the account is treated as a shell account with a
                    // no-cards error. An add-card event then goes through EventBusHolder only, not
                    // through the default EventBus.
                    if (CheckoutTextUtils.isEmptyList(flowData.getIntentData().getPaymentInstruments())) {
                        flowData.setShellAccount(true);
                        flowData.setShellAccountError(VisaActivity.getInstance()
                                .getString(R.string.com_pelvinex_checkout_error_no_cards_on_file));
                        AddPaymentInstrumentEvent event = new AddPaymentInstrumentEvent();
                        EventBusHolder.INSTANCE.processEvent(event);
                    }

                    // Both the success and failure events carry the instrument the delete was
                    // requested for.
                    EventBus.getDefault().post(new DeletePaymentInstrumentSuccessEvent(instrument));
                    AnalyticsTracker.sendEnabledEvent(FlowStates.ChallengeStates.DELETE_PAYMENT_INSTRUMENT);
                } else {
                    EventBus.getDefault().post(new DeletePaymentInstrumentFailureEvent(instrument));
                    AnalyticsTracker.sendDisabledEvent(FlowStates.ChallengeStates.DELETE_PAYMENT_INSTRUMENT);
                    AnalyticsTracker.sendCodeEvent(PaymentInstrumentManager.getResponseStatusCode(response),
                            PaymentInstrumentManager.getResponseMessage(response),
                            FlowStates.ChallengeStates.DELETE_PAYMENT_INSTRUMENT.getSubject());
                }
            }

            // A transport failure always posts a delete failure event; the parsed error body is
            // used only for the analytics code and message.
            @Override
            public final void failure(RetrofitError error) {
                super.failure(error);
                PaymentInstrumentResponse response = (PaymentInstrumentResponse) errorBody(error,
                        PaymentInstrumentResponse.class);
                decodeDeleteString(deleteEncodedBytes[29], deleteEncodedBytes[29], deleteEncodedBytes[38]).intern();
                error.getMessage();
                EventBus.getDefault().post(new DeletePaymentInstrumentFailureEvent(instrument));

                AnalyticsTracker.sendDisabledEvent(FlowStates.ChallengeStates.DELETE_PAYMENT_INSTRUMENT);
                AnalyticsTracker.sendCodeEvent(PaymentInstrumentManager.getResponseStatusCode(response),
                        PaymentInstrumentManager.getResponseMessage(response),
                        FlowStates.ChallengeStates.DELETE_PAYMENT_INSTRUMENT.getSubject());
            }

            // Rebuilds an obfuscated string from deleteEncodedBytes
            private static String decodeDeleteString(int lengthKey, int valueKey, int positionKey) {
                // Output length is 41 - 13*lengthKey bytes and the first byte is 62 - 52*valueKey.
                // Because position is incremented before each read, the first table byte read sits
                // at 44 - 40*positionKey, and each later byte is the previous value plus that byte
                // minus 1.
                int size = 41 - lengthKey * 13;
                byte[] source = deleteEncodedBytes;
                byte[] result = new byte[size];
                int value = 62 - valueKey * 52;
                int position = 43 - positionKey * 40;
                int index = 0;
                while (true) {
                    position++;
                    result[index] = (byte) value;
                    if (++index == size) {
                        return new String(result, 0);
                    }
                    value = value + source[position] - 1;
                }
            }
        };
        // The callback above runs when the DELETE completes.
        ApiService.INSTANCE.getService().deletePaymentInstrument(instrument.getId(),
                VisaLibrary.getInstance().getMerchantApiKey(),
                DeviceProfiler.getInstance().getSessionId(),
                CheckoutInitializer.getClientId(),
                CheckoutInitializer.getToken(),
                callback);
    }

    /**
     * Merges a card.io scan into the pending new instrument, reusing the one held in the flow data
     * when there is one. An empty scanned number or cvv leaves any earlier value in place.
     */
    public static void fillFromCreditCard(CreditCard card) {
        // Reuse the instrument stored so far, if any
        NewPaymentInstrument newPaymentInstrument = AuthenticatedUserFlowData.getInstance().getNewPaymentInstrument();
        if (newPaymentInstrument == null) {
            newPaymentInstrument = new NewPaymentInstrument();
        }

        if (!TextUtils.isEmpty(card.cardNumber)) {
            newPaymentInstrument.setAccountNumber(card.cardNumber);
        }

        // Expiry is written only when the scan reports a valid one. Months below 10 get a decoded
        // prefix in front of the digits, and the year is written unpadded by Integer.toString.
        if (card.isExpiryValid()) {
            ExpirationDate expirationDate = new ExpirationDate();
            String expiryMonth;
            if (card.expiryMonth < 10) {
                expiryMonth = decodeString(decodeBase - 5, encodedData[12], encodedData[2]) + Integer.toString(card.expiryMonth);
            } else {
                expiryMonth = Integer.toString(card.expiryMonth);
            }

            expirationDate.setMonth(expiryMonth);
            expirationDate.setYear(Integer.toString(card.expiryYear));
            newPaymentInstrument.setExpirationDate(expirationDate);
        }

        PaymentType paymentType = new PaymentType();
        // The brand is looked up from the card.io type name. For an INVALID brand nothing is saved
        // back: a freshly created instrument is dropped, but one taken from the flow data already
        // holds the number and expiry set above.
        CardBrand cardBrand = CardBrand.getCardType(card.getCardType().name);
        if (cardBrand == CardBrand.INVALID) {
            // With decodeBase at 193 the keys are 188, 188 & 0x6f = 44 and 44 & 0xf0 = 32.
            int offset = decodeBase - 5;
            int maskedOffset = offset & 0x6f;
            decodeString(offset, maskedOffset, maskedOffset & 0xf0);
        } else {
            paymentType.setCardBrand(cardBrand.name());
            newPaymentInstrument.setPaymentType(paymentType);
            if (!TextUtils.isEmpty(card.cvv)) {
                newPaymentInstrument.setCvv(card.cvv);
            }
            // A pending instrument is stored back only for a recognized brand, after its payment
            // type and cvv are set.
            AuthenticatedUserFlowData.getInstance().setNewPaymentInstrument(newPaymentInstrument);
        }
    }

    // Rebuilds an obfuscated string from encodedData
    private static String decodeString(int positionKey, int lastIndex, int valueKey) {
        // Output length is lastIndex + 1, reading starts at table index positionKey + 4, and the
        // first byte is 101 - valueKey. Each later byte is the previous value minus the next table
        // byte minus 2, and the result is interned before it is returned.
        int size = lastIndex + 1;
        byte[] source = encodedData;
        byte[] result = new byte[size];
        int last = size - 1;
        int position = positionKey + 4;
        int value = 101 - valueKey;
        int index = 0;
        while (true) {
            result[index] = (byte) value;
            if (index == last) {
                return new String(result, 0).intern();
            }
            index++;
            int delta = -source[position];
            position++;
            value = value + delta - 2;
        }
    }

    /**
     * The shared table for decodeString, used by buildCreateRequest, deletePaymentInstrument and
     * fillFromCreditCard. No static initializer calls decodeString, so declaring it after its
     * users is harmless.
     */
    private static final byte[] encodedData = {64, -54, 53, -99, -35, 77, -79, -4, -5, 11, 67, -69, 0, -19, 12, -17, 81, -81, -5, 80, -81, -1, 0, -15, 87, -81, -1, 7, 67, -69, 0, -19, 12, 66, -75, -7, 76, -78, 1, -12, -3, 82, -86, 10, 1, -11, 76, -86, 10, 1, 67, -85, 8, -7, 5, -7, 5, 67, -69, 0, -19, 12, 66, -81, -5, 80, -13, -24, -37, -2, 66, -75, -12, 81, -85, 12, -9, 5, 0, -19, 13, -1, 20, -24, -82, -1, -6, 8, -13, 9, -8, -1, 76, -81, 7, 68, -70, -3, -9, 5, -17, 13, -1, 66, -69, 0, -19, 12, 66, -15, 11, -1, 12, 23, -13, -29, -10, -5, 5, -1, 66, -86, 3, 77, -55, 1, 4, 42, -71, -11, 9, -14, 9, -3, 67, -80, 3, 4, -10, -5, 11, -14, 6, 55, 10, -75, 0, -9, -3, -5, 7, -7, 5, 55, -2, -35, -9, 5, -17, 9, -7, 5, 69, -82, 13, -26, 10, 6, -11, -8, 82, -75, -7, -7, -3, 0, -5, 6, 6, -11, -8, 82, -71, -11, 8, -7, -7, 5, 69, -75, -7, 76, -47, -2, 1, -5, 68, 10, -43, -39, -10, 19, -13, 1, 3, 66, -69, 0, -19, 12, 66, -86, -7, 7, 9, 67, -85, 14, 0, -15, -2, 7, -1, 66, -72, -14, 1, 0, 75, -69, 0, -14, 6, -15, 15, 62, -3, -9, 5, -17, 13, 35, -69, 0, -19, 12, 66, 20, -24, -78, 1, -12, -3, 82, -85, 8, -19, 19, 67, -15, 11, -27, -3, -16, 82, -79, -4, -6, -3, 82, -69, 0, -19, 12, 66, -75, -12, 81, -70, -3, -9, 5, -17, 13, -1, 66, -67, -15, 8, 66, -69, 0, -19, 12, 66, -81, -1, 76, -84, 7, 0, -3, -14, 82, -81, 7, 68, -75, -13, 82, -75, -12, 81, -80, 7, -20, 85, -85, 12, -9, 5, 0, -19, 13, -1, 66, -69, 0, -19, 12, -9, -9, 12, 67, -82, 13, -19, -4, -30, 3, -2, -10, 5, 67, -69, 0, -19, 12, 66, -70, -3, -9, 5, -17, 13, -1, 54, 10, -69, 0, -19, 12, 66, -81, -1, 76, -78, 5, -3, -16, 82, -81, 7, 68, -75, -13, 82, -75, -12, 81, -80, 7, -20, 85, -85, 12, -9, 5, 0, -19, 13, -1, 66, -69, 0, -19, 12};
    /**
     * A mutable static whose only read is decodeBase - 5 in fillFromCreditCard, which gives 188 at
     * its initial value.
     */
    private static int decodeBase = 193;

}
