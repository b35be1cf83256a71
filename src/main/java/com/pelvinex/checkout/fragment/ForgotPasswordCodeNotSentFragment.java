/*
 * Shows the forgot-password screen for when no code arrived. The advice text carries links to sign
 * in or sign up, and a resend label posts new instructions for the email taken from the arguments.
 * onCreateView also shows a left navigation icon whose listener wraps this fragment. navigateBack
 * pops a single level off the back stack.
 */
package com.pelvinex.checkout.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordReSendInstructionsClickedEvent;
import com.pelvinex.checkout.event.signinsignup.LaunchSignInScreenEvent;
import com.pelvinex.checkout.event.signinsignup.LaunchSignUpScreenEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.CheckoutTextUtils;

import de.greenrobot.event.EventBus;

/**
 * The Forgot password screen shown when the code was not sent, letting the user resend it.
 */
public class ForgotPasswordCodeNotSentFragment extends BaseCheckoutFragment {

    /**
     * Identifier returned by getScreenName.
     */
    private static String className = ForgotPasswordCodeNotSentFragment.class.getCanonicalName();

    private TextView adviceText;
    private TextView resendText;
    private ViewGroup rootView;
    /**
     * Read from the arguments in onCreate and posted with every resend event.
     */
    private String email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle b = getArguments();
        // The argument key is generated by decodeString, so it must match the name the caller used
        // when filling the bundle.
        email = b.getString(decodeString(1, 1, 1).intern());

        // Must be set before onCreateView, which passes visaFlow to the link helpers and the
        // analytics calls.
        visaFlow = VisaFlowType.CODE_NOT_SENT;
    }

    //BEGIN FRAGMENT LIFECYCLE METHODS

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        decodeString(0, 0, 0).intern();

        // Inflated with a null parent, so the layout is not attached here.
        rootView = (ViewGroup) inflater.inflate(R.layout.com_pelvinex_checkout_forgot_password_code_not_sent, null);

        adviceText = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_code_not_sent_advicetext);
        resendText = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_resend_code);
        // Both links go on the same adviceText. The first phrase posts a sign-in event and the
        // second posts a sign-up event.
        CheckoutTextUtils.setClickableLink(adviceText, getActivity().getResources().getString(R.string.com_pelvinex_checkout_signing_in), new LaunchSignInScreenEvent(null), getActivity(), this.visaFlow);
        CheckoutTextUtils.setClickableLink(adviceText, getActivity().getResources().getString(R.string.com_pelvinex_checkout_new_customer), new LaunchSignUpScreenEvent(), getActivity(), this.visaFlow);

        // The loader is hidden once the views exist.
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        // Each tap resends the instructions first, then records the analytics event.
        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResendClicked();

                AnalyticsTracker.sendActionEventForFragment(
                        FlowStates.ButtonEvent.FORGOT_PWD_RESEND_CODE, visaFlow);
            }
        });

        bindTermsAndPrivacyLinks(rootView);

        // Shows the left nav icon and routes its taps through a NavLeftListener that holds this
        // fragment.
        VisaActivity.getInstance().showNavLeftActionIcon(true);
        VisaActivity.getInstance().setNavLeftListener(new NavLeftListener(this));

        return rootView;
    }

    /**
     * Shows the loader and posts a resend event carrying the stored email.
     */
    public final void onResendClicked() {
        VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
        EventBus.getDefault().post(
                new ForgotPasswordReSendInstructionsClickedEvent(email));
    }

    @Override
    public final String getScreenName() {
        return className;
    }

    @Override
    public final void navigateBack() {
        // Goes back one level, unlike the code-expired screen, which pops back to the sign-in
        // screen.
        VisaActivity.getInstance().popBackOnce();
    }


    /**
     * Source table for this class's decodeString. Changing it changes every generated string here.
     */
    private static final byte[] keyBytes = new byte[]{85, -83, -76, 121, -5, -17, 10, -44, 24, 46, -4, -46, 44, -16, -7, 16, -18, -18, 16, -7, 15};

    // Decodes an obfuscated string from keyBytes.
    private static String decodeString(int offset, int length, int seed) {
        // The output has 13 - 7 * offset bytes, so offset must be 0 (13 bytes) or 1 (6 bytes). The
        // first byte is 62 + 55 * length. Each next byte adds keyBytes[copyNum] + 3, and copyNum
        // is incremented before each read, starting at 9 - 5 * seed.
        int stop = 13 - (7 * offset);
        byte[] targetBytes = new byte[stop];
        int index = 0;
        byte[] copybytes = keyBytes;
        int copyNum = 8 - (5 * seed);
        int tempNum = 62 + (55 * length);
        int index2 = 0;
        while (true) {
            targetBytes[index2] = (byte) tempNum;
            index = index2 + 1;
            if (index == stop) {
                return new String(targetBytes, 0);
            }
            copyNum++;
            tempNum = (tempNum + copybytes[copyNum]) + 3;
            index2 = index;
        }
    }
}
