/*
 * Runs the security-question step-up of sign-in: it shows the step-up screen, sends the user's
 * answers to the server, and turns the reply into bus events. startChallenge must run before
 * submitAnswers, because it stores the challenge data and source that submitAnswers and its
 * callback read. submitAnswers checks the required fields, builds a VerifyChallengeAnswerRequest
 * and calls one of two endpoints depending on the auth type. The anonymous callback then posts a
 * retry, success, accept-terms or failure event, or logs the user out on a network error. release
 * clears all of this state.
 */
package com.pelvinex.checkout.session;

import android.text.TextUtils;
import android.util.SparseArray;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.event.createNewPassword.CreatePasswordEvent;
import com.pelvinex.checkout.event.login.AcceptTermsEvent;
import com.pelvinex.checkout.event.login.ChallengeEvent;
import com.pelvinex.checkout.event.reviewandcontinue.SetIntentCallEvent;
import com.pelvinex.checkout.event.signinstepup.ChallengeAttemptFailureEvent;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.fragment.StepUpFragment;
import com.pelvinex.checkout.foundation.core.ApiService;
import com.pelvinex.checkout.foundation.core.ResponseHeaderCallback;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.RememberedData;
import com.pelvinex.checkout.model.api.dd.AnswerType;
import com.pelvinex.checkout.model.api.dd.ChallengeStatus;
import com.pelvinex.checkout.model.api.dd.ChallengeUserInfo;
import com.pelvinex.checkout.model.api.dd.Channel;
import com.pelvinex.checkout.model.api.dd.ContextTypeEnum;
import com.pelvinex.checkout.model.api.dd.EventSource;
import com.pelvinex.checkout.model.api.dd.RequestContext;
import com.pelvinex.checkout.model.api.dd.SubContextTypeEnum;
import com.pelvinex.checkout.model.api.dd.SubQuestionList;
import com.pelvinex.checkout.model.api.dd.TCEntry;
import com.pelvinex.checkout.model.api.dd.VerifyChallengeAnswerRequest;
import com.pelvinex.checkout.model.api.dd.VerifyChallengeAnswerResponse;
import com.pelvinex.checkout.utils.ConfigStrings;
import com.pelvinex.checkout.utils.VisaLocale;

import de.greenrobot.event.EventBus;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Holds the state for challenge handling in the sign-in flow.
 */

public class ChallengeManager extends SdkComponent {
	/**
	 * Created lazily by getInstance. The constructor is public, so an instance made with new does
	 * not share this state.
	 */
	private static ChallengeManager instance = null;
	private static final String TAG = ChallengeManager.class.getSimpleName();

	// Challenge Processing Members
	private volatile AuthenticatedUserFlowData userFlowData = null;
	/**
	 * Holds the current challenge's question data. It is written by startChallenge, read by
	 * submitAnswers and the sub-question accessors, and nulled by release.
	 */
	public ChallengeUserInfo challengeUserInfo = null;
	private VerifyChallengeAnswerRequest answerRequest = null;
	/**
	 * Reset to an empty response at the start of each submitAnswers call and replaced with the
	 * server's reply in success.
	 */
	public VerifyChallengeAnswerResponse answerResponse = null;
	/**
	 * Decides where a successful challenge leads: VERIFY_TOKEN goes to password creation and any
	 * other source goes to the SetIntent call. It is also passed on with AcceptTermsEvent.
	 */
	private ChallengeEvent.ChallengeSource challengeSource;

	public static ChallengeManager getInstance() {
		if (instance == null) {
			instance = new ChallengeManager();
		}
		return instance;
	}

	public ChallengeManager() {

	}

	/**
	 * Stores the challenge data, then shows a StepUpFragment carrying the event's message. The
	 * fragment is attached to the view only if a VisaActivity exists, but it is always handed to
	 * SdkComponent.addFragment.
	 */
	public void startChallenge(ChallengeEvent chalengeEvent) {
		// Data carried by the event wins; otherwise the data held in ChallengeDataStore is used.
		challengeUserInfo = chalengeEvent.getChallengeUserInfo() != null ? chalengeEvent
				.getChallengeUserInfo() : ChallengeDataStore.getInstance()
				.getData().getChallengeInfo();
		challengeSource = chalengeEvent.getChallengeSource();
		// start the challenge flow
		final StepUpFragment stepUpFragment = StepUpFragment
				.newInstance(chalengeEvent.getMessage());
		if (VisaActivity.getInstance() != null) {
			VisaActivity.getInstance()
					.addFragmentToView(stepUpFragment, true);
		}
		SdkComponent.addFragment(stepUpFragment);
	}

