/*
 * Shows the forgot-password screen where the user enters a code for the email passed in the
 * arguments. onCreate reads the email and an advice-variant flag; onCreateView inflates the
 * layout, fills the advice text with the email and attaches the submit, editor, focus and text
 * listeners, which share the code, codeInput and hintView fields. Submitting runs validateCode,
 * which records validity in fieldValidity, and posts a ForgotPasswordVerifyCodeClickedEvent on the
 * EventBus when all fields are valid. The fragment is on the bus only between onResume and
 * onPause, so server errors reach onEventMainThread only while it is resumed.
 */
package com.pelvinex.checkout.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordVerifyCodeClickedEvent;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordVerifyCodeServerErrorEvent;
import com.pelvinex.checkout.utils.AnswerFormatter;
import com.pelvinex.checkout.utils.CheckoutTextUtils;

import de.greenrobot.event.EventBus;

public class VerifyCodeFragment extends BaseCheckoutFragment {

    /**
     * Table read by decodeString; callers pass some of its entries as start, offset or length
     * arguments.
     */
    private static final byte[] ENCODED_STRINGS = {115, 121, -109, -95, 17, -1, -2, 43, -13, -8, 20, -3, 16, 39, -38, 7, 14, 3, -3,
            11, 18, -13, 17, 0, 7, 8, 20, -7, 47, -21, -32, 42, -43, 7, 49, -41, 19, 10, -13, 21, 21, -13, 10, -12, 19,
            -45, 42, -50, 23, -7, 15, 9, -13, 48, 1, 10, 19, -38, 17, 5, 25, -13, 8, 4, 2, -7, 23, 7};

    private ViewGroup rootView;

    /**
     * email is set once in onCreate; code holds the last text read from codeInput and is shared
     * with the listener classes.
     */
    String email, code;

    private TextView adviceText;

    private TextView dontSeeEmail;

    /**
     * Package-private, like hintView, so the listener classes in this package can reach it.
     */
    EditText codeInput;

    private Button submitButton;

    /**
     * Chooses advicetext2 instead of advicetext as the format string for the advice text.
     */
    private boolean useAlternateAdvice;

    private ImageView adviceStatus;

    TextView hintView;

    private static String CLASS_NAME = VerifyCodeFragment.class.getCanonicalName();

    /**
     * Read by CodeEditorActionListener.
     */
    final static String SIMPLE_NAME =  VerifyCodeFragment.class.getSimpleName();

    @Override
    public final String getScreenName() {
        return CLASS_NAME;
    }

    @Override
    public final void navigateBack(){
        // Back navigation pops to the ForgotPasswordUserIdFragment entry, keyed by its canonical
        // name.
        VisaActivity.getInstance().popTillThisFragment(ForgotPasswordUserIdFragment.class.getCanonicalName());
    }
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() must be non-null here; a fragment created without arguments throws
        // NullPointerException.
        email = getArguments().getString(decodeString(ENCODED_STRINGS[10], ENCODED_STRINGS[23], ENCODED_STRINGS[17]));
        useAlternateAdvice = getArguments().getBoolean(decodeString(ENCODED_STRINGS[5], ENCODED_STRINGS[64], ENCODED_STRINGS[36]));
        // visaFlow tags the analytics events that CodeTextWatcher sends.
        visaFlow = VisaFlow.forgotPasword;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                decodeString(27, 55, ENCODED_STRINGS[37]);
                // Inflated with a null parent; the returned root is attached by the fragment
                // framework.
                rootView = (ViewGroup) inflater.inflate(R.layout.com_pelvinex_checkout_forgot_password_collect_otp_code, null);
                VisaActivity.getInstance().setProgressBarLoaderVisibility(false);

