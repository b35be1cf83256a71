/*
 * Builds the sign-in form and fills in the remembered email unless the user opted out. Each
 * field's listeners call back into this fragment's validators, and the sign-in button and enter
 * key lead to submitForm. submitForm trims the email and validates both fields. Only when they and
 * the base form check pass does it show the loader and pass the credentials and remember-me choice
 * to SessionManager.login. A LoginFailedEvent hides the loader, clears the password and shows the
 * event's message, or else its string resource.
 */
package com.pelvinex.checkout.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.event.login.ForgotPasswordEvent;
import com.pelvinex.checkout.event.login.LoginFailedEvent;
import com.pelvinex.checkout.event.signinsignup.LaunchSignUpScreenEvent;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.RememberedData;
import com.pelvinex.checkout.session.SessionManager;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.InputValidator;
import com.pelvinex.checkout.widget.ClearableEditText;

/**
 * The sign-in screen: email and password, remember me, and links to forgot password and sign-up.
 * A failed sign-in comes back as LoginFailedEvent.
 */
public class SignInFragment extends BaseCheckoutFragment {

    /**
     * The argument key is built from this name, which keeps the key specific to this class.
     */
    static final String SCREEN_NAME = SignInFragment.class.getCanonicalName();
    private static final String ARG_MESSAGE = SCREEN_NAME + ".message";

    ClearableEditText usernameField;
    EditText passwordField;
    TextView usernameLabel;
    private TextView passwordLabel;
    CheckBox rememberMeCheckBox;
    /** The remember-me state the screen opened with. */
    boolean rememberMeFlag;
    /**
     * Holds the remembered email at start and the trimmed field text after each submit; the
     * forgot-password link and getUsername read this value, not the live field.
     */
    String username = "";
    String password = "";
    /** Error text by field id, for the fields that currently show one. */
    final SparseArray<String> fieldErrors = new SparseArray<>();

