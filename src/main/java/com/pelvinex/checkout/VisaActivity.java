package com.pelvinex.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.config.CheckoutInitializer;
import com.pelvinex.checkout.event.DeviceLockedEvent;
import com.pelvinex.checkout.event.SdkCloseEvent;
import com.pelvinex.checkout.event.SdkInitCompleteEvent;
import com.pelvinex.checkout.event.SdkInitFailedEvent;
import com.pelvinex.checkout.event.SetIntentSuccessSignUpNoShippingEvent;
import com.pelvinex.checkout.event.SignInModalEvent;
import com.pelvinex.checkout.event.address.AddBillingAddressEvent;
import com.pelvinex.checkout.event.address.AddShippingAddressOnboardingSuccessEvent;
import com.pelvinex.checkout.event.address.AddShippingAddressSuccessSignInEvent;
import com.pelvinex.checkout.event.address.EditShippingAddressSuccessEvent;
import com.pelvinex.checkout.event.address.EditShippingAddressEvent;
import com.pelvinex.checkout.event.address.LaunchShippingAddressForSignedInEvent;
import com.pelvinex.checkout.event.address.UpdateBillingAddressEvent;
import com.pelvinex.checkout.event.createNewPassword.CreatePasswordEvent;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordCodeExpiredEvent;
import com.pelvinex.checkout.event.forgotpassword.ForgotPasswordCodeSentSuccessEvent;
import com.pelvinex.checkout.event.login.AcceptTermsEvent;
import com.pelvinex.checkout.event.login.ChallengeEvent;
import com.pelvinex.checkout.event.login.ForgotPasswordEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPIOnboardingSuccessEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPIShellAccountSuccessEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPISignInSuccessEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPaymentInstrumentEvent;
import com.pelvinex.checkout.event.paymentinstrument.EditPaymentInstrumentEvent;
import com.pelvinex.checkout.event.paymentinstrument.UpdatePaymentInstrumentSuccessEvent;
import com.pelvinex.checkout.event.reviewandcontinue.SetIntentCallEvent;
import com.pelvinex.checkout.event.reviewandcontinue.SetIntentSuccessSignInEvent;
import com.pelvinex.checkout.event.reviewandcontinue.SetIntentSuccessSignUpEvent;
import com.pelvinex.checkout.event.reviewandcontinue.ThreeDSFlowFinishedEvent;
import com.pelvinex.checkout.event.reviewandcontinue.ThreeDSFlowStartEvent;
import com.pelvinex.checkout.event.signinsignup.LaunchSignInScreenEvent;
import com.pelvinex.checkout.event.signinsignup.LaunchSignUpScreenEvent;
import com.pelvinex.checkout.event.signup.SignUpSuccessEvent;
import com.pelvinex.checkout.fragment.AddAddressFragment.AddressType;
import com.pelvinex.checkout.fragment.AddPaymentMethodFragment;
import com.pelvinex.checkout.fragment.BaseCheckoutFragment;
import com.pelvinex.checkout.fragment.AnalyticsSubject;
import com.pelvinex.checkout.fragment.CreateAccountFragment;
import com.pelvinex.checkout.fragment.DeviceLockedFragment;
import com.pelvinex.checkout.fragment.ReviewAndContinueFragment;
import com.pelvinex.checkout.fragment.SignInFragment;
import com.pelvinex.checkout.fragment.TermsUpdateFragment;
import com.pelvinex.checkout.fragment.VisaWebViewFragment;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.IntentData;
import com.pelvinex.checkout.model.walletservices.internal.xo.IntentUpdateResponse;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.session.AuthSessionManager;
import com.pelvinex.checkout.session.ChallengeManager;
import com.pelvinex.checkout.session.CheckoutNavigator;
import com.pelvinex.checkout.session.ForgotPasswordController;
import com.pelvinex.checkout.session.IntentController;
import com.pelvinex.checkout.session.PasswordResetManager;
import com.pelvinex.checkout.session.SdkInitializer;
import com.pelvinex.checkout.session.SessionCloseManager;
import com.pelvinex.checkout.session.ShippingAddressManager;
import com.pelvinex.checkout.session.TermsUpdater;
import com.pelvinex.checkout.utils.DialogFactory;
import com.pelvinex.checkout.utils.LocaleUtils;

import de.greenrobot.event.EventBus;

/**
 * The checkout's host: one screen at a time in a fragment stack under a header with the nav-left
 * (back) icon and the merchant's logo, a progress overlay, alerts, the keyboard, and the exit that
 * hands the result back to the merchant. Screens are opened through the navigation events the
 * flow posts on EventBusHolder; the first one follows SdkInitializer's launch mode once init is
 * complete.
 */
public class VisaActivity extends FragmentActivity {

    private static VisaActivity instance;