        codeInput = (EditText) rootView.findViewById(R.id.com_pelvinex_checkout_et_fp_otpcode);
        hintView = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_fp_otpcode_hint);
        submitButton = (Button) rootView.findViewById(R.id.com_pelvinex_checkout_bt_submit_otp_code);
        adviceText = (TextView)rootView.findViewById(R.id.com_pelvinex_checkout_tv_fp_collect_code_adviceText);
        adviceStatus = (ImageView)rootView.findViewById(R.id.com_pelvinex_checkout_iv_fp_collect_code_adviceText_status);
        String informHint = useAlternateAdvice ? getActivity().getResources().getString(
                R.string.com_pelvinex_checkout_tv_forgotPassword_collect_code_advicetext2) :
                getActivity().getResources().getString(R.string.com_pelvinex_checkout_tv_forgotPassword_collect_code_advicetext);
        if(adviceText!=null) {
            byte seed = ENCODED_STRINGS[60];
            // The email, wrapped between two decoded strings, fills the placeholder in the chosen
            // format string, and the result is rendered as HTML.
            adviceText.setText(Html.fromHtml(String.format(informHint,
                    decodeString(seed, seed | 0x20, ENCODED_STRINGS[23]) + email
                            + decodeString(ENCODED_STRINGS[13], 57, ENCODED_STRINGS[54]))));
        }
        dontSeeEmail = (TextView)rootView.findViewById(R.id.com_pelvinex_checkout_tv_fp_collect_code_dont_see_email);

        bindTermsAndPrivacyLinks(rootView);

        // The field starts valid, so areAllFieldsValid is not blocked before any input; submitCode
        // revalidates anyway.
        fieldValidity.put(codeInput.getId(), true);

        // set listeners after variables have been assigned above.
        submitButton.setOnClickListener(new SubmitClickListener(this));
        dontSeeEmail.setOnClickListener(new DontSeeEmailClickListener(this));
        codeInput.setOnEditorActionListener(new CodeEditorActionListener(this));
        codeInput.setOnFocusChangeListener(new CodeFocusChangeListener(this));
        codeInput.addTextChangedListener(new CodeTextWatcher(this));

        VisaActivity.getInstance().showNavLeftActionIcon(true);
        VisaActivity.getInstance().setNavLeftListener(new BaseCheckoutFragment.NavLeftListener(this));
        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getString(R.string.com_pelvinex_checkout_acc_forgotPassword_title_code_sent));
        // The window state event makes accessibility services announce the new title.
        getActivity().getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        // The guard is needed because EventBus throws when a subscriber registers twice.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Taking focus fires CodeFocusChangeListener with hasFocus true, which refreshes the hint
        // label.
        codeInput.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here stops server-error events from reaching a paused fragment.
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread, which the view updates below need.
     */
    public void onEventMainThread(ForgotPasswordVerifyCodeServerErrorEvent event){
        String errorText = getActivity().getResources().getString(event.getResourceId());
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        if(adviceText!=null && adviceStatus!=null){
            // Clearing the field fires CodeTextWatcher, so one analytics event is sent for the
            // reset.
            codeInput.setText("");
            adviceText.setText(errorText);
            adviceText.setTextColor(getActivity().getResources().getColor(R.color.com_pelvinex_checkout_server_side_error_color));
            adviceStatus.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.com_pelvinex_checkout_error_icon));
        }
    }

    public final void submitCode(){
        decodeString(ENCODED_STRINGS[31], 55, ENCODED_STRINGS[36]);
        // The loader is shown first and hidden again only on the invalid path; on success it stays
        // until something else hides it, such as the error handler above.
        VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
        code = codeInput.getText().toString();
        validateCode(code);
        if(areAllFieldsValid()){
            EventBus.getDefault().post(new ForgotPasswordVerifyCodeClickedEvent(email, code));
        }
        else{
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        }
    }

    /**
     * Only emptiness is checked: null or "" gives MISSING, which sets the required error, marks
     * the field invalid and returns false; any other text, such as "123456", clears the error,
     * marks it valid and returns true.
     */
    boolean validateCode(String code){
        boolean result = true;
        AnswerFormatter.ValidationResult validationResult = TextUtils.isEmpty(code) ?
                AnswerFormatter.ValidationResult.MISSING : AnswerFormatter.ValidationResult.VALID;
        switch (validationResult) {
            case MISSING:
                CheckoutTextUtils.applyFieldError(
                        codeInput,
                        getResources().getString(
                                R.string.com_pelvinex_checkout_forgot_password_code_required_error));
                fieldValidity.put(codeInput.getId(), false);
                result = false;
                break;
            case VALID:
            default:
                CheckoutTextUtils.setFieldError(codeInput, null);
                fieldValidity.put(codeInput.getId(), true);
                result = true;
                break;
        }
        return result;
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decodeString(int start, int offset, int length) {
        int index = start + 4;
        int size = length + 3;
        byte[] table = ENCODED_STRINGS;
        byte[] decoded = new byte[size];
        int value = 117 - offset;
        int position = 0;
        while (true) {
            index++;
            int next = position + 1;
            decoded[position] = (byte) value;
            if (next == size) {
                // Each byte becomes one char in the range 0 to 255, and intern returns the shared
                // instance of the resulting string.
                return new String(decoded, 0).intern();
            }
            value = value - table[index] + 6;
            position = next;
        }
    }
}
