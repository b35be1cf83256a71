/*
 * Runs the sign-up form: onCreateView binds the views, fills the locale spinner and attaches the
 * listener classes, which call back into the static helpers here with this fragment as argument.
 * The cached texts (usernamePhone, phoneText, stateText, cpfText) and selectedOption are the state
 * those helpers share. prepareSubmit refreshes the texts from the fields, validates every field,
 * requires the terms box and then calls SignUpManager.signUp. A failed enrollment arrives in
 * onEventMainThread, which hides the loader and shows the error.
 */
package com.pelvinex.checkout.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.event.signinsignup.LaunchSignInScreenEvent;
import com.pelvinex.checkout.event.signup.SignUpFailedEvent;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.session.SignUpManager;
import com.pelvinex.checkout.utils.Country;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.InputValidator;
import com.pelvinex.checkout.utils.PhoneNumberFormatWatcher;
import com.pelvinex.checkout.utils.VisaLocale;
import com.pelvinex.checkout.widget.ClearableEditText;

import java.util.Arrays;

/**
 * The sign-up screen: country and language, email or mobile number, phone, state, the CPF for
 * Brazil, how to be contacted (the two options) and the terms. The rest of the form slides in once
 * a phone number is under way. Continue enrolls through SignUpManager; a failure comes back as
 * SignUpFailedEvent.
 */
public class CreateAccountFragment extends BaseCheckoutFragment {

    /** Contact by email (FIRST) or by text message (SECOND). */
    enum Option {
        /**
         * selectedOption starts at FIRST, and signUp receives true only when SECOND is chosen.
         */
        FIRST, SECOND
    }

    /**
     * Canonical name, unlike defaultKey's simple name; getScreenName returns this one.
     */
    static final String SCREEN_NAME = CreateAccountFragment.class.getCanonicalName();
    /** Log tag of the form's listeners. */
    static final String defaultKey = CreateAccountFragment.class.getSimpleName();

    /**
     * The activity, taken in onCreateView; the spinner adapter and the slide-in animation are
     * built from it.
     */
    Context context;
    View rootView;
    ScrollView scrollView;
    ClearableEditText usernameField;
    TextView usernameLabel;
    EditText phoneField, stateField, cpfField;
    TextView phoneHintView;
    private View nextFields;
    private CompoundButton firstOption, secondOption;
    CheckBox termsCheckBox;
    private PhoneNumberFormatWatcher phoneFormatter;

