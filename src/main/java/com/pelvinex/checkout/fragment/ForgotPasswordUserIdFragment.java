/*
 * Collects the email address for a forgot-password request. onCreate reads a candidate user id and
 * a prePopulated flag from the arguments. onCreateView fills the field with a remembered username
 * or with that candidate, and can lock the field. The send button and UserIdEditorActionListener
 * both call onSendInstructionsClicked, which checks the address with validateUserId and posts
 * ForgotPasswordSendInstructionsClickedEvent on the default EventBus. UserIdFocusListener and
 * UserIdTextWatcher read and write userId and userIdField directly, and server errors arrive as
 * ForgotPasswordServerErrorEvent only between onResume and onPause.
 */
package com.pelvinex.checkout.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordSendInstructionsClickedEvent;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordServerErrorEvent;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.metrics.AnalyticsSession;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.RememberedData;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.InputValidator;
import com.pelvinex.checkout.widget.ClearableEditText;

import de.greenrobot.event.EventBus;

@SuppressWarnings("unused")
public class ForgotPasswordUserIdFragment extends BaseCheckoutFragment {
    static final String simpleName = ForgotPasswordUserIdFragment.class.getSimpleName();
    private static String canonicalName = ForgotPasswordUserIdFragment.class.getCanonicalName();
    private ViewGroup rootView;
    TextView hintText;
    ClearableEditText userIdField;
    private Button sendButton;
    /**
     * Shared with UserIdFocusListener, which overwrites it from the field on every focus change.
     */
    String userId;
    /**
     * When true and the field ends up holding text, the field is disabled so the address cannot be
     * edited.
     */
    private boolean prePopulated;

    private static final byte[] lookupBytes = {70, 13, -39, -72, -25, 17, -37, -13, -22, 22, -52, 18, -49, -4, -16, -22, -68, -1, -24, -5, 12, -52, -20, -16, -13, -18, 3, -32, -4, -21, -14, -20, 33, -56, -12, -9, -23, -9, -14, -13, -1, -28, 26, -42, -64, -14, 28, -62, -2, -11, -34, 0, 0, -34, -11, -33, -64, -14, 26, -64, 2, -24, -21, 69, -41, 11, -53, -56, -18, -4, -23, -20, 21, -32, -33, -15, -19, -7, -18, -1, 2, -33, -28, -19, 2, -28, 30, -60, -15, -12, -18, 30, -64, 2, -24, -21,};