	/**
	 * Needs startChallenge to have set challengeUserInfo first, since it is dereferenced without a
	 * null check. Every failed check posts a ChallengeAttemptFailureEvent with the generic message
	 * and returns before any network call.
	 */
	public void submitAnswers(final VisaActivity visaActivity,
			String questionText, final SparseArray answers) {
		// Fresh objects on each call, so answers from an earlier attempt are not resent.
		answerRequest = new VerifyChallengeAnswerRequest();
		answerResponse = new VerifyChallengeAnswerResponse();

		// The challenge token, session id, locale and question code are required, checked in that
		// order. Only the first missing one is reported.
		if (TextUtils.isEmpty(challengeUserInfo.getSmChallengeToken())) {
			final String errString = visaActivity
					.getString(R.string.com_pelvinex_checkout_error_something_went_wrong);
			final ChallengeAttemptFailureEvent failureEvent = new ChallengeAttemptFailureEvent(
					errString);
			EventBusHolder.bus.post(failureEvent);
			return;
		}
		answerRequest.setSmChallengeToken(challengeUserInfo
				.getSmChallengeToken());

		if (TextUtils.isEmpty(challengeUserInfo.getTmSessionId())) {
			final String errString = visaActivity
					.getString(R.string.com_pelvinex_checkout_error_something_went_wrong);
			final ChallengeAttemptFailureEvent failureEvent = new ChallengeAttemptFailureEvent(
					errString);
			EventBusHolder.bus.post(failureEvent);
			return;
		}
		answerRequest.setTmSessionId(challengeUserInfo.getTmSessionId());

		// The event id and the question text are optional and are left unset when empty.
		if (!TextUtils.isEmpty(challengeUserInfo.getEventId())) {
			answerRequest.setEventId(challengeUserInfo.getEventId());
		}

		if (TextUtils.isEmpty(challengeUserInfo.getLocale())) {
			final String errString = visaActivity
					.getString(R.string.com_pelvinex_checkout_error_something_went_wrong);
			final ChallengeAttemptFailureEvent failureEvent = new ChallengeAttemptFailureEvent(
					errString);
			EventBusHolder.bus.post(failureEvent);
			return;
		}
		answerRequest.setLocale(challengeUserInfo.getLocale());

		if (TextUtils.isEmpty(challengeUserInfo.getQuestionCode())) {
			final String errString = visaActivity
					.getString(R.string.com_pelvinex_checkout_error_something_went_wrong);
			final ChallengeAttemptFailureEvent failureEvent = new ChallengeAttemptFailureEvent(
					errString);
			EventBusHolder.bus.post(failureEvent);
			return;
		}
		answerRequest.setQuestionCode(challengeUserInfo.getQuestionCode());

		if (!TextUtils.isEmpty(questionText)) {
			answerRequest.setQuestionText(questionText);
		}

		// Answers are appended in SparseArray order, which is ascending key order. For example,
		// keys 2 and 0 produce the list [answer for 0, answer for 2]. An empty array fails. This
		// relies on getAnswerList returning a mutable, non-null list.
		if (answers.size() > 0) {
			for (int ix = 0; ix < answers.size(); ix++) {
				List<Object> theList = (List<Object>) answerRequest
						.getAnswerList();
				theList.add(answers.valueAt(ix));
			}
		} else {
			final String errString = visaActivity
					.getString(R.string.com_pelvinex_checkout_error_something_went_wrong);
			final ChallengeAttemptFailureEvent failureEvent = new ChallengeAttemptFailureEvent(
					errString);
			EventBusHolder.bus.post(failureEvent);
			return;
		}

		// set user id
		answerRequest.setUserId(ConfigStrings.userId);

		// Every request is tagged as challenge advice from the mobile SDK channel.
		RequestContext requestContext = new RequestContext();
		requestContext.setContext(ContextTypeEnum.CHALLENGE_ADVICE);
		requestContext.setSubContext(SubContextTypeEnum.MOBILE_SDK);
		requestContext.setChannel(Channel.MobileSdk);
		requestContext.setEventSource(EventSource.LightboxTW);
		answerRequest.setContext(requestContext);

        // Gives the callback a direct reference to this manager, whose answerResponse it sets.
        final ChallengeManager thisManager = this;

		// Handles the verify reply. success routes on the returned status; failure always ends the
		// session with a message that matches the error code.
		final ResponseHeaderCallback<VerifyChallengeAnswerResponse> answerCallback = new ResponseHeaderCallback<VerifyChallengeAnswerResponse>() {
			// Encoded string table read by decode()
			private final byte[] encodedStrings = {28, -117, 87, 105, 25, -3, 3, 1, 8, -9, 37, -7, 11, 0,
					-7, 9, -7, -2, -36, 45, 5, 4, -18, 13, 1, -42, 37, 8, -21, 11, -3, -5, -31, 49,
					-17, 9, 6, -84, 84, -2, -9, -2, 0, -2, 13, -13, -1, 34, 0, 2, 11, 4, -32, 17,
					13, -5, 6, -46, 49, -17, 9, 6, -84, 84, -2, -9, -2, 0, -2, 13, -13, -1, 27, 8,
					3, 9, -3, -13, -69, 35, 44, -11, 1, -69, 55, 17, 1, 3, -7, -69, 51, 33, -15, 11,
					-80, 53, 27, -80, 26, -26, 25, -35, 35, 1, 8, -9, -78, 38, 27, 8, 3, 9, -3, -13,
					-55, -14, 46, 33, -79, 82, -13, 14, -3, -1, -1, 5, -14, -69, 70, 12, -3, -2,
					-77, 66, -1, 2, 8, -6, 9, -10, -9, -6, -26, 3, 0, 2, -2, 8, -9, -6, -26, 3, 0,
					2, -2, 9, 37, -7, 11, 0, -7, 9, -7, -2, -36, 45, 5, 4, -18, 13, 1, -29, 11, 11,
					-3, -5, -31, 49, -17, 9, 6, -84, 84, -2, -9, -2, 0, -2, 13, -13, -1, -9, -6,
					-26, 3, 0, 2, -2, 1, -30, 51, 33, -15, 11, -80, 85, -5, -80, 67, 5, -7, 11, 0,
					-7, 9, -7, -2, -69, 82, -13, 14, -3, -1, -1, 5, -14, -69, 83, 2, -18, 0, 2, 14,
					0, -83, 13, -13, -22, -9, -6, -26, 3, 0, 2, -1, 0};
			// Read only once, as indexBase - 5, in the CHALLENGE branch.
			private int indexBase = 233;

			// showFailure collects every path that counts as a failed step-up, so analytics
			// reports the failure once at the end.
			@Override
			public void success(VerifyChallengeAnswerResponse tokenResponse,
					Response response) {
				decode(encodedStrings[13], encodedStrings[7],
						encodedStrings[7] | 0x26);
				response.getStatus();
				super.success(tokenResponse, response);
				answerResponse = tokenResponse;

                thisManager.answerResponse = tokenResponse;
				boolean showFailure = false;

				// A missing status is treated like an unknown status: a generic failure.
				if (tokenResponse.getStatus() != null) {
					if (!TextUtils.isEmpty(tokenResponse
							.getLocale())) {
						// The server may switch the locale, and this is applied before any
						// follow-up screen is shown.
						AuthenticatedUserFlowData
								.getInstance()
								.setVisaLocale(
										VisaLocale
												.fromLanguageTag(tokenResponse
														.getLocale()));
					}

					// CHALLENGE means the answer was not accepted and a new question is returned.
					// A new ChallengeEvent built from the reply restarts the step-up, with an
					// identity-not-confirmed message, or an empty one when there is no activity.
					if (tokenResponse.getStatus().equals(
							ChallengeStatus.CHALLENGE)) {
						decode(encodedStrings[20], encodedStrings[6],
								indexBase - 5);

						// Step-Up again in case of FAILURE
						AnalyticsTracker.reset();
						final AnalyticsEvent stepUpEvent = AnalyticsEvent.CHALLENGE;
						final ChallengeEvent chalengeEvent = new ChallengeEvent(
								tokenResponse);
						chalengeEvent
								.setMessage((VisaActivity.getInstance() != null) ? VisaActivity
										.getInstance()
										.getString(
												R.string.com_pelvinex_checkout_error_identity_not_confirmed)
										: "");
						EventBusHolder.bus.post(chalengeEvent);
						showFailure = true;
					} else if (tokenResponse.getStatus().equals(
							ChallengeStatus.SUCCESS)) {
						decode(encodedStrings[20], encodedStrings[20],
								encodedStrings[119]);
						// Challenge SUCCESS
						if (tokenResponse.access_token != null) {
							// The tokens are stored only when an access token came back. A SUCCESS
							// without one still moves on to the next step.
							CheckoutInitializer
									.setAccessToken(tokenResponse.access_token);

							RememberedData.getInstance().storeRefreshToken(
									tokenResponse.refresh_token,
									ChallengeManager.getContext());
						}
						// Trigger SetIntent Call
						if (challengeSource == ChallengeEvent.ChallengeSource.VERIFY_TOKEN) {
							// Both paths count as signed in and report step-up success after the
							// event is posted.
							EventBusHolder.bus.post(
									new CreatePasswordEvent());
						} else {
							// This event goes to the default EventBus, not EventBusHolder.bus, so
							// its subscriber must be registered on the default bus.
							EventBus.getDefault()
									.post(new SetIntentCallEvent());
						}
						// Track Sign In step success
						ActionTracker.getInstance().track(
								ActionTracker.AuthState.SIGNED_IN, "");
						// Report step-up flow success
						AnalyticsTracker
								.sendEnabledEvent(FlowStates.ChallengeStates.STEP_UP);

					} else if (tokenResponse.getStatus().equals(
							ChallengeStatus.ACCEPT_NEW_TERMS)) {
						// Terms lists may arrive in either of two fields. The access token and
						// device id are stored before the terms screen is posted.
						List<TCEntry> tcEntryInfoData = tokenResponse
								.getTcEntryInfos();
						if (tokenResponse.access_token != null) {
							CheckoutInitializer
									.setAccessToken(tokenResponse.access_token);
							RememberedData
									.getInstance()
									.storeDeviceId(tokenResponse.deviceID);
						}
						List<TCEntry> tncEntryInfoData = tokenResponse.tncEntryInfo;

						// tcEntryInfos wins when non-empty; otherwise tncEntryInfo is used. If
						// both are null or empty, the step-up fails. Either non-empty list reports
						// step-up success and posts AcceptTermsEvent with the current
						// challengeSource.
						if (tcEntryInfoData == null
								|| tcEntryInfoData.size() <= 0) {
							if (tncEntryInfoData == null
									|| tncEntryInfoData.size() <= 0) {
								// Failed to fetch terms and conditions.
								final String errMessage = visaActivity
										.getString(R.string.com_pelvinex_checkout_error_something_went_wrong);
								final ChallengeAttemptFailureEvent failureEvent = new ChallengeAttemptFailureEvent(
										errMessage);
								EventBusHolder.bus.post(failureEvent);
								showFailure = true;
							} else {
								decode(encodedStrings[6], -encodedStrings[92],
										-encodedStrings[92] | 0xb0);
								// Report step-up flow success
								AnalyticsTracker
										.sendEnabledEvent(FlowStates.ChallengeStates.STEP_UP);
								EventBusHolder.bus.post(
										new AcceptTermsEvent(tncEntryInfoData,
												challengeSource));
							}
						} else {
							decode(encodedStrings[6], -encodedStrings[92],
									-encodedStrings[92] | 0xb0);
							// Report step-up flow success
							AnalyticsTracker
									.sendEnabledEvent(FlowStates.ChallengeStates.STEP_UP);
							EventBusHolder.bus
									.post(new AcceptTermsEvent(tcEntryInfoData,
											challengeSource));
						}
					} else {
						// Any other status value is a generic failure.
						final String errMessage = visaActivity
								.getString(R.string.com_pelvinex_checkout_error_something_went_wrong);
						final ChallengeAttemptFailureEvent failureEvent = new ChallengeAttemptFailureEvent(
								errMessage);
						EventBusHolder.bus.post(failureEvent);
						showFailure = true;
					}
				} else {
					final String errMessage = visaActivity
							.getString(R.string.com_pelvinex_checkout_error_something_went_wrong);
					final ChallengeAttemptFailureEvent failureEvent = new ChallengeAttemptFailureEvent(
							errMessage);
					EventBusHolder.bus.post(failureEvent);
					showFailure = true;
				}
				// Sends a disabled STEP_UP event plus the status code and message from the reply.
				if (showFailure) {
					// Report step-up flow failure
					AnalyticsTracker
							.sendDisabledEvent(FlowStates.ChallengeStates.STEP_UP);
					AnalyticsTracker.sendCodeEvent(
							ChallengeManager.getResponseStatusCode(tokenResponse),
							ChallengeManager.getResponseMessage(tokenResponse),
							FlowStates.ChallengeStates.STEP_UP.getSubject());
				}
			}

			// Errors are parsed as a common Response body. Every branch logs the user out, and
			// then the failure is reported to analytics.
			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
				com.pelvinex.checkout.model.walletservices.external.common.Response errorBody = (com.pelvinex.checkout.model.walletservices.external.common.Response) errorBody(error,
						com.pelvinex.checkout.model.walletservices.external.common.Response.class);

				// ensure that we received a code in the json.
				if (errorBody == null
						|| errorBody.getResponseStatus() == null
						|| errorBody.getResponseStatus().getCode() == null) {
					decode(23, encodedStrings[13], encodedStrings[13] | 0x8a);

					// When the body, its status or its code is absent, there is nothing to match,
					// so the generic step-up message is used.
					final String errorMessage = VisaActivity.getInstance()
							.getString(R.string.com_pelvinex_checkout_error_step_up_generic);
					AuthSessionManager.getInstance().logout(errorMessage);
				} else {
					String code = errorBody.getResponseStatus().getCode();
					// The code is compared, case-insensitively, against three strings built by
					// decode; any of them gives the lockout message. A fourth string gives the
					// session-end message, and anything else gives the generic one.
					if (code.equalsIgnoreCase(
							decode(encodedStrings[4] - 1, -encodedStrings[52],
									-encodedStrings[52] | 0x42))
							|| code.equalsIgnoreCase(
									decode(encodedStrings[4] - 1, -encodedStrings[52], 90))
							|| code.equalsIgnoreCase(
									decode(encodedStrings[4] - 1, -encodedStrings[52],
											-encodedStrings[52] | 0xf))) {
						decode(encodedStrings[8], encodedStrings[129], 166);
						errorBody.getResponseStatus().getCode();
						final String errorMessage = VisaActivity.getInstance()
								.getString(R.string.com_pelvinex_checkout_error_stepup_lockout);
						AuthSessionManager.getInstance().logout(errorMessage);

					} else if (code.equalsIgnoreCase(
							decode(encodedStrings[4] - 1, -encodedStrings[52],
									encodedStrings[13]))) {
						decode(encodedStrings[8], encodedStrings[129], 166);
						errorBody.getResponseStatus().getCode();
						final String errorMessage = VisaActivity.getInstance()
								.getString(R.string.com_pelvinex_checkout_error_step_up_session_end);
						AuthSessionManager.getInstance().logout(errorMessage);

					} else {
						// Any other error code ends the session with a generic message
						decode(encodedStrings[8], encodedStrings[129], 166);
						if (errorBody.getResponseStatus() == null) {
							decode(23, encodedStrings[47], encodedStrings[47] | 0xc8);
						} else {
							errorBody.getResponseStatus().getCode();
						}
						final String errorMessage = VisaActivity.getInstance()
								.getString(R.string.com_pelvinex_checkout_error_step_up_generic);
						AuthSessionManager.getInstance().logout(errorMessage);
					}
				}

				// Report step-up flow failure
				AnalyticsTracker
						.sendDisabledEvent(FlowStates.ChallengeStates.STEP_UP);
				// Runs after every branch above. errorBody may be null here.
				AnalyticsTracker.sendCodeEvent(
						ChallengeManager.getResponseStatusCode(errorBody),
						ChallengeManager.getResponseMessage(errorBody),
						FlowStates.ChallengeStates.STEP_UP.getSubject());
			}

			// Builds a string of 41 - lengthOffset bytes. The first byte is start + 62, and each
			// later byte is the previous one plus the next encodedStrings entry, beginning just
			// after index 237 - indexOffset. All indices must stay inside the table.
			private String decode(int start, int lengthOffset, int indexOffset) {
				byte[] table = encodedStrings;
				int length = 41 - lengthOffset;
				byte[] out = new byte[length];
				int index = 237 - indexOffset;
				int value = start + 62;
				int pos = 0;
				while (true) {
					int next = pos + 1;
					out[pos] = (byte) value;
					if (next == length) {
						// The String(byte[], int) constructor with hibyte 0 maps each byte, masked
						// to 0–255, straight to a char. intern lets equal results share one
						// instance.
						return new String(out, 0).intern();
					}
					index++;
					value = table[index] + value;
					pos = next;
				}
			}
		};

