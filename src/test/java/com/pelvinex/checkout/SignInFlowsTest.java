/*
 * The payment button, sign in, sign up, terms update, forgot password, step-up, device locked,
 * close, errors and logs, each run from the example (the payment button, then the screens as a
 * user goes through them) against the checkout service stand-in.
 */
package com.pelvinex.checkout;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.cynetor.venue.VenueServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvinex.checkout.example.CheckoutRun;
import com.pelvinex.checkout.fragment.AddAddressFragment;
import com.pelvinex.checkout.fragment.AddPaymentMethodFragment;
import com.pelvinex.checkout.fragment.CreateAccountFragment;
import com.pelvinex.checkout.fragment.CreatePasswordFragment;
import com.pelvinex.checkout.fragment.DeviceLockedFragment;
import com.pelvinex.checkout.fragment.ForgotPasswordUserIdFragment;
import com.pelvinex.checkout.fragment.ReviewAndContinueFragment;
import com.pelvinex.checkout.fragment.SignInFragment;
import com.pelvinex.checkout.fragment.StepUpFragment;
import com.pelvinex.checkout.fragment.TermsUpdateFragment;
import com.pelvinex.checkout.fragment.VerifyCodeFragment;
import com.pelvinex.checkout.utils.VisaLocale;
import com.pelvinex.checkout.widget.VisaPaymentButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import static com.pelvinex.checkout.example.CheckoutRun.FAN;
import static com.pelvinex.checkout.example.CheckoutRun.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each test starts from a fresh run with the payment button shown but not pressed, so every test
 * picks its own user and path; the accounts it checks are read back from run.server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowsTest {
    /**
     * errorPageAt can replace this run partway through a test, so stop always stops whichever run
     * is current.
     */
    private CheckoutRun run;

    @Before
    public void start() throws Exception {
        run = new CheckoutRun().start();
    }

    @After
    public void stop() {
        run.stop();
    }

    private boolean shows(String text) {
        // Substring match over every text on screen, so a longer label that contains the text also
        // counts.
        return run.texts().stream().anyMatch(t -> t.contains(text));
    }

    private JsonObject account(String user) {
        // The tests edit the returned object and later re-read it, relying on it being the same
        // object the service uses; the first account whose userName matches wins, and null comes
        // back when none does.
        for (JsonElement account : run.server.data("checkout_accounts").getAsJsonArray())
            if (account.getAsJsonObject().get("userName").getAsString().equals(user)) return account.getAsJsonObject();
        return null;
    }

    @Test
    public void paymentButtonOpensCheckout() {
        // The button must be enabled before pay; with no one signed in, pressing it leads to the
        // create-account screen.
        assertTrue(run.shop.get().button.isEnabled());
        run.pay().waitFor(CreateAccountFragment.class);
        // The log is searched as plain text, so only the method and the start of the path are
        // checked.
        assertTrue(run.server.log().toString().contains("GET /mobile-sdk-version/"));
    }

    @Test
    public void paymentButtonWidensAgainWithItsParent() {
        VisaPaymentButton button = run.shop.get().button;
        // A zero-size UNSPECIFIED spec leaves the height free in every pass, so only the width
        // spec changes between the three measures.
        int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // An AT_MOST bound of 10000 lets the button take its natural width, which is kept as wide.
        button.measure(View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST), any);
        int wide = button.getMeasuredWidth();
        // Half that width as the bound must shrink it; for example, a natural width of 600 gives a
        // limit of 300, and the button must measure 300 or less.
        button.measure(View.MeasureSpec.makeMeasureSpec(wide / 2, View.MeasureSpec.AT_MOST), any);
        assertTrue(button.getMeasuredWidth() <= wide / 2);
        // The parent grows back (another spec than the first, so the view's measure cache is not used).
        button.measure(View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY), any);
        // The button must report its first natural width, not the exact 10000, so it drops the
        // shrunken size without filling the whole parent.
        assertEquals(wide, button.getMeasuredWidth());
    }

    @Test
    public void signIn() {
        run.pay().signIn(FAN, PASSWORD).waitFor(ReviewAndContinueFragment.class);
        assertTrue(shows("ending in 1111") && shows("1 Stadium Way"));
        // The sign-in screen and one review over it: the purchase's result, posted on both buses, is acted on once.
        run.idle();
        // A second handling of the purchase's result would push another review and make the count
        // 3.
        assertEquals(2, run.activity().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void anErrorPageAnsweringTheSignInShowsTheSignInError() throws Exception {
        // The run is replaced before pay is pressed, so the error page answers from the first
        // sign-in request onward.
        errorPageAt(".*/v1/login").pay().signIn(FAN, PASSWORD);
        // The test waits for loading to end and for the generic sign-in error to show, then checks
        // that the screen stays on sign-in.
        run.until(() -> !run.loading() && shows(run.activity().getString(R.string.com_pelvinex_checkout_error_sign_in_genric)));
        assertTrue(run.screen() instanceof SignInFragment);
    }

    /** A new run whose stand-in answers POSTs to the path with a gateway's HTML error page. */
    private CheckoutRun errorPageAt(String path) throws Exception {
        // The run made in start is stopped first; the handler is then added before start, so it is
        // in place before the client sends anything.
        run.stop();
        run = new CheckoutRun();
        run.server.on("POST", path, call -> new VenueServer.Reply(502, "text/html", "<html>Bad Gateway</html>".getBytes()));
        return run.start();
    }

    @Test
    public void signUp() {
        run.pay().waitFor(CreateAccountFragment.class);
        run.type(R.id.com_pelvinex_checkout_et_create_account_username, "new.fan@example.com")
                .type(R.id.com_pelvinex_checkout_et_create_account_phone, "2175550123")
                .type(R.id.com_pelvinex_checkout_et_create_account_state, "IL")
                .click(R.id.com_pelvinex_checkout_cb_create_account_terms)
                .click(R.id.com_pelvinex_checkout_bt_create_account_continue)
                .waitFor(AddPaymentMethodFragment.class);
        // The account already exists on the service right after Continue, before any card, and the
        // state typed on the form is stored as stateProvinceCode.
        JsonObject account = account("new.fan@example.com");
        assertEquals("IL", account.get("stateProvinceCode").getAsString());
        // The first card with its billing address, then the first shipping address, then the review.
        run.type(R.id.com_pelvinex_checkout_et_card_number, "4012888888881881").type(R.id.com_pelvinex_checkout_et_card_expiration, Year.now().plusYears(4).format(DateTimeFormatter.ofPattern("'12'yy")))
                .type(R.id.com_pelvinex_checkout_et_card_cvv, "123").click(R.id.com_pelvinex_checkout_bt_payment_done);
        signUpAddress("2175550123", "1 Stadium Way", "Springfield", "IL", "62701");
        // This waits for the card to reach the account before the second address; because account
        // is re-read on each check, the size updates, and index 0 below is that card.
        run.until(() -> account.getAsJsonArray("paymentInstruments").size() == 1);
        // Index 1 of shippingAddresses is read below, so the second saved address is the shipping
        // one and the first sits at 0.
        signUpAddress("2125550123", "350 Fifth Avenue", "New York", "NY", "10118").waitFor(ReviewAndContinueFragment.class);
        String card = account.getAsJsonArray("paymentInstruments").get(0).getAsJsonObject().get("lastFourDigits").getAsString();
        JsonObject shipping = account.getAsJsonArray("shippingAddresses").get(1).getAsJsonObject();
        // The card's last four digits and the second address's line1 must both show on the review
        // screen.
        assertTrue(shows(card) && shows(shipping.get("line1").getAsString()));
    }

    @Test
    public void signUpPhoneFollowsTheCountryChosenLater() {
        run.pay().waitFor(CreateAccountFragment.class);
        pickLocale(VisaLocale.ENGLISH_UK);
        // Through sign-in and back to sign-up: the form is built for the United Kingdom, then the user picks the US.
        run.clickLink(R.id.com_pelvinex_checkout_tv_create_account_signin).waitFor(SignInFragment.class);
        run.clickLink(R.id.com_pelvinex_checkout_tv_signin_new_customer).waitFor(CreateAccountFragment.class);
        pickLocale(VisaLocale.ENGLISH_US);
        run.type(R.id.com_pelvinex_checkout_et_create_account_phone, "2175550123");
        // Typed as plain digits, the number must come back in US form with dashes, so the
        // formatting follows the locale picked last rather than the one the form was built with.
        assertEquals("217-555-0123", run.text(R.id.com_pelvinex_checkout_et_create_account_phone));
    }

    private void pickLocale(VisaLocale locale) {
        ((Spinner) run.view(R.id.com_pelvinex_checkout_sp_create_account_locale)).setSelection(Arrays.asList(VisaLocale.getSortedLocales()).indexOf(locale));
        // Lets any posted selection handling run before the next step types into the form.
        run.idle();
    }

    /** On the sign-up address form: the person, then the address typed in by hand; saves it. */
    private CheckoutRun signUpAddress(String phone, String line1, String city, String state, String postal) {
        run.waitFor(AddAddressFragment.class);
        run.type(R.id.com_pelvinex_checkout_et_add_address_name, "Sam").type(R.id.com_pelvinex_checkout_et_add_address_last_name, "Newfan")
                .type(R.id.com_pelvinex_checkout_et_add_address_phone, phone);
        // Uses the same manual entry steps as WalletFlowsTest, so both flows type an address the
        // same way.
        WalletFlowsTest.manualAddress(run, line1, city, state, postal);
        // The run is returned after Save so callers can chain waitFor onto it.
        return run.click(R.id.com_pelvinex_checkout_bt_add_address_save);
    }

    @Test
    public void termsUpdate() {
        run.pay().signIn("terms@example.com", PASSWORD).waitFor(TermsUpdateFragment.class);
        run.click(R.id.com_pelvinex_checkout_bt_update_tc_agree_continue).waitFor(ReviewAndContinueFragment.class);
        // The agreed terms must be stored as the first acceptedTerms entry of that account, with
        // the expected guid.
        assertEquals("tc-2025-06", account("terms@example.com").getAsJsonArray("acceptedTerms").get(0).getAsJsonObject().get("guid").getAsString());
    }

    @Test
    public void forgotPassword() {
        // Pay opens sign-up, so the link is followed to reach sign-in first.
        run.pay().clickLink(R.id.com_pelvinex_checkout_tv_create_account_signin).waitFor(SignInFragment.class);
        run.click(R.id.com_pelvinex_checkout_tv_signin_forgot_password).waitFor(ForgotPasswordUserIdFragment.class);
        run.type(R.id.com_pelvinex_checkout_et_forgotPassword_userId, FAN)
                .click(R.id.com_pelvinex_checkout_bt_forgotPassword_sendInstructions).waitFor(VerifyCodeFragment.class);
        // reset holds the code the service issued and its expiry; the edits below change them on
        // the service itself.
        JsonObject reset = account(FAN).getAsJsonObject("reset");
        // Whichever of the two fixed codes differs from the issued one is typed, so the first try
        // is always wrong: an issued code of 000000 gives 111111, and any other gives 000000.
        run.type(R.id.com_pelvinex_checkout_et_fp_otpcode, "000000".equals(reset.get("code").getAsString()) ? "111111" : "000000")
                .click(R.id.com_pelvinex_checkout_bt_submit_otp_code);
        run.until(() -> !run.loading());
        assertTrue(run.screen() instanceof VerifyCodeFragment); // a wrong code is refused
        // expires is in milliseconds since the epoch, so now minus 1 is already past even though
        // the code is right.
        reset.addProperty("expires", System.currentTimeMillis() - 1); // and an expired one
        run.type(R.id.com_pelvinex_checkout_et_fp_otpcode, reset.get("code").getAsString()).click(R.id.com_pelvinex_checkout_bt_submit_otp_code);
        run.until(() -> !run.loading());
        assertTrue(run.screen() instanceof VerifyCodeFragment);
        // Sixty thousand milliseconds ahead makes the same code valid again, and it now leads on
        // to choosing a password.
        reset.addProperty("expires", System.currentTimeMillis() + 60000);
        run.type(R.id.com_pelvinex_checkout_et_fp_otpcode, reset.get("code").getAsString())
                .click(R.id.com_pelvinex_checkout_bt_submit_otp_code).waitFor(CreatePasswordFragment.class);
        run.type(R.id.com_pelvinex_checkout_et_create_password, "NewGoal2025")
                .click(R.id.com_pelvinex_checkout_bt_create_password).waitFor(ReviewAndContinueFragment.class);
        // The new password must be stored in the account exactly as typed.
        assertEquals("NewGoal2025", account(FAN).get("password").getAsString());
    }

    @Test
    public void anErrorPageAnsweringTheResetShowsTheGenericError() throws Exception {
        // Every step up to the code succeeds, so the pattern catches only the request sent when
        // the new password is saved.
        errorPageAt(".*/resetPassword").pay().clickLink(R.id.com_pelvinex_checkout_tv_create_account_signin).waitFor(SignInFragment.class);
        run.click(R.id.com_pelvinex_checkout_tv_signin_forgot_password).waitFor(ForgotPasswordUserIdFragment.class);
        run.type(R.id.com_pelvinex_checkout_et_forgotPassword_userId, FAN)
                .click(R.id.com_pelvinex_checkout_bt_forgotPassword_sendInstructions).waitFor(VerifyCodeFragment.class);
        run.type(R.id.com_pelvinex_checkout_et_fp_otpcode, account(FAN).getAsJsonObject("reset").get("code").getAsString())
                .click(R.id.com_pelvinex_checkout_bt_submit_otp_code).waitFor(CreatePasswordFragment.class);
        run.type(R.id.com_pelvinex_checkout_et_create_password, "NewGoal2025").click(R.id.com_pelvinex_checkout_bt_create_password);
        run.until(() -> !run.loading() && shows(run.activity().getString(R.string.com_pelvinex_checkout_error_something_went_wrong)));
        // After the failed save the generic error shows and the screen stays on creating a
        // password.
        assertTrue(run.screen() instanceof CreatePasswordFragment);
    }

    @Test
    public void stepUpChallenge() {
        run.pay().signIn("stepup@example.com", PASSWORD).waitFor(StepUpFragment.class);
        // No ids are used here: the answer field is the first EditText on screen and Continue is
        // found by its label.
        run.all(EditText.class).get(0).setText("99999");
        run.clickText(run.activity().getString(R.string.com_pelvinex_checkout_bt_continue));
        run.until(() -> !run.loading() && shows(run.activity().getString(R.string.com_pelvinex_checkout_error_identity_not_confirmed)));
        // A wrong answer keeps the step-up screen and shows the identity error; the next answer
        // then passes.
        run.waitFor(StepUpFragment.class);
        run.all(EditText.class).get(0).setText("62701");
        run.clickText(run.activity().getString(R.string.com_pelvinex_checkout_bt_continue)).waitFor(ReviewAndContinueFragment.class);
    }

    @Test
    public void stepUpQuestionWithoutAnswerOptions() {
        // The first sub-question loses its answerOptions on the service before sign-in, so the
        // screen must still offer a text field for the answer.
        account("stepup@example.com").getAsJsonObject("challenge").getAsJsonArray("subQuestionList").get(0).getAsJsonObject().remove("answerOptions");
        run.pay().signIn("stepup@example.com", PASSWORD).waitFor(StepUpFragment.class);
        run.all(EditText.class).get(0).setText("62701");
        run.clickText(run.activity().getString(R.string.com_pelvinex_checkout_bt_continue)).waitFor(ReviewAndContinueFragment.class);
    }

    @Test
    public void deviceLocked() {
        run.pay().signIn(FAN, "wrong-1").waitFor(SignInFragment.class);
        // Attempts 2 and 3 follow the first wrong password, making three failed sign-ins in all.
        for (int attempt = 2; attempt <= 3; attempt++) {
            run.type(R.id.com_pelvinex_checkout_et_signin_password, "wrong-" + attempt).click(R.id.com_pelvinex_checkout_bt_signin);
            // Each attempt must finish loading before the next, so the service counts them one at
            // a time.
            run.until(() -> !run.loading());
        }
        run.waitFor(DeviceLockedFragment.class);
        // After the third failure the device-locked screen shows, and failedLogins counts each
        // attempt.
        assertEquals(3, account(FAN).get("failedLogins").getAsInt());
    }

    @Test
    public void closeErrorsLogs() {
        run.pay().signIn(FAN, "wrong").waitFor(SignInFragment.class);
        assertTrue(shows("wrong user name or password")); // the service's message
        // Back on the first screen asks before leaving, and the positive answer ends the checkout
        // as cancelled.
        run.back().answerAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("cancelled", run.result());
        assertFalse(VisaLibrary.isVisaLibraryAvailable()); // the session is closed
        // checkout_state on the service holds the logs the client sent; at least one must be
        // there.
        JsonArray logs = run.server.data("checkout_state").getAsJsonObject().getAsJsonArray("logs");
        assertTrue(logs.size() > 0);
    }

    @Test
    public void leavingCancelsThePurchase() {
        run.pay().signIn(FAN, PASSWORD).waitFor(ReviewAndContinueFragment.class);
        run.back().answerAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("cancelled", run.result());
        // intents is read once and not refreshed, so it must be the service's own object for the
        // later state check to see the cancel.
        JsonObject intents = run.server.data("checkout_state").getAsJsonObject().getAsJsonObject("intents");
        run.until(() -> !VisaLibrary.isVisaLibraryAvailable()); // released once the cancel is answered
        // The first key of intents is taken to be this purchase, and the service must mark it
        // cancelled.
        assertEquals("cancelled", intents.getAsJsonObject(intents.keySet().iterator().next()).get("state").getAsString());
    }
}