    /**
     * onOptionSelected, called from onCreateView, checks the email option to match this starting
     * value.
     */
    Option selectedOption = Option.FIRST;
    /** Fields set from code and checked since, by id: an entry means the field was checked. */
    final SparseBooleanArray fieldDirty = new SparseBooleanArray();
    /**
     * Builds the \d{11} pattern in isValidCpf.
     */
    final int cpfLength = 11;
    /**
     * Texts read from the fields by readText in prepareSubmit; updateCountry writes phoneText back
     * into the phone field.
     */
    String usernamePhone;
    String phoneText;
    /**
     * Starts as "" so getCpfText never returns null, and prepareSubmit resets it to "" whenever
     * the CPF row is hidden.
     */
    String cpfText = "";
    private String stateText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the fragment as an event subscriber; onEventMainThread below handles
        // SignUpFailedEvent.
        subscribesToEvents = true;
        visaFlow = VisaFlowType.SIGN_UP;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.com_pelvinex_checkout_fragment_create_account, container, false);
        scrollView = (ScrollView) rootView.findViewById(R.id.com_pelvinex_checkout_sv_create_account);
        usernameField = (ClearableEditText) rootView.findViewById(R.id.com_pelvinex_checkout_et_create_account_username);
        usernameLabel = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_create_account_username_hint);
        phoneField = (EditText) rootView.findViewById(R.id.com_pelvinex_checkout_et_create_account_phone);
        phoneHintView = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_create_account_phone_hint);
        nextFields = rootView.findViewById(R.id.com_pelvinex_checkout_ll_create_account_next);
        stateField = (EditText) rootView.findViewById(R.id.com_pelvinex_checkout_et_create_account_state);
        cpfField = (EditText) rootView.findViewById(R.id.com_pelvinex_checkout_et_create_account_cpf);
        firstOption = (CompoundButton) rootView.findViewById(R.id.com_pelvinex_checkout_rb_create_account_email);
        secondOption = (CompoundButton) rootView.findViewById(R.id.com_pelvinex_checkout_rb_create_account_text);
        termsCheckBox = (CheckBox) rootView.findViewById(R.id.com_pelvinex_checkout_cb_create_account_terms);

        VisaLocale locale = AuthenticatedUserFlowData.getInstance().getVisaLocale();
        Spinner localeSpinner = (Spinner) rootView.findViewById(R.id.com_pelvinex_checkout_sp_create_account_locale);
        localeSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, VisaLocale.getSortedLocales()));
        // indexOf gives -1 when the flow's locale is not in the list, and Math.max turns that into
        // 0, the first entry. The index comes from a second getSortedLocales result, so both calls
        // must return the same order.
        localeSpinner.setSelection(Math.max(0, Arrays.asList(VisaLocale.getSortedLocales()).indexOf(locale)));

        // The formatter starts with the flow locale's country; updateCountry switches it later.
        phoneFormatter = new PhoneNumberFormatWatcher(locale.getCountry());
        phoneField.addTextChangedListener(phoneFormatter);
        // Registered after the formatter, so on each change the formatter's callbacks run first.
        phoneField.addTextChangedListener(new PhoneTextWatcher(this));
        usernameField.setOnFocusChangeListener(new UsernamePhoneFocusListener(this));
        cpfField.addTextChangedListener(new AutoAdvanceTextWatcher(this));
        firstOption.setOnClickListener(new FirstOptionClickListener(this));
        secondOption.setOnClickListener(new SecondOptionClickListener(this));
        // Checking or unchecking the terms enables or disables continue and relabels the username
        // field.
        termsCheckBox.setOnCheckedChangeListener((button, checked) -> refreshForm(this));
        rootView.findViewById(R.id.com_pelvinex_checkout_bt_create_account_continue).setOnClickListener(new ContinueClickListener(this));
        // Set after the selection above, so opening the screen is not taken as a change.
        localeSpinner.post(() -> localeSpinner.setOnItemSelectedListener(new LocaleSelectedListener(this)));

        // prepareSubmit reads this visibility back to decide whether the CPF is validated and
        // sent.
        rootView.findViewById(R.id.com_pelvinex_checkout_createAccountCpfContainer)
                .setVisibility(locale == VisaLocale.BRAZIL_PORTUGUESE ? View.VISIBLE : View.GONE);
        onOptionSelected(this);
        // Continue starts enabled only if the terms box is already checked.
        refreshForm(this);
        bindErrorViews(rootView);
        bindTermsAndPrivacyLinks(rootView);
        CheckoutTextUtils.setClickableLink((TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_create_account_signin),
                getString(R.string.com_pelvinex_checkout_signin), new LaunchSignInScreenEvent(null), getActivity(), visaFlow);
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        VisaActivity.getInstance().showNavLeftActionIcon(true);
        VisaActivity.getInstance().setNavLeftListener(new NavLeftListener(this));
        return rootView;
    }

    /**
     * Hides the loader that prepareSubmit turned on and shows the failure text from the event's
     * string resource.
     */
    public void onEventMainThread(SignUpFailedEvent event) {
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        showServerError(getString(event.getResourceId()));
    }

    @Override
    public final String getScreenName() {
        return SCREEN_NAME;
    }

    /**
     * Sign-up opens the flow, so back asks whether to leave checkout.
     */
    @Override
    public final void navigateBack() {
        VisaActivity.getInstance().confirmExit(visaFlow);
    }

    /**
     * The CPF (Brazil's taxpayer number): eleven digits, not all alike, whose last two are the
     * check digits of the first nine and ten.
     */
    final boolean isValidCpf(String cpf) {
        // Rejects null, anything but exactly eleven digits, and repeated digits such as
        // 11111111111, whose check digits would otherwise match.
        if (cpf == null || !cpf.matches("\\d{" + cpfLength + "}") || cpf.chars().distinct().count() == 1) {
            return false;
        }
        // Length 9 checks the digit at index 9 against the first nine digits with weights 10 down
        // to 2. Length 10 checks the digit at index 10 against the first ten with weights 11 down
        // to 2.
        for (int length = 9; length <= 10; length++) {
            int sum = 0;
            for (int i = 0; i < length; i++) {
                sum += (cpf.charAt(i) - '0') * (length + 1 - i);
            }
            // A remainder of 10 maps to 0. For 12345678909, the first nine digits give 210, and
            // 2100 % 11 = 10, which becomes 0 and matches index 9. The first ten give 255, and
            // 2550 % 11 = 9, which matches index 10.
            int check = (sum * 10) % 11 % 10;
            if (check != cpf.charAt(length) - '0') {
                return false;
            }
        }
        return true;
    }

    final boolean validatePhone(String phone) {
        // Marks the phone as checked before the result is known, so a failing check is recorded
        // too.
        fieldDirty.put(phoneField.getId(), true);
        return markField(phoneField, InputValidator.isValidPhoneLength(phone) ? null
                : getString(R.string.com_pelvinex_checkout_add_address_error_phone), true);
    }

    private boolean validateUsername() {
        // A username never read is checked as "" instead of null.
        String value = usernamePhone == null ? "" : usernamePhone;
        // Valid as an email, or as a phone-like string of only digits, spaces, +, (, ) and -, with
        // at least PHONE_MIN_DIGITS digits. For example, "+1 (555) 010-2030" has 11 digits and
        // passes when that minimum is 11 or less.
        boolean valid = InputValidator.isValidEmail(value)
                || (value.matches("[+\\d ()-]+") && InputValidator.countDigits(value) >= InputValidator.PHONE_MIN_DIGITS);
        return markField(usernameField, valid ? null
                : getString(R.string.com_pelvinex_checkout_sign_up_notifications_email_invalid_error), true);
    }

    static String getCpfText(CreateAccountFragment fragment) {
        return fragment.cpfText;
    }

    /**
     * Continue: checks the form and, when it passes and the terms are accepted, enrolls.
     */
    static void prepareSubmit(CreateAccountFragment fragment) {
        fragment.hideServerError();
        // All fields are reread first, so the checks below see the current text, not what an
        // earlier listener cached.
        fragment.usernamePhone = fragment.readText(fragment.usernameField, fragment.usernamePhone);
        fragment.phoneText = fragment.readText(fragment.phoneField, fragment.phoneText);
        fragment.stateText = fragment.readText(fragment.stateField, fragment.stateText);
        // Taken from the visibility set in onCreateView for the Brazilian locale.
        boolean brazil = fragment.rootView.findViewById(R.id.com_pelvinex_checkout_createAccountCpfContainer).getVisibility() == View.VISIBLE;
        // Outside Brazil the CPF is sent as "", even if the field holds text.
        fragment.cpfText = brazil ? fragment.readText(fragment.cpfField, fragment.cpfText) : "";
        // Non-short-circuit & runs every check, so all invalid fields get marked at once; with &&
        // a bad username would hide the phone and state errors.
        boolean valid = fragment.validateUsername() & fragment.validatePhone(fragment.phoneText)
                & fragment.markField(fragment.stateField, TextUtils.isEmpty(fragment.stateText)
                ? fragment.getString(R.string.com_pelvinex_checkout_add_address_error_required) : null, true);
        if (brazil) {
            valid &= fragment.markField(fragment.cpfField, fragment.isValidCpf(fragment.cpfText) ? null
                    : fragment.getString(R.string.com_pelvinex_checkout_create_account_error_cpf), true);
        }
        // Checked after the fields, so their errors still show alongside the terms message;
        // nothing is sent.
        if (!fragment.termsCheckBox.isChecked()) {
            fragment.showServerError(fragment.getString(R.string.com_pelvinex_checkout_create_account_error_terms));
            return;
        }
        // The base class's isValid must pass as well.
        if (valid && fragment.isValid()) {
            VisaActivity.getInstance().showOrHideKeyboard(fragment.rootView, false);
            VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
            // The last argument is true only when text messages were chosen.
            SignUpManager.getInstance().signUp(fragment.usernamePhone, fragment.phoneText, fragment.stateText, fragment.cpfText,
                    fragment.selectedOption == Option.SECOND);
        }
    }

    static void onOptionSelected(CreateAccountFragment fragment) {
        fragment.firstOption.setChecked(fragment.selectedOption == Option.FIRST);
        fragment.secondOption.setChecked(fragment.selectedOption == Option.SECOND);
    }

    /**
     * A new country: the phone number is formatted the way that country writes it.
     */
    static void updateCountry(CreateAccountFragment fragment, Country country) {
        // The cached phoneText is set back into the field so the formatter reformats it for the
        // new country; an empty cache leaves the field alone.
        fragment.phoneFormatter.setFormatType(country);
        if (!TextUtils.isEmpty(fragment.phoneText)) {
            fragment.phoneField.setText(fragment.phoneText);
        }
    }

    /**
     * Labels the username again and enables continue only with the terms accepted.
     */
    static void refreshForm(CreateAccountFragment fragment) {
        updateUsernameLabel(fragment, fragment.usernamePhone);
        fragment.rootView.findViewById(R.id.com_pelvinex_checkout_bt_create_account_continue).setEnabled(fragment.termsCheckBox.isChecked());
    }

    /**
     * The username label tells how the entry is read: as an email or as a mobile number.
     */
    static void updateUsernameLabel(CreateAccountFragment fragment, String value) {
        // Any "@" picks the email label and anything else the mobile label: "a@b" gets email,
        // "5550102030" gets mobile, and empty or null gets the placeholder hint.
        boolean email = value != null && value.contains("@");
        fragment.usernameLabel.setText(TextUtils.isEmpty(value) ? R.string.com_pelvinex_checkout_cac_etCreateAccountUsernamePhoneNumber_hint
                : email ? R.string.com_pelvinex_checkout_create_account_email_label : R.string.com_pelvinex_checkout_create_account_mobile_label);
        // INVISIBLE keeps the label's space, so the layout does not shift when typing starts.
        fragment.usernameLabel.setVisibility(TextUtils.isEmpty(value) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Slides in the rest of the form; once it ends, the terms come into view.
     */
    static void revealNextField(CreateAccountFragment fragment) {
        fragment.phoneHintView.setVisibility(View.VISIBLE);
        // Made visible before the animation starts so the slide-in is drawn.
        fragment.nextFields.setVisibility(View.VISIBLE);
        Animation slideIn = AnimationUtils.loadAnimation(fragment.context, R.anim.com_pelvinex_checkout_slide_in_to_out);
        slideIn.setAnimationListener(new ScrollAfterAnimationListener(fragment));
        fragment.nextFields.startAnimation(slideIn);
    }
}