		// Use the OAuth endpoint only if the OAuth authentication occurred
		if (AuthenticatedUserFlowData.getInstance().getAuthType() == AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_PASSWORD
				|| AuthenticatedUserFlowData.getInstance().getAuthType() == AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_FP) {

			// OAuth sign-ins, by password or fingerprint, send the device id and decodeKey's
			// prefix joined to the access token.
			ApiService
					.INSTANCE
					.getService()
					.verifyUserChallengeAnsweroAuth(
							DeviceProfiler.getInstance().getSessionId(),
							CheckoutInitializer.getClientId(),
							RememberedData.getInstance().getDeviceId(),
							decodeKey().intern() + CheckoutInitializer
									.getAccessToken(),
							answerRequest, answerCallback);
		} else {
			// Every other auth type sends the merchant API key and the checkout token instead.
			ApiService
					.INSTANCE
					.getService()
					.verifyUserChallengeAnswer(
							VisaLibrary.getInstance().getMerchantApiKey(),
							DeviceProfiler.getInstance().getSessionId(),
							CheckoutInitializer.getClientId(),
							CheckoutInitializer.getToken(), answerRequest,
							answerCallback);
			
		}
	}

	/**
	 * Returns the sub-question list's size, or 0 when there is no challenge data or the list is
	 * null or empty.
	 */
	public int getSubQuestionCount() {
		if (challengeUserInfo == null
				|| challengeUserInfo.getSubQuestionList() == null
				|| (challengeUserInfo != null && challengeUserInfo
						.getSubQuestionList().size() == 0)) {
			return 0;
		}
		if (challengeUserInfo != null
				&& challengeUserInfo.getSubQuestionList() != null
				&& challengeUserInfo.getSubQuestionList().size() > 0) {
			return challengeUserInfo.getSubQuestionList().size();
		}
		return 0;
	}

	/**
	 * position must be a valid index into the sub-question list. The method returns false when the
	 * list is absent or empty, or when the entry at that position is null.
	 */
	public boolean hasSubQuestion(int position) {
		if (challengeUserInfo != null
				&& challengeUserInfo.getSubQuestionList() != null
				&& challengeUserInfo.getSubQuestionList().size() > 0) {
			if (challengeUserInfo.getSubQuestionList().get(position) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when hasSubQuestion is false for position.
	 */
	public String getSubQuestionId(int position) {
		if (hasSubQuestion(position)) {
			SubQuestionList sqList = challengeUserInfo
					.getSubQuestionList().get(position);
			if (sqList != null) {
				return sqList.getSubQuestionId();
			}
		}
		return null;
	}

	/**
	 * Same lookup as getSubQuestionId, returning the answer type or null.
	 */
	public AnswerType getAnswerType(int position) {
		if (hasSubQuestion(position)) {
			SubQuestionList sqList = challengeUserInfo
					.getSubQuestionList().get(position);
			if (sqList != null) {
				return sqList.getAnswerType();
			}
		}
		return null;
	}

	public ChallengeEvent.ChallengeSource getChallengeSource() {
		return challengeSource;
	}

	/**
	 * Clears all challenge state. After this, submitAnswers needs a new startChallenge.
	 */
	@Override
	public void release() {
		userFlowData = null;
		challengeUserInfo = null;
		answerRequest = null;
		answerResponse = null;
		challengeSource = null;
	}
	
	/**
	 * Builds a fixed seven-byte string. Each byte after the first is the previous value minus the
	 * next lookupBytes entry, starting at index 4, minus 23. Only indices 4 to 9 of the table are
	 * read.
	 */
	private static String decodeKey() {
		byte[] table = lookupBytes;
		byte[] out = new byte[7];
		int index = 3;
		int value = 66;
		int pos = 0;
		while (true) {
			out[pos] = (byte) value;
			int next = pos + 1;
			if (pos == 6) {
				return new String(out, 0);
			}
			index++;
			value = value - table[index] - 23;
			pos = next;
		}
	}
	
	/**
	 * Only entries 4 to 9 are read, by decodeKey.
	 */
	private static final byte[] lookupBytes = {41, -52, 104, 115, -58, -19, -40, -10, -36, 59};
}