    /**
     * Arguments are kept when Android recreates the fragment, so the message is shown again after
     * recreation.
     */
    public static SignInFragment newInstance(String message) {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subscribesToEvents = true;
        // Set here, before onCreateView, which passes it to the sign-up link.
        visaFlow = VisaFlowType.SIGN_IN;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.com_pelvinex_checkout_fragment_signin, container, false);
        usernameField = (ClearableEditText) root.findViewById(R.id.com_pelvinex_checkout_et_signin_username);
        usernameLabel = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_signin_username_hint);
        passwordField = (EditText) root.findViewById(R.id.com_pelvinex_checkout_et_signin_password);
        passwordLabel = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_signin_password_hint);
        rememberMeCheckBox = (CheckBox) root.findViewById(R.id.com_pelvinex_checkout_cb_signin_remember_me);

        RememberedData remembered = AuthenticatedUserFlowData.getInstance().getRememberedData();
        // Remember me starts ticked only when remembered data exists and the user has not opted
        // out; the null check comes first so hasUserUnremembered is never called on null.
        rememberMeFlag = remembered != null && !remembered.hasUserUnremembered();
        // rememberMeFlag already rules out null remembered data here; an empty remembered email
        // leaves the field and username blank.
        if (rememberMeFlag && !TextUtils.isEmpty(remembered.getRememberedUsername())) {
            // Marks the text as pre-populated, which onRememberMeChanged later checks before
            // clearing it.
            usernameField.setPrePopulatedText(true, remembered.getRememberedUsername());
            username = remembered.getRememberedUsername();
        }
        // Set before the check listener is attached below, so the starting state does not trigger
        // RememberMeCheckListener.
        rememberMeCheckBox.setChecked(rememberMeFlag);
        CheckoutTextUtils.setPasswordField(passwordField);

        usernameField.addTextChangedListener(new UsernameTextWatcher(this));
        usernameField.setOnFocusChangeListener(new UsernameFocusListener(this));
        passwordField.addTextChangedListener(new FieldTextWatcher(this));
        // Only the hint label reacts to password focus; unlike the email field, no check runs on
        // blur.
        passwordField.setOnFocusChangeListener((v, hasFocus) -> applyHintLabel(passwordField, passwordLabel,
                R.string.com_pelvinex_checkout_signin_password_hint, 0, hasFocus));
        passwordField.setOnEditorActionListener(new SubmitOnEnterListener(this));
        rememberMeCheckBox.setOnCheckedChangeListener(new RememberMeCheckListener(this));
        root.findViewById(R.id.com_pelvinex_checkout_bt_signin).setOnClickListener(new SignInClickListener(this));
        root.findViewById(R.id.com_pelvinex_checkout_tv_signin_forgot_password).setOnClickListener(
                v -> EventBusHolder.INSTANCE.post(new ForgotPasswordEvent(username, true)));
        TextView newCustomer = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_signin_new_customer);
        CheckoutTextUtils.setClickableLink(newCustomer, getString(R.string.com_pelvinex_checkout_new_customer),
                new LaunchSignUpScreenEvent(), getActivity(), visaFlow);

        // Puts both labels in their unfocused state before any focus event arrives.
        applyHintLabel(usernameField, usernameLabel, R.string.com_pelvinex_checkout_username_hint, 0, false);
        applyHintLabel(passwordField, passwordLabel, R.string.com_pelvinex_checkout_signin_password_hint, 0, false);
        bindErrorViews(root);
        bindTermsAndPrivacyLinks(root);
        // The arguments can be missing when the fragment was not built through newInstance; a null
        // or empty message shows nothing.
        String message = getArguments() != null ? getArguments().getString(ARG_MESSAGE) : null;
        if (!TextUtils.isEmpty(message)) {
            showServerError(message);
        }
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        VisaActivity.getInstance().showNavLeftActionIcon(true);
        VisaActivity.getInstance().setNavLeftListener(new NavLeftListener(this));
        return root;
    }

    public void onEventMainThread(LoginFailedEvent event) {
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        // Only the password is cleared; the email stays for another try.
        passwordField.setText("");
        // A non-empty message from the event wins; an empty one falls back to the event's string
        // resource.
        showMessage(TextUtils.isEmpty(event.getMessage()) ? getString(event.getResourceId()) : event.getMessage());
    }

    final String getUsername() {
        return username;
    }

    /**
     * Unticking remember me also drops a remembered email from the field.
     */
    final void onRememberMeChanged(boolean checked) {
        // Only text that came from remembered data is cleared, and an email the user typed stays.
        // The flag is reset so that a later untick leaves typed text alone.
        if (!checked && usernameField.isPrePopulated()) {
            usernameField.setText("");
            usernameField.setPrePopulatedFlag(false);
        }
    }

    /**
     * Empty is tested before format, so a blank field gets the required message rather than the
     * invalid one; the result goes through recordError.
     */
    final boolean validateUsername(String value) {
        String error = null;
        if (TextUtils.isEmpty(value)) {
            error = getString(R.string.com_pelvinex_checkout_sign_up_notifications_email_required_error);
        } else if (!InputValidator.isValidEmail(value)) {
            error = getString(R.string.com_pelvinex_checkout_sign_up_notifications_email_invalid_error);
        }
        return recordError(usernameField, error);
    }

    final boolean validatePassword(String value) {
        return recordError(passwordField, TextUtils.isEmpty(value)
                ? getString(R.string.com_pelvinex_checkout_signin_password_required) : null);
    }

    /**
     * Keeps fieldErrors in step with the field: null removes its entry and text replaces it. The
     * result is whatever markField reports for the field.
     */
    private boolean recordError(EditText field, String error) {
        if (error == null) {
            fieldErrors.remove(field.getId());
        } else {
            fieldErrors.put(field.getId(), error);
        }
        return markField(field, error, true);
    }

    /**
     * Checks both fields and, when they pass, signs in with them.
     */
    final void submitForm() {
        hideServerError();
        username = CheckoutTextUtils.trimOrEmpty(usernameField.getText().toString());
        password = passwordField.getText().toString();
        // The non-short-circuit & runs both validators, so both fields show their errors at once;
        // with && a bad email would skip the password check.
        boolean valid = validateUsername(username) & validatePassword(password);
        // isValid is the base class's check, applied on top of both field checks.
        if (valid && isValid()) {
            // The keyboard is hidden before the loader is shown and the login starts.
            VisaActivity.getInstance().showOrHideKeyboard(passwordField, false);
            VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
            SessionManager.getInstance().login(username, password, rememberMeCheckBox.isChecked());
        }
    }

    @Override
    public final String getScreenName() {
        return SCREEN_NAME;
    }

    /**
     * Sign-in opens the flow, so back asks whether to leave checkout.
     */
    @Override
    public final void navigateBack() {
        VisaActivity.getInstance().confirmExit(visaFlow);
    }
}