    private View progressLoader;
    private ImageView navLeftIcon;
    private ImageView merchantHeader;
    private boolean launched;
    private final InitListener initListener = new InitListener();

    public static VisaActivity getInstance() {
        return instance;
    }

    public static Context getVisaActivityContext() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.com_pelvinex_checkout_activity_visa);
        progressLoader = findViewById(R.id.com_pelvinex_checkout_fl_progress_loader);
        // The overlay takes the taps meant for the screen under it while something loads.
        progressLoader.setOnClickListener(new ProgressLoaderClickListener(this));
        navLeftIcon = (ImageView) findViewById(R.id.com_pelvinex_checkout_iv_nav_left);
        merchantHeader = (ImageView) findViewById(R.id.com_pelvinex_checkout_iv_merchant_header);
        updateMerchantHeader();
        LocaleUtils.initVisaLocale(this);
        launched = savedInstanceState != null;
        EventBusHolder.INSTANCE.register(this);
        // Sticky: an init that completed (or failed) before this screen opened is delivered now.
        EventBus.getDefault().registerSticky(initListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session's timers run only while checkout is on screen.
        if (AuthSessionManager.getInstance() != null) {
            AuthSessionManager.getInstance().ensureTimers();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (AuthSessionManager.getInstance() != null) {
            AuthSessionManager.getInstance().pauseTimers();
        }
    }

    @Override
    protected void onDestroy() {
        EventBusHolder.INSTANCE.unregister(this);
        EventBus.getDefault().unregister(initListener);
        // The screens go first: their views may still reach the host while they are torn down.
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Back goes to the screen on top, which decides (go back, ask to leave, ...).
     */
    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.com_pelvinex_checkout_fl_fragment_container);
        if (top instanceof BaseCheckoutFragment) {
            ((BaseCheckoutFragment) top).navigateBack();
        } else {
            confirmExit(AnalyticsSubject.DEFAULT);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Fragment stack
    // ---------------------------------------------------------------------------------------------

    public final void addFragmentToView(Fragment fragment, boolean addToBackStack) {
        addFragmentToView(getSupportFragmentManager(), R.id.com_pelvinex_checkout_fl_fragment_container, fragment, addToBackStack);
    }

    /**
     * Puts the fragment in the container. A back-stack entry is named by the screen's name, which
     * popTillThisFragment finds again.
     */
    public final void addFragmentToView(FragmentManager manager, int containerId, Fragment fragment, boolean addToBackStack) {
        String name = fragment instanceof BaseCheckoutFragment ? ((BaseCheckoutFragment) fragment).getScreenName()
                : fragment.getClass().getName();
        android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction().replace(containerId, fragment, name);
        if (addToBackStack) {
            transaction.addToBackStack(name);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * One screen back; on the first screen, leaving checkout is offered instead.
     */
    public final void popBackOnce() {
        if (isLastFragmentInStack()) {
            confirmExit(AnalyticsSubject.DEFAULT);
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Back to the named screen, which stays shown.
     */
    public final void popTillThisFragment(String screenName) {
        getSupportFragmentManager().popBackStack(screenName, 0);
    }

    public final boolean isLastFragmentInStack() {
        return getSupportFragmentManager().getBackStackEntryCount() <= 1;
    }

    public final void clearBackStack() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * After a sign-out: the screens of the signed-in session go; the sign-in screen follows.
     */
    public final void clearCachedData() {
        clearBackStack();
        setProgressBarLoaderVisibility(false);
    }

    // ---------------------------------------------------------------------------------------------
    // Header, progress, alerts, keyboard
    // ---------------------------------------------------------------------------------------------

    public final void setProgressBarLoaderVisibility(boolean visible) {
        progressLoader.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void showNavLeftActionIcon(boolean show) {
        navLeftIcon.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public final void setNavLeftListener(View.OnClickListener listener) {
        navLeftIcon.setOnClickListener(listener);
    }

    /**
     * The merchant's banner once fetched, else the bundled header.
     */
    public final void updateMerchantHeader() {
        runOnUiThread(() -> {
            Bitmap logo = CheckoutInitializer.getHeaderLogo();
            if (logo != null) {
                merchantHeader.setImageBitmap(logo);
            } else {
                merchantHeader.setImageResource(R.drawable.com_pelvinex_checkout_vxo_header);
            }
        });
    }

    public final void showAlertDialog(Context context, int dialogId, DialogInterface.OnClickListener positive,
                                      DialogInterface.OnClickListener negative) {
        showAlertDialog(context, dialogId, positive, negative, null);
    }

    /**
     * Shows DialogFactory's dialog of that id; the message is used by the dialogs that take one.
     */
    public final void showAlertDialog(Context context, int dialogId, DialogInterface.OnClickListener positive,
                                      DialogInterface.OnClickListener negative, String message) {
        Activity owner = context instanceof Activity ? (Activity) context : this;
        if (owner.isFinishing()) {
            return;
        }
        AlertDialog dialog = DialogFactory.createDialog(owner, dialogId, positive, negative, message);
        if (dialog != null) {
            dialog.show();
        }
    }

    public final void showOrHideKeyboard(View view, boolean show) {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view == null || keyboard == null) {
            return;
        }
        if (show) {
            view.requestFocus();
            keyboard.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Exit with the result
    // ---------------------------------------------------------------------------------------------

    /**
     * Asks before leaving checkout; leaving closes the session and hands back RESULT_CANCELED. A
     * purchase already created is cancelled first: SessionCloseManager releases on its outcome.
     */
    public final void confirmExit(AnalyticsSubject flow) {
        AnalyticsTracker.sendSelectionEvent(flow);
        showAlertDialog(this, DialogFactory.DIALOG_EXIT, (dialog, which) -> {
            IntentData purchase = AuthenticatedUserFlowData.getInstance().getIntentData();
            if (purchase != null) {
                SessionCloseManager.getInstance(); // on the bus for the close and the cancel's outcome
                EventBus.getDefault().post(new SdkCloseEvent());
                IntentController.getInstance().cancelIntent(purchase.getIntentCreateResponse().getIntentId());
            } else {
                SessionCloseManager.getInstance().release();
            }
            exit(VisaLibrary.RESULT_CANCELED, null);
        }, null);
    }

    /**
     * The payment went through: the summary goes back to the merchant as JSON under
     * VisaLibrary.PAYMENT_SUMMARY, with RESULT_OK.
     */
    public final void purchaseCompleted(IntentUpdateResponse response) {
        Intent data = new Intent();
        data.putExtra(VisaLibrary.PAYMENT_SUMMARY, new Gson().toJson(response));
        exit(VisaLibrary.RESULT_OK, data);
    }

    /**
     * After an unrecoverable error: the SDK's state is released and RESULT_FAILED handed back.
     */
    public final void shutdownTheSdk() {
        SessionCloseManager.getInstance().release();
        exit(VisaLibrary.RESULT_FAILED, null);
    }

    private void exit(int resultCode, Intent data) {
        setProgressBarLoaderVisibility(false);
        setResult(resultCode, data);
        finish();
    }

    // ---------------------------------------------------------------------------------------------
    // Init and navigation events
    // ---------------------------------------------------------------------------------------------

    /**
     * Takes the init results, which SdkInitializer posts sticky on the default bus only, to the
     * activity; the flow's other events come on EventBusHolder. Public: EventBus calls it.
     */
    public final class InitListener {

        public void onEventMainThread(SdkInitCompleteEvent event) {
            initCompleted();
        }

        public void onEventMainThread(SdkInitFailedEvent event) {
            initFailed(event);
        }
    }

    private void initCompleted() {
        if (!launched) {
            launched = true;
            SdkInitializer.dispatchLaunchMode();
        }
    }

    private void initFailed(SdkInitFailedEvent event) {
        if (!event.shouldRetryInitAgain && !launched) {
            Intent data = new Intent();
            data.putExtra(VisaLibrary.VALIDATION_RESULTS, VisaLibrary.VISA_VIEW_INIT_FAILED);
            exit(VisaLibrary.RESULT_FAILED, data);
        }
    }

    public void onEventMainThread(LaunchSignInScreenEvent event) {
        clearBackStack();
        addFragmentToView(SignInFragment.newInstance(event.getMessage()), true);
    }

    public void onEventMainThread(SignInModalEvent event) {
        addFragmentToView(SignInFragment.newInstance(null), true);
    }

    public void onEventMainThread(LaunchSignUpScreenEvent event) {
        clearBackStack();
        addFragmentToView(new CreateAccountFragment(), true);
    }

    public void onEventMainThread(ForgotPasswordEvent event) {
        ForgotPasswordController.getInstance().showVerifyCodeScreen(event.getUsername(), false, false);
    }

    public void onEventMainThread(ForgotPasswordCodeSentSuccessEvent event) {
        ForgotPasswordController.getInstance().showOtpScreen(event.isReSend());
    }

    public void onEventMainThread(ForgotPasswordCodeExpiredEvent event) {
        ForgotPasswordController.getInstance().showOtpVerifyScreen();
    }

    public void onEventMainThread(CreatePasswordEvent event) {
        PasswordResetManager.showOtpScreen();
    }

    public void onEventMainThread(ChallengeEvent event) {
        ChallengeManager.getInstance().startChallenge(event);
    }

    public void onEventMainThread(DeviceLockedEvent event) {
        clearBackStack();
        addFragmentToView(new DeviceLockedFragment(), true);
    }

    public void onEventMainThread(AcceptTermsEvent event) {
        addFragmentToView(TermsUpdateFragment.newInstance(TermsUpdater.getInstance().createRequest(event.getTcEntries())), true);
    }

    /**
     * The new account is signed in: as after a sign-in, its session starts and the purchase is
     * created; IntentController goes on with the sign-up events.
     */
    public void onEventMainThread(SignUpSuccessEvent event) {
        AuthenticatedUserFlowData.getInstance().setSignUpFlow(true);
        AuthSessionManager.create().setToken(CheckoutInitializer.getToken());
        EventBus.getDefault().post(new SetIntentCallEvent());
    }

    public void onEventMainThread(AddPaymentInstrumentEvent event) {
        addFragmentToView(AddPaymentMethodFragment.newInstance(null), true);
    }

    public void onEventMainThread(EditPaymentInstrumentEvent event) {
        addFragmentToView(AddPaymentMethodFragment.newInstance(event.getPaymentInstrumentId()), true);
    }

    public void onEventMainThread(AddBillingAddressEvent event) {
        ShippingAddressManager.showAddressFragment(AddressType.NEW_BILLING, null);
    }

    public void onEventMainThread(UpdateBillingAddressEvent event) {
        ShippingAddressManager.showAddressFragment(AddressType.EDIT_BILLING, null);
    }

    public void onEventMainThread(LaunchShippingAddressForSignedInEvent event) {
        ShippingAddressManager.showAddressFragment(AddressType.NEW_SHIPPING, null);
    }

    public void onEventMainThread(EditShippingAddressEvent event) {
        ShippingAddressManager.showAddressFragment(AddressType.EDIT_SHIPPING, event.getAddress());
    }

    public void onEventMainThread(SetIntentSuccessSignInEvent event) {
        IntentController.showFragment(false);
    }

    // Sign-up, once its purchase exists (it brings the card brands the merchant accepts): the first
    // card, then the first shipping address where the merchant asks for one, then the review.

    public void onEventMainThread(SetIntentSuccessSignUpEvent event) {
        addFragmentToView(AddPaymentMethodFragment.newInstance(null), true);
    }

    public void onEventMainThread(SetIntentSuccessSignUpNoShippingEvent event) {
        addFragmentToView(AddPaymentMethodFragment.newInstance(null), true);
    }

    public void onEventMainThread(AddPIOnboardingSuccessEvent event) {
        if (VisaLibrary.getInstance().getPaymentInfo().isUsingShippingAddress()) {
            ShippingAddressManager.showAddressFragment(AddressType.NEW_SHIPPING, null);
        } else {
            IntentController.showFragment(true);
        }
    }

    public void onEventMainThread(AddShippingAddressOnboardingSuccessEvent event) {
        IntentController.showFragment(true);
    }

    /**
     * The 3-D Secure page closes once its flow is over.
     */
    public void onEventMainThread(ThreeDSFlowFinishedEvent event) {
        setProgressBarLoaderVisibility(false);
        if (getSupportFragmentManager().findFragmentById(R.id.com_pelvinex_checkout_fl_fragment_container) instanceof VisaWebViewFragment) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * The issuer's 3-D Secure page, posted with its payload, before the purchase goes on.
     */
    public void onEventMainThread(ThreeDSFlowStartEvent event) {
        CheckoutNavigator.showCheckoutFragment(event.acsUrl, event.payloadTo3ds, event.cardBrand);
    }

    // A card or address saved: the review screen shows it (for a shell account, for the first time).

    public void onEventMainThread(AddPISignInSuccessEvent event) {
        showReview();
    }

    public void onEventMainThread(AddPIShellAccountSuccessEvent event) {
        showReview();
    }

    public void onEventMainThread(UpdatePaymentInstrumentSuccessEvent event) {
        showReview();
    }

    public void onEventMainThread(AddShippingAddressSuccessSignInEvent event) {
        showReview();
    }

    public void onEventMainThread(EditShippingAddressSuccessEvent event) {
        showReview();
    }

    private void showReview() {
        setProgressBarLoaderVisibility(false);
        if (getSupportFragmentManager().findFragmentByTag(ReviewAndContinueFragment.CANONICAL_NAME) != null) {
            popTillThisFragment(ReviewAndContinueFragment.CANONICAL_NAME);
        } else {
            IntentController.showFragment(false);
        }
    }

    /**
     * Keeps a reference to its activity; a click performs no action.
     */
    static final class ProgressLoaderClickListener implements View.OnClickListener {
        private VisaActivity activity;

        ProgressLoaderClickListener(VisaActivity visaactivity) {
            activity = visaactivity;
        }

        @Override
        public final void onClick(View v) {
        }
    }
}
