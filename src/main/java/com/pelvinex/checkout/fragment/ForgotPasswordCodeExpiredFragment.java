/*
 * Shows the forgot-password screen for an expired code and lets the user request new instructions.
 * onCreate reads the email from the fragment arguments and sets the flow type. onCreateView builds
 * the views: a sign-in link, advice text that includes the email, and a submit button. The button
 * calls onResendClicked, which shows the loader and posts a resend event carrying that email on
 * the default EventBus. navigateBack returns to the sign-in screen.
 */
package com.pelvinex.checkout.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordReSendInstructionsClickedEvent;
import com.pelvinex.checkout.event.signinsignup.LaunchSignInScreenEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.CheckoutTextUtils;

import de.greenrobot.event.EventBus;

/**
 * The Forgot password identification showing the user that their code expired.
 */
public class ForgotPasswordCodeExpiredFragment
        extends BaseCheckoutFragment {

    /**
     * Returned by getScreenName as this screen's identifier.
     */
    private static String className = ForgotPasswordCodeExpiredFragment.class.getCanonicalName();

    private TextView signInLinkText;
    private TextView newCodeAdviceText;
    private TextView expiredMessageText;
    private Button submitButton;
    private ViewGroup rootView;

    /**
     * Set once in onCreate. It fills the advice text and is sent with every resend event.
     */
    private String email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The argument key comes from decodeString rather than a constant, so the argument name
        // must match what that call yields for these inputs.
        Bundle arguments = getArguments();
        byte b = keyBytes[19];
        email = arguments.getString(decodeString(b, b & 0xf, 57).intern());

        // Set before onCreateView, which passes visaFlow to the link helper and to analytics.
        visaFlow = VisaFlowType.CODE_EXPIRED;
    }

    //BEGIN FRAGMENT LIFECYCLE METHODS

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        decodeString(12, 10, 2).intern();

        rootView = (ViewGroup) inflater.inflate(
                R.layout.com_pelvinex_checkout_forgot_password_code_expired, null
        );

        // The loader is hidden because this screen is ready to show once inflated.
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);

        expiredMessageText = (TextView)rootView.findViewById(R.id.com_pelvinex_checkout_tv_fp_code_expired_warningText);

        newCodeAdviceText = (TextView)rootView.findViewById(R.id.com_pelvinex_checkout_tv_fp_code_expired_adviceText);

        signInLinkText = (TextView)rootView.findViewById(R.id.com_pelvinex_checkout_tv_fp_signin_with_another_account);
        // Tapping the sign-in phrase inside this text posts a LaunchSignInScreenEvent.
        CheckoutTextUtils.setClickableLink(signInLinkText, getActivity().getResources().getString(R.string.com_pelvinex_checkout_signin), new LaunchSignInScreenEvent(null), getActivity(), this.visaFlow);

        expiredMessageText.setText(getActivity().getResources().getString(R.string.com_pelvinex_checkout_tv_otp_expired_message));
        // The resource string is formatted with a generated prefix plus the email. A second
        // generated string is appended after formatting, and the whole result is then parsed as
        // HTML.
        newCodeAdviceText.setText(Html.fromHtml(String.format(
                getActivity().getResources().getString(R.string.com_pelvinex_checkout_tv_forgotPassword_get_new_code_advice_text),
                decodeString(-keyBytes[23], keyBytes[0], keyBytes[0]).intern() + email)
                + decodeString(keyBytes[0], keyBytes[0] + 1, keyBytes[0]).intern()));

        submitButton = (Button)rootView.findViewById(R.id.com_pelvinex_checkout_bt_submit_otp_code);
        // Error and alert views are bound first, so the two hide calls below have views to act on.
        bindErrorViews(rootView);
        bindAlertViews(rootView);
        bindTermsAndPrivacyLinks(rootView);
        hideServerError();
        hideServerAlert();

        // The resend runs before the analytics event is sent.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResendClicked();

                AnalyticsTracker.sendActionEventForFragment(
                        FlowStates.ButtonEvent.FORGOT_PWD_SUBMIT, visaFlow);
            }
        });

        return rootView;
    }


    /**
     * Turns the loader on and posts the resend event. Nothing here turns the loader off again.
     */
    public final void onResendClicked() {
        VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
        EventBus.getDefault().post(
                new ForgotPasswordReSendInstructionsClickedEvent(email));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public final String getScreenName() {
        return className;
    }

    @Override
    public final void navigateBack() {
        // Pops the back stack until the sign-in screen, not just one level.
        VisaActivity.getInstance().popTillThisFragment(SignInFragment.SCREEN_NAME);
    }

    /**
     * Source table for decodeString. Its values determine every generated string in this class.
     */
    private static final byte[] keyBytes = new byte[]{0, -128, 46, -24, -125, 6, 18, -9, 45, -23, -34, 40, -45, 5, 47, -43, 17, 8, -15, 19, 19, -15, 8, -14, 17, -47, 40};




    // Decodes an obfuscated string from keyBytes.
    private static String decodeString(int offset, int length, int seed) {
        byte[] copybytes = keyBytes;
        byte[] bytes = new byte[length + 3];
        int stop = bytes.length - 1;
        int index = 0;
        int tempNum = seed + 60;
        int copyNum = 24 - offset;
        while (true) {
            bytes[index] = (byte) tempNum;
            if (index == stop) {
                return new String(bytes, 0);
            }
            tempNum = (tempNum - copybytes[copyNum]) + 4;
            index++;
            copyNum++;
        }
    }
}
