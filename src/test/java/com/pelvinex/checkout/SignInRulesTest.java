/*
 * The rules the sign-in jobs rest on: the email and password checks, and the checkout's fragment
 * stack (one screen at a time, back within a flow, leaving asked for on the first screen).
 */
package com.pelvinex.checkout;

import android.content.Context;

import com.pelvinex.checkout.example.CheckoutRun;
import com.pelvinex.checkout.fragment.ForgotPasswordUserIdFragment;
import com.pelvinex.checkout.fragment.SignInFragment;
import com.pelvinex.checkout.fragment.VerifyCodeFragment;
import com.pelvinex.checkout.utils.InputValidator;
import com.pelvinex.checkout.utils.InputValidator.EmailStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * InputValidator is checked directly, and the fragment stack is walked once in a fresh run.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {
    @Test
    public void emailIsTrimmedAndMustBeAnAddress() {
        // Whitespace alone is EMPTY rather than INVALID, and surrounding spaces do not make an
        // otherwise good address invalid.
        assertEquals(EmailStatus.EMPTY, InputValidator.checkEmail("  "));
        assertEquals(EmailStatus.INVALID, InputValidator.checkEmail("fan@"));
        assertEquals(EmailStatus.VALID, InputValidator.checkEmail(" fan@example.com "));
        // A space in place of the @ fails isValidEmail.
        assertFalse(InputValidator.isValidEmail("fan example.com"));
    }

    @Test
    public void passwordHasSixToThirtyTwoPlainCharactersAndDoesNotEchoTheUserId() {
        Context context = RuntimeEnvironment.getApplication();
        String invalid = context.getString(R.string.com_pelvinex_checkout_error_invalid_password);
        String conflict = context.getString(R.string.com_pelvinex_checkout_error_password_conflict);
        // Each bad password must give exactly the invalid message and nothing else, with the
        // string itself as the failure label; the first is four characters long and the last
        // thirty-four.
        for (String bad : new String[] {"Ab1!", "aaaaaaa", "Goal1112", "Goal 2025", "x234567890123456789012345678901234"})
            assertEquals(bad, List.of(invalid), InputValidator.checkPassword(context, bad, "fan@example.com"));
        // Samfan2025 contains samfan, the user id's part before the @, in a different case, and it
        // gets only the conflict message.
        assertEquals(List.of(conflict), InputValidator.checkPassword(context, "Samfan2025", "samfan@example.com"));
        // A password that passes every check gives an empty list, not null.
        assertTrue(InputValidator.checkPassword(context, "NewGoal2025!", "fan@example.com").isEmpty());
    }

    @Test
    public void fragmentStackGoesBackWithinAFlowAndAsksBeforeLeaving() throws Exception {
        CheckoutRun run = new CheckoutRun().start();
        // The run is stopped in finally, so a failed assertion does not leave it running for later
        // tests.
        try {
            run.pay().clickLink(R.id.com_pelvinex_checkout_tv_create_account_signin).waitFor(SignInFragment.class);
            assertTrue(run.activity().isLastFragmentInStack()); // sign-in replaced sign-up
            run.click(R.id.com_pelvinex_checkout_tv_signin_forgot_password).waitFor(ForgotPasswordUserIdFragment.class);
            run.type(R.id.com_pelvinex_checkout_et_forgotPassword_userId, CheckoutRun.FAN)
                    .click(R.id.com_pelvinex_checkout_bt_forgotPassword_sendInstructions).waitFor(VerifyCodeFragment.class);
            // Three entries: sign-in and the two forgot-password screens pushed on top of it.
            assertEquals(3, run.activity().getSupportFragmentManager().getBackStackEntryCount());
            run.back().waitFor(ForgotPasswordUserIdFragment.class); // back to the named screen of the flow
            run.back().waitFor(SignInFragment.class);
            // On sign-in, the last screen left, back must show the leave alert instead of
            // finishing the activity.
            run.back();
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertFalse(run.activity().isFinishing());
        } finally {
            run.stop();
        }
    }
}