    // Rebuilds an obfuscated string from the lookup table.
    private static String decodeString(int firstIndex, int firstOffset, int firstSecondlyFactor) {
        // Builds firstSecondlyFactor + 6 bytes: the first is firstIndex + 62, and each later byte
        // subtracts lookupBytes[j] + 15, with j starting at firstOffset + 4; values wrap to a
        // byte, and each byte becomes a char in 0..255.
        int count = firstSecondlyFactor + 6;
        byte[] chars = new byte[count];
        byte[] lookup = lookupBytes;
        int b = firstIndex + 62;
        for (int k = 0, j = firstOffset + 4; true; j++) {
            chars[k] = (byte) b;
            if (k == count - 1) {
                return new String(chars, 0).intern();
            }
            b = b - lookup[j] - 15;
            k++;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() must not be null here, or this line throws a NullPointerException.
        userId = getArguments().getString(decodeString(55, 35, lookupBytes[51]));
        // A value that is not a valid email is dropped to null, so only a well-formed address can
        // be used to prefill the field later.
        userId = InputValidator.isValidEmail(userId) ? userId : null;
        // Defaults to false when the key is absent.
        prePopulated = getArguments().getBoolean(decodeString(43, lookupBytes[51], -lookupBytes[77]), false);
        visaFlow = VisaFlowType.FORGOT_PASSWORD;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        byte value = lookupBytes[51];
        decodeString(value, value | 0x28, -lookupBytes[77]);
        AnalyticsSession.getInstance();
        AnalyticsEvent viewedEvent = AnalyticsEvent.FORGOT_PASSWORD_VIEWED;
        AnalyticsSession.getInstance();
        AnalyticsEvent requestedEvent = AnalyticsEvent.USER_ID_REQUESTED;
        rootView = (ViewGroup) inflater.inflate(
                R.layout.com_pelvinex_checkout_forgot_password_collect_user_id, null);
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        userIdField = (ClearableEditText) rootView
                .findViewById(R.id.com_pelvinex_checkout_et_forgotPassword_userId);

        hintText = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_forgotPassword_hint);
        sendButton = (Button) rootView
                .findViewById(R.id.com_pelvinex_checkout_bt_forgotPassword_sendInstructions);

        bindErrorViews(rootView);
        bindAlertViews(rootView);
        bindTermsAndPrivacyLinks(rootView);

        RememberedData rememberedData = AuthenticatedUserFlowData.getInstance()
                .getRememberedData();

        // A remembered username takes precedence whenever it is a non-empty valid email, but it is
        // filled in only if the user has not unremembered it. In that case the argument is ignored
        // even if the user has unremembered, so the field stays empty. The argument is used only
        // when there is no usable remembered name and no unremember flag.
        if (rememberedData != null
                && !TextUtils.isEmpty(rememberedData.getRememberedUsername())
                && InputValidator.isValidEmail(rememberedData.getRememberedUsername())) {
            if (!rememberedData.hasUserUnremembered()) {
                userIdField.setPrePopulatedText(true, rememberedData.getRememberedUsername());
            }
        } else {
            if (!TextUtils.isEmpty(userId)
                    && (rememberedData == null || !rememberedData.hasUserUnremembered())) {
                userIdField.setPrePopulatedText(true, userId);
            }
        }

        if (prePopulated) {
            // This runs after any text was set above, so it overrides the flag that
            // setPrePopulatedText(true, ...) set.
            userIdField.setPrePopulatedFlag(false);
        }

        // The field is locked only if the caller asked for it and text was actually filled in; an
        // empty field stays editable so the user can still type an address.
        if (prePopulated && userIdField.getText().length() > 0) {
            userIdField.setEnabled(false);
        }

        hideServerError();
        hideServerAlert();
        // The field starts as valid, so areAllFieldsValid does not fail before any validation has
        // run.
        fieldValidity.put(userIdField.getId(), true);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendInstructionsClicked();
            }
        });
        userIdField.setOnEditorActionListener(new UserIdEditorActionListener(this));
        userIdField.setOnFocusChangeListener(new UserIdFocusListener(this));
        userIdField.addTextChangedListener(new UserIdTextWatcher(this));
        // Unlike the create-password screen, this one shows the left navigation icon and routes
        // its clicks through NavLeftListener to this fragment.
        VisaActivity.getInstance().showNavLeftActionIcon(true);
        VisaActivity.getInstance().setNavLeftListener(new NavLeftListener(this));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(
                getString(R.string.com_pelvinex_checkout_acc_forgotPassword_title_collect_username));
        getActivity().getWindow().getDecorView()
                .sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        // Guards against double registration, which makes greenrobot EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        userIdField.requestFocus();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ForgotPasswordServerErrorEvent event) {
        decodeString(lookupBytes[51], -lookupBytes[10], 35);
        // A not-found result is shown in the alert area, and any other resource id is shown as a
        // server error.
        if (event.getResourceId() == R.string.com_pelvinex_checkout_tv_forgotPassword_error_not_found) {
            showServerAlert(getActivity().getResources().getString(event.getResourceId()));
        } else {
            showServerError(getActivity().getResources().getString(event.getResourceId()));
        }
    }

    public final void onSendInstructionsClicked() {
        byte value = lookupBytes[51];
        decodeString(value, lookupBytes[20], lookupBytes[11]);
        // Shown before validation and hidden only on the invalid branch; on the valid branch it
        // stays visible until the posted event is handled elsewhere.
        VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
        hideServerError();
        hideServerAlert();
        // The trimmed text is used both for validation and as the payload of the posted event.
        userId = CheckoutTextUtils.trimOrEmpty(userIdField.getText().toString());
        validateUserId(userId);

        if (areAllFieldsValid()) {
            EventBus.getDefault().post(new ForgotPasswordSendInstructionsClickedEvent(userId));
        } else {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        }
    }

    /**
     * Maps the EmailStatus from InputValidator.checkEmail onto the field's error and its
     * fieldValidity entry. EMPTY and INVALID set their own error string and return false, and any
     * other status clears the error and returns true. Only INVALID also sets the content
     * description and sends an accessibility event so a screen reader announces the error.
     */
    boolean validateUserId(String userId) {
        InputValidator.EmailStatus result = InputValidator.checkEmail(userId);
        boolean valid = true;
        switch (result) {
            case EMPTY:
                CheckoutTextUtils.setFieldError(userIdField, getResources().getString(
                        R.string.com_pelvinex_checkout_sign_up_notifications_email_required_error));
                fieldValidity.put(userIdField.getId(), false);
                valid = false;
                break;
            case INVALID:
                CheckoutTextUtils.setFieldError(userIdField, getResources().getString(
                        R.string.com_pelvinex_checkout_sign_up_notifications_email_invalid_error));
                fieldValidity.put(userIdField.getId(), false);
                valid = false;
                userIdField
                        .setContentDescription(getResources()
                                .getString(
                                        R.string.com_pelvinex_checkout_sign_up_notifications_email_invalid_error));
                userIdField.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                break;
            default:
                CheckoutTextUtils.setFieldError(userIdField, null);
                fieldValidity.put(userIdField.getId(), true);
                break;
        }
        return valid;
    }

    @Override
    public final String getScreenName() {
        return canonicalName;
    }

    @Override
    public final void navigateBack() {
        AnalyticsSession.getInstance();
        AnalyticsEvent backEvent = AnalyticsEvent.FORGOT_PASSWORD_BACK;
        // The fragment is popped only when it is not the last one in the stack, and listeners are
        // notified only after that pop; on the last fragment back does nothing here.
        if (!VisaActivity.getInstance().isLastFragmentInStack()) {
            VisaActivity.getInstance().popBackOnce();
            EventBusHolder.INSTANCE.notifyBackPressed();
        }
    }
}
