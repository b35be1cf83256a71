/*
 * Runs the checkout review screen: a merchant header, a card carousel, either an address carousel
 * or the chosen card's billing address, an optional formatted total, and a pay or continue button.
 * onCreate reads the sign-up flag and registers on the default EventBus. onCreateView inflates the
 * layout, builds the header and wires the button listeners. Each onResume then calls
 * setupCarousels, which sets cardCarouselFragment and intentId, the fields the click listeners
 * later read. The child carousels report readiness through setPrimaryReady and setSecondaryReady,
 * which enable the button, and the EventBus handlers react to address and card deletion results by
 * rebuilding the carousels or offering a retry.
 */
package com.pelvinex.checkout.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.VisaMerchantInfo;
import com.pelvinex.checkout.VisaPaymentInfo;
import com.pelvinex.checkout.appevents.FbEventName;
import com.pelvinex.checkout.bus.EventDispatcher;
import com.pelvinex.checkout.event.AddressDeleteFailureEvent;
import com.pelvinex.checkout.event.AddressDeleteSuccessEvent;
import com.pelvinex.checkout.event.address.AddressTrayDeleteEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPaymentInstrumentEvent;
import com.pelvinex.checkout.event.paymentinstrument.DeletePaymentInstrumentFailureEvent;
import com.pelvinex.checkout.event.paymentinstrument.DeletePaymentInstrumentSuccessEvent;
import com.pelvinex.checkout.event.paymentinstrument.EditPaymentInstrumentEvent;
import com.pelvinex.checkout.event.paymentinstrument.InitiateDeletePaymentInstrumentEvent;
import com.pelvinex.checkout.listener.ContinueButtonListener;
import com.pelvinex.checkout.places.LocaleHelper;
import com.pelvinex.checkout.metrics.ActionEvents.PayButtonEvent;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.IntentData;
import com.pelvinex.checkout.model.RememberedData;
import com.pelvinex.checkout.model.walletservices.external.common.Address;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;
import com.pelvinex.checkout.session.ActionTracker;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.services.AppEventsTracker;
import com.pelvinex.checkout.session.FingerprintAuthManager;
import com.pelvinex.checkout.session.IntentController;
import com.pelvinex.checkout.session.LogReporter;
import com.pelvinex.checkout.session.PaymentInstrumentManager;
import com.pelvinex.checkout.view.TextViewHelper;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.tracking.EventTracker;
import com.pelvinex.checkout.utils.AnalyticsBuilder;
import com.pelvinex.checkout.utils.Country;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.DialogFactory;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Implements ContinueButtonListener so the carousel fragments, which receive this fragment in
 * their newInstance calls, can report whether their selections are ready for the pay button.
 */
public class ReviewAndContinueFragment extends BaseCheckoutFragment implements ContinueButtonListener {

    /**
     * Byte steps read by decodeString, starting five entries past the phrase index it is given;
     * single entries are also read directly to serve as that method's length and offset arguments.
     */
    private static final byte[] DECODE_TABLE = { 41, -52, 104, 115, -54, -4, 23, -24, -19, -7, 3,
            3, -35, 5, -10, 2, 15, -26, -6, -12, -5, 2, -10, 2, 33, -40, -5, -19, 8, -19, -5, 52, 21,
            -5, -5, -38, -2, -1, 0, -10, 2, 66, -78, -9, -5, 3, -18, -6, 5, -18, 12, 64, -82, -7, 6,
            -6, 64, -82, -7, 6, -6, 64, -84, -4, 59, -68, -47, 78, -49, -26, -23, -6, 79, -53, -22,
            -11, -3, 64, -84, 4, 65, 17, -60, -40, -5, -19, 8, -19, -5, 78, -40, -35, -22, -2, -11,
            -3, 9, -12, 45, 21, -41, -5, 3, -18, -6, 5, -18, 12, 64, -82, -7, 6, -6, 64, -70, -16,
            -11, 8, -1, -8, -26, 84, -74, -14, 8, -6, -15, 2, -4, -54, -4, 38, -52, 8, -1, -24, 10,
            10, -24, -1, -23, -16, -7, 6, -12, -13, 31, -27, -3, -12, 20, -32, 40, -49, -4, 3, -8,
            -14, 0, 7, -24, 6, -11, -4, -62, -35, -22, 9, 63, -40, -35, -22, -2, -11, -3, 9, -12,
            45, 21, -16, -7, -5 };

    // Table for the string built when the pay button is clicked
    private static final byte[] PAY_CLICK_TABLE = { 96, 34, -37, -61, 32, -7, 2, 24, -10, -64, 46,
            42, 11, -10, 14, 11, -79, 40, 35, 16, 5, -71, 84, 4, -73, 53, 39, -8, 19, 5, -78, 84, -4,
            -65, 53, 22, 29, -84, 39, 56, 4, 5, 0, 4 };

    /**
     * Masked with 0x3be to give the phrase index for one of the decimal patterns used in
     * setupCarousels.
     */
    private static int decodeSeed = 200;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so arguments
     * are passed through the Bundle built in newInstance rather than through constructor
     * parameters.
     */
    public ReviewAndContinueFragment()
    {
    }

    /**
     * Builds a string of keyIndex + 1 bytes. The first byte is 115 - keyOffset, and each later
     * byte is the previous one minus the next DECODE_TABLE entry minus 5, read from phraseIndex +
     * 5 onward. For example, with keyIndex 1 the result has two bytes: 115 - keyOffset, then that
     * value minus DECODE_TABLE[phraseIndex + 5] minus 5. A negative keyIndex throws
     * NegativeArraySizeException, and a range running past the table's end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String decodeString(
            int phraseIndex, int keyIndex, int keyOffset) {
        byte[] buf = new byte[keyIndex + 1];
        int dStart = phraseIndex + 4;
        int value = 115 - keyOffset;
        int i = 0;
        while (true) {
            // The cast to byte keeps only the low eight bits, so a running value outside -128..127
            // wraps.
            buf[i++] = (byte) value;
            dStart++;
            if (i == buf.length) {
                // The String(byte[], int) constructor with a high byte of 0 maps each byte to the
                // char with the same low eight bits. intern returns the pooled instance, so equal
                // results are the same object.
                return new String(buf, 0).intern();
            }
            // Only reached while more bytes remain, so the table is read keyIndex times in all,
            // not keyIndex + 1.
            value = value - DECODE_TABLE[dStart] - 5;
        }
    }

    /**
     * Returned by getScreenName as this screen's identifier.
     */
    public static final String CANONICAL_NAME = ReviewAndContinueFragment.class.getCanonicalName();
    /**
     * Copied into a local in the pay click listener.
     */
    static final String SIMPLE_NAME = ReviewAndContinueFragment.class.getSimpleName();

    /**
     * Taken from the VisaActivity singleton in onCreate and passed as the context to toasts,
     * dialogs, locale changes and the intent and instrument managers.
     */
    VisaActivity activity;

    // General use

    private TextView merchantNameText;

    private ImageView merchantLogo;

    private ViewGroup rootView;

    // Review and Continue Fragment specifics

    String intentId;

    /**
     * Null until setupCarousels finds intent data, and replaced by a new instance on every call of
     * that method. The pay click, the billing panel click and bindBillingAddress all read it
     * without a null check.
     */
    PaymentCardCarouselFragment cardCarouselFragment;

    private AddressCarouselFragment addressCarouselFragment;

    Button payContinueButton;

    /**
     * Assigned from paymentInfo in onCreateView. It chooses between the address carousel and the
     * billing panel, the header and title wording, and whether secondary readiness affects the pay
     * button.
     */
    private boolean usingShippingAddress = false;

    private VisaPaymentInfo paymentInfo;

    /**
     * Read from the arguments in onCreate and cleared once a slide-in message is shown, so a
     * recreated view does not show the sign-up message again.
     */
    private boolean showSignUpConfirmation;

    private RelativeLayout confirmNotificationLayout;

    private TextView confirmationText;

    /**
     * Set when the sign-up message is shown, and cleared by the next onResume after it logs its
     * events, so those events are logged once.
     */
    private boolean pendingSignUpConfirmation;

    private View amountContainer;

    // these track the ready state of the selections that the pay button depends on
    private boolean secondaryReady = true;

    /**
     * Both flags start true, so the pay button counts as ready until a carousel reports otherwise.
     */
    private boolean primaryReady = true;

    private TextView payWithText;

    private TextView shipToText;

    private View billingAddressLayout;

    /**
     * Held so onStop can dismiss it; it is null whenever no fingerprint prompt is open.
     */
    private AlertDialog fingerprintDialog = null;

    /**
     * Set in onCreateView and refreshed in setupCarousels from the AuthenticatedUserFlowData
     * singleton.
     */
    private AuthenticatedUserFlowData userFlowData;

    /**
     * Stores showSignUp in the argument Bundle under the same key that onCreate reads, so the flag
     * survives the fragment being recreated.
     */
    public static ReviewAndContinueFragment newInstance(final boolean showSignUp)
    {
        ReviewAndContinueFragment fragment = new ReviewAndContinueFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(decodeString(138,
                DECODE_TABLE[32], DECODE_TABLE[38]), showSignUp);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = VisaActivity.getInstance();
        paymentInfo = VisaLibrary.getInstance().getPaymentInfo();
        // Registration makes the onEventMainThread methods receive their events on the main
        // thread, and the guard keeps a repeated onCreate from registering the same object twice.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        setHasOptionsMenu(true);
        // Requires arguments set by newInstance; a fragment built with the bare constructor has
        // null arguments, and this call would throw NullPointerException.
        showSignUpConfirmation = getArguments().getBoolean(
                decodeString(138,
                        DECODE_TABLE[32], DECODE_TABLE[38]));
        // visaFlow is inherited and is passed to every analytics log and to confirmExit from this
        // screen.
        visaFlow = VisaFlowType.DEFAULT;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        decodeString(124,
                DECODE_TABLE[50], -DECODE_TABLE[73]);
        EventTracker.getInstance();
        AnalyticsEvent viewCreated = AnalyticsEvent.REVIEW_VIEW_CREATED;
        EventTracker.getInstance();
        AnalyticsEvent viewLoaded = AnalyticsEvent.REVIEW_VIEW_LOADED;

        // Inflated without a parent, so the framework attaches the returned view itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.com_pelvinex_checkout_fragment_review_and_continue, null);

        confirmNotificationLayout = (RelativeLayout) rootView
                .findViewById(R.id.com_pelvinex_checkout_rl_confirm_notification);
        confirmationText = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_confirmation);
        payContinueButton = (Button) rootView.findViewById(R.id.com_pelvinex_checkout_bt_rc_pay_continue);
        merchantLogo = (ImageView) rootView.findViewById(R.id.com_pelvinex_checkout_iv_rc_merchantlogo);
        merchantNameText = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_merchant_name);

        payWithText = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_pay_with);
        shipToText = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_ship_to);
        amountContainer = rootView.findViewById(R.id.com_pelvinex_checkout_llAmountContainer);
        billingAddressLayout = rootView.findViewById(R.id.com_pelvinex_checkout_rl_billing_address);

        // Null when any link in the intent's merchant-config chain is missing.
        String intentMerchantName = getMerchantDisplayName();
        VisaMerchantInfo visaMerchantInfo = paymentInfo.getVisaMerchantInfo();
        // The display name is trimmed so a name made only of spaces counts as blank in the check
        // below.
        String merchantName = visaMerchantInfo.getDisplayName() != null ?
                visaMerchantInfo.getDisplayName().trim() : "";
        boolean merchantNameSpecified = !CheckoutTextUtils.isBlank(merchantName);
        boolean intentNameSpecified = !CheckoutTextUtils.isBlank(intentMerchantName);

        boolean showLogo = false,
                showTitle = false,
                hideMerchant = false;

        // A nonzero logo resource always shows the logo, and the title only when the merchant info
        // has a name; the intent's name is used only when there is no logo. For example, with logo
        // 0, display name "  " and intent name "Shop", the header shows "Shop" without a logo.
        if (visaMerchantInfo.getLogoResourceId() != 0) {
            merchantLogo.setImageResource(visaMerchantInfo.getLogoResourceId());
            showLogo = true;
            if (merchantNameSpecified) {
                merchantNameText.setText(highlightMerchantName(merchantName));
                TextViewHelper.fitTextToWidth(activity, merchantNameText);
                showTitle = true;
            }
        }
        else {
            if (merchantNameSpecified) {
                merchantNameText.setText(highlightMerchantName(merchantName));
                TextViewHelper.fitTextToWidth(activity, merchantNameText);
                showTitle = true;
            }
            else if (intentNameSpecified) {
                merchantNameText.setText(highlightMerchantName(intentMerchantName));
                TextViewHelper.fitTextToWidth(activity, merchantNameText);
                showTitle = true;
            }
            else {
                // With no logo and no name from either source, the whole merchant header is
                // hidden.
                hideMerchant = true;
            }
        }

        if (showLogo) {
            merchantLogo.setVisibility(View.VISIBLE);
        }
        else {
            merchantLogo.setVisibility(View.GONE);
        }
        if (showTitle) {
            merchantNameText.setVisibility(View.VISIBLE);
        }
        else {
            merchantNameText.setVisibility(View.GONE);
        }
        // Applied after the visibility choices above so the hidden case wins. The logo is set
        // INVISIBLE rather than GONE, so it still takes up layout space.
        if (hideMerchant) {
            merchantNameText.setVisibility(View.GONE);
            merchantLogo.setVisibility(View.INVISIBLE);
        }

        // Customized accordingly if a custom payment data header text is specified
        if (!TextUtils.isEmpty(paymentInfo.getReviewMessage())) {
            // The review message replaces the highlighted merchant text with plain text and shows
            // the name view even when the header would otherwise be hidden.
            merchantNameText.setText(paymentInfo.getReviewMessage().trim());
            merchantNameText.setVisibility(View.VISIBLE);
        }
        // Defined in the base fragment; it is given the inflated root so it can find the links
        // inside it.
        bindTermsAndPrivacyLinks(rootView);

        // We have a default setting to determine whether they are shipping or not.
        usingShippingAddress = paymentInfo.isUsingShippingAddress();

        decodeString(DECODE_TABLE[159], DECODE_TABLE[32], DECODE_TABLE[146] - 1);

        // Hide software keyboard.
        VisaActivity.getInstance().showOrHideKeyboard(rootView, false);
        // The nav icon is hidden here and shown again further down, once the listeners are wired
        // and before the nav listener is set.
        VisaActivity.getInstance().showNavLeftActionIcon(false);

        // Kept so the sign-up and password branches below and later onResume calls use the same
        // flow data.
        userFlowData = AuthenticatedUserFlowData.getInstance();

        // On tap the listener logs the tap, applies the locale, shows the progress loader, updates
        // the intent with the selected card, and reports PAY or CONTINUE; the loader is hidden
        // again by onResume.
        payContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance();
                AnalyticsEvent payClicked = AnalyticsEvent.PAY_CLICKED;
                EventTracker.getInstance();
                AnalyticsEvent payTapped = AnalyticsEvent.PAY_TAPPED;
                LogReporter.getInstance().sendLog(AnalyticsBuilder.build(new AnalyticsBuilder.AnalyticsBuilderStep()
                        .with(AnalyticsBuilder.AnalyticsContext.CARD)
                        .with(AnalyticsBuilder.AnalyticsScreen.REVIEW_PAY)
                        .with(AnalyticsBuilder.AnalyticsAction.TAP)
                        .with(visaFlow)
                ));

                // App events are logged and flushed straight away unless the payment info disables
                // them.
                if (!AuthenticatedUserFlowData.getInstance().getPaymentInfo().isDisableFBAppEvents()) {
                    AppEventsTracker.instance.logEvent(FbEventName.PAY_CLICK.getName());
                    AppEventsTracker.instance.flush();
                }

                // The locale lookup is evaluated twice, and the locale is only applied when a Visa
                // locale country is known.
                if (getLocaleCountryCode() != null) {
                    LocaleHelper.applyLocale(activity, getLocaleCountryCode(),
                            LocaleHelper.LocaleSource.CLICK.getValue());
                }

                // Builds a byte buffer whose length and start value come from PAY_CLICK_TABLE[42].
                // Each next byte adds the next table entry minus 5, starting at index seed * 4 +
                // 4, and the finished buffer is interned as a string.
                String tag = SIMPLE_NAME;
                byte seed = PAY_CLICK_TABLE[42];
                byte[] table = PAY_CLICK_TABLE;
                int length = seed * 2 + 41;
                byte[] message = new byte[length];
                int last = length - 1;
                int value = 85 - seed * 2;
                int index = seed * 4 + 4;
                int pos = 0;
                while (true) {
                    message[pos] = (byte) value;
                    if (pos == last) {
                        new String(message, 0).intern();
                        break;
                    }
                    pos++;
                    value = value + table[index] - 5;
                    index++;
                }
                VisaActivity.getInstance().setProgressBarLoaderVisibility(true);

                // May be null if the carousel has nothing selected; it is passed on to
                // updateIntent as it is.
                PaymentInstrument selectedPaymentInstrument = cardCarouselFragment.getSelectedInstrument();
                IntentController.getInstance().updateIntent(activity, intentId, selectedPaymentInstrument, null, null);
                // The action is picked by comparing the button label, ignoring case, with
                // PayButtonEvent.PAY's name. A label that does not match, including a translated one,
                // is reported as CONTINUE.
                AnalyticsTracker.sendActionEventForFragment(
                        payContinueButton.getText().toString().equalsIgnoreCase(
                                PayButtonEvent.PAY.getName()) ? PayButtonEvent.PAY : PayButtonEvent.CONTINUE, visaFlow);
            }
        });

        // A tap on the billing panel asks to edit the selected card, or to add a card when none is
        // selected; both requests go out on EventDispatcher rather than EventBus.
        billingAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaymentInstrument selectedPaymentInstrument = cardCarouselFragment.getSelectedInstrument();
                if (selectedPaymentInstrument != null) {
                    EventTracker.getInstance();
                    AnalyticsEvent editCardTapped = AnalyticsEvent.EDIT_CARD_TAPPED;
                    EventDispatcher.instance.post(new EditPaymentInstrumentEvent(selectedPaymentInstrument.getId()));
                }
                else {
                    EventTracker.getInstance();
                    AnalyticsEvent addCardTapped = AnalyticsEvent.ADD_CARD_TAPPED;
                    EventDispatcher.instance.post(new AddPaymentInstrumentEvent());
                }
            }
        });

        // Show the back button in the toolbar.
        VisaActivity.getInstance().showNavLeftActionIcon(true);
        // Set event for when nav left is clicked or not.
        VisaActivity.getInstance().setNavLeftListener(new BaseCheckoutFragment.NavLeftListener(this));

        // Show a prompt for completing Shell user registration in review screen
        if (showSignUpConfirmation && !userFlowData.isShellAccount()) {
            // The pending flag hands the sign-up state to onResume for logging, while clearing
            // showSignUpConfirmation keeps the message from showing again when the view is
            // recreated.
            pendingSignUpConfirmation = true;
            showSignUpConfirmation = false;
            CheckoutTextUtils.showSlideInMessage(getActivity(),
                    confirmNotificationLayout, confirmationText,
                    getActivity().getResources().getString(
                            R.string.com_pelvinex_checkout_tv_sign_up_confirmation));
        }
        else if (userFlowData.isPasswordChanged()) {
            // A password-change notice also consumes the sign-up flag, so at most one slide-in
            // message shows per view creation.
            showSignUpConfirmation = false;
            CheckoutTextUtils
                    .showSlideInMessage(
                            getActivity(),
                            confirmNotificationLayout,
                            confirmationText,
                            getActivity()
                                    .getResources()
                                    .getString(
                                            R.string.com_pelvinex_checkout_rc_password_change_success));
            // Reset in the shared flow data so the password-change message shows only once across
            // screens.
            userFlowData.setPasswordChanged(false);
        }
        // The shell-account error is cleared on every view creation.
        userFlowData.setShellAccountError("");
        // The base implementation runs after this view is fully built, and its return value is
        // ignored in favour of rootView.
        super.onCreateView(inflater, container, savedInstanceState);
        // Tracked once per view creation.
        ActionTracker.getInstance().track();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The fingerprint prompt is only considered for a password OAuth login with a remembered
        // username.
        if (AuthenticatedUserFlowData.getInstance().getAuthType() == AuthenticatedUserFlowData.AuthType.OAUTH_LOGIN_WITH_PASSWORD &&
                RememberedData.getInstance().hasRememberedUsername()) {
            FingerprintAuthManager.getInstance().checkAvailability();
            decodeString(28, DECODE_TABLE[15], DECODE_TABLE[15] | 0x51);
            RememberedData.getInstance().isFingerPrintEnabled();
            decodeString(28, DECODE_TABLE[15], DECODE_TABLE[15] | 0x51);
            RememberedData.getInstance().isUserDisabledFingerPrint();
            // The prompt appears only when fingerprint is available, not yet enabled, and not
            // turned down by the user before.
            if(RememberedData.getInstance().hasRememberedUsername() &&
                    FingerprintAuthManager.getInstance().checkAvailability() &&
                    !RememberedData.getInstance().isFingerPrintEnabled() &&
                    !RememberedData.getInstance().isUserDisabledFingerPrint()) {
                // Accepting clears the turned-down flag and turns fingerprint on, so this prompt
                // will not meet its conditions again.
                final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, int which) {
                        RememberedData.getInstance().storeUserDisabledFingerPrint(false);
                        RememberedData.getInstance().storeFingerPrintEnable(true);
                    }
                };
                // Declining records the refusal, removes the stored refresh token and releases the
                // fingerprint manager, so the prompt is not shown on later starts.
                final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, int which) {
                        RememberedData.getInstance().storeUserDisabledFingerPrint(true);
                        RememberedData.getInstance().removeRefereshToken();
                        FingerprintAuthManager.getInstance().release();
                    }
                };
                // The neutral listener is null, and the dialog reference is kept so onStop can
                // close it.
                fingerprintDialog = DialogFactory.createDialog(getActivity(),
                        DialogFactory.SOFT_SDK_FINGERPRINT_REGISTRATION, yesListener, noListener, null);
                fingerprintDialog.show();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from outliving the visible fragment; clearing the field
        // lets the next onStart decide afresh whether to show it.
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
            fingerprintDialog = null;
        }
    }

    /**
     * Called from onResume and after successful deletions, so it rebuilds the carousels each time
     * with new child fragments.
     */
    private void setupCarousels() {
        // add the card and address carousels
        userFlowData = AuthenticatedUserFlowData.getInstance();
        IntentData intentData = userFlowData.getIntentData();

        // With no intent data nothing is changed, and the fields and views keep whatever an
        // earlier call set.
        if (intentData != null) {
            // intentId is later passed to updateIntent when the pay button is tapped.
            intentId = intentData.getIntentCreateResponse().getIntentId();

            // The carousel receives this fragment as its ContinueButtonListener.
            cardCarouselFragment = PaymentCardCarouselFragment.newInstance(ReviewAndContinueFragment.this);

            VisaActivity.getInstance().addFragmentToView(getChildFragmentManager(),
                    R.id.com_pelvinex_checkout_vp_card_carousel_container, cardCarouselFragment, false);

            // Check if its applicable to show the payment amount
            if (paymentInfo != null) {
                VisaPaymentInfo.UserReviewAction userReviewAction = paymentInfo.getUserReviewAction();

                // If payment info does not have currency, total value and the user action is anything
                // other than PAY then don't show amount details.
                if (!VisaPaymentInfo.UserReviewAction.PAY.equals(userReviewAction) || CheckoutTextUtils.isBlank(paymentInfo.getCurrency())
                        || paymentInfo.getTotal() == null || paymentInfo.getTotal().compareTo(BigDecimal.ZERO) < 0) {
                    amountContainer.setVisibility(View.GONE);
                }
                else {
                    // Get total and formatted string
                    String formattedTotal;
                    BigDecimal total;
                    // Any exception from getTotal falls back to zero, though the check above has
                    // already called getTotal.
                    try {
                        total = paymentInfo.getTotal();
                    } catch (Exception ex) {
                        total = BigDecimal.ZERO;
                    }

                    // The view looked up by the tvAmountCurrency id gets the total label, and the
                    // one looked up by tvAmountValue gets the amount text further down.
                    TextView amountValue = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tvAmountCurrency);
                    amountValue.setText(getString(R.string.com_pelvinex_checkout_rc_tv_total));

                    // A zero total keeps its scale: 0.00 gives "0.00" and 0 gives "0".
                    if (total.compareTo(BigDecimal.ZERO) == 0) {
                        formattedTotal = new String(total.toPlainString());
                    } else if (total.scale() > 0) {
                        DecimalFormat decimalFormat;
                        if (total.scale() == 1) {
                            decimalFormat =
                                    (DecimalFormat) NumberFormat.getInstance(AuthenticatedUserFlowData.getInstance()
                                            .getVisaLocale().toLocale());
                            decimalFormat.applyPattern(decodeString(decodeSeed & 0x3be,
                                    DECODE_TABLE[15], DECODE_TABLE[72] + 1));
                        } else {
                            decimalFormat =
                                    (DecimalFormat) NumberFormat.getInstance(AuthenticatedUserFlowData.getInstance()
                                            .getVisaLocale().toLocale());
                            decimalFormat.applyPattern(decodeString(174,
                                    DECODE_TABLE[10], DECODE_TABLE[72] + 1));
                        }

                        formattedTotal = decimalFormat.format(total);
                    } else {
                        // Nonzero totals of scale 0 or less use the device's default locale. For
                        // example, 12 gives "12", and 1E+3 (scale -3) gives "1,000" in an English
                        // default locale.
                        formattedTotal = NumberFormat.getInstance().format(total);
                    }

                    // The readable amount is the formatted number, then a separator string, then
                    // the currency code.
                    String toBeRead = new StringBuilder().append(formattedTotal)
                            .append(decodeString(95,
                                    DECODE_TABLE[38], DECODE_TABLE[38] | 0x53))
                            .append(paymentInfo.getCurrency()).toString();

                    TextView amountCurrency = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tvAmountValue);
                    amountCurrency.setText(toBeRead);

                    amountContainer.setVisibility(View.VISIBLE);

                    // Set the pay button to 'Pay'
                    payContinueButton.setText(getString(R.string.com_pelvinex_checkout_bt_pay));
                }
            }

            // When shipping is used, a new address carousel is added, and it reports back to this
            // fragment as its listener.
            if (usingShippingAddress) {
                addressCarouselFragment = AddressCarouselFragment.newInstance(false, this);
                VisaActivity.getInstance().addFragmentToView(getChildFragmentManager(),
                        R.id.com_pelvinex_checkout_vp_address_carousel_container, addressCarouselFragment, false);
            }
            else {
                // Hide the address carousel and show the billing address
                rootView.findViewById(R.id.com_pelvinex_checkout_vp_address_carousel_container)
                        .setVisibility(View.GONE);
                // The billing panel appears in place of the address carousel, with the headings
                // switched to card details and billing address.
                billingAddressLayout.setVisibility(View.VISIBLE);
                payWithText.setText(R.string.com_pelvinex_checkout_rc_tv_card_details);
                shipToText.setText(R.string.com_pelvinex_checkout_rc_tv_billing_address);
                bindBillingAddress();
            }
        }
    }

    /**
     * Uses the selected card's billing address, or falls back to the account's default card; when
     * neither exists, null is passed and the address lines are hidden.
     */
    private void bindBillingAddress() {
        PaymentInstrument selectedPaymentInstrument = cardCarouselFragment.getSelectedInstrument();
        Address billingAddress = null;
        if (selectedPaymentInstrument != null) {
            billingAddress = selectedPaymentInstrument.getBillingAddress();
        }
        else {
            PaymentInstrument defaultPaymentInstrument =
                    AuthenticatedUserFlowData.getInstance().getDefaultPaymentInstrument();
            if (defaultPaymentInstrument != null) {
                billingAddress = defaultPaymentInstrument.getBillingAddress();
            }
        }
        showBillingAddress(billingAddress);
    }

    /**
     * Each line is shown only when its text is non-empty, so missing parts collapse instead of
     * leaving blank rows; a null address hides all six.
     */
    private void showBillingAddress(Address billingAddress) {
        TextView name = (TextView) billingAddressLayout.findViewById(
                R.id.com_pelvinex_checkout_tv_address_carousel_name);
        TextView line1 = (TextView) billingAddressLayout.findViewById(
                R.id.com_pelvinex_checkout_tv_address_carousel_line1);
        TextView line2 = (TextView) billingAddressLayout.findViewById(
                R.id.com_pelvinex_checkout_tv_address_carousel_line2);
        TextView line3 = (TextView) billingAddressLayout.findViewById(
                R.id.com_pelvinex_checkout_tv_address_carousel_line3);
        TextView cityStateZip = (TextView) billingAddressLayout.findViewById(
                R.id.com_pelvinex_checkout_tv_address_carousel_citystatezip);
        TextView country = (TextView) billingAddressLayout.findViewById(
                R.id.com_pelvinex_checkout_tv_address_carousel_country);
        if (billingAddress == null) {
            name.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
            cityStateZip.setVisibility(View.GONE);
            country.setVisibility(View.GONE);
        }
        else {
            String nameVal = billingAddress.getPersonName();
            if (!TextUtils.isEmpty(nameVal)) {
                name.setText(nameVal);
                name.setVisibility(View.VISIBLE);
            }
            else {
                name.setVisibility(View.GONE);
            }
            String line1val = billingAddress.getLine1();
            if (!TextUtils.isEmpty(line1val)) {
                line1.setText(line1val);
                line1.setVisibility(View.VISIBLE);
            }
            else {
                line1.setVisibility(View.GONE);
            }

            String line2val = billingAddress.getLine2();
            if (!TextUtils.isEmpty(line2val)) {
                line2.setText(line2val);
                line2.setVisibility(View.VISIBLE);
            }
            else {
                line2.setVisibility(View.GONE);
            }

            String line3val = billingAddress.getLine3();
            if (!TextUtils.isEmpty(line3val)) {
                line3.setText(line3val);
                line3.setVisibility(View.VISIBLE);
            }
            else {
                line3.setVisibility(View.GONE);
            }

            // City, state and postal code are combined into one line by CheckoutTextUtils.
            String cityStateZipVal = CheckoutTextUtils.formatAddress(billingAddress);
            if (!TextUtils.isEmpty(cityStateZipVal)) {
                cityStateZip.setText(cityStateZipVal);
                cityStateZip.setVisibility(View.VISIBLE);
            }
            else {
                cityStateZip.setVisibility(View.GONE);
            }

            // The raw country code is shown, not a country name.
            String countryVal = billingAddress.getCountryCode();
            if (!TextUtils.isEmpty(countryVal)) {
                country.setText(countryVal);
                country.setVisibility(View.VISIBLE);
            }
            else {
                country.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the base behaviour runs here.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Returns the canonical class name as the screen name.
     */
    @Override
    public final String getScreenName()
    {
        return CANONICAL_NAME;
    }

    /**
     * Back navigation asks the activity to confirm leaving the flow, passing the current flow
     * type.
     */
    @Override
    public final void navigateBack()
    {
        EventTracker.getInstance();
        AnalyticsEvent exitConfirmed = AnalyticsEvent.EXIT_CONFIRMED;
        VisaActivity.getInstance().confirmExit(visaFlow);
    }

    @Override
    public void onResume() {
        // Runs on every resume: it adjusts the system UI, logs resume events, rebuilds the
        // carousels, hides the loader, sets the title and moves focus to the pay button.
        super.onResume();
        decodeString(DECODE_TABLE[37],
                DECODE_TABLE[28], -DECODE_TABLE[73]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Toggle the navigation, fullscreen and sticky immersive flags when sticky immersive mode is off.
            int uiVis = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            // OR-ing the flag leaves uiVis unchanged only when the sticky immersive flag is
            // already set, and in that case the window flags are left alone.
            if ((uiVis | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiVis)
            {
                decodeString(95, 29, DECODE_TABLE[0] + 1);
            }
            else
            {
                int index = DECODE_TABLE[146] - 1;
                decodeString(index, index, DECODE_TABLE[146]);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    // Flags are flipped with XOR, so a flag that is already set is cleared. For
                    // example, a window with FULLSCREEN set but not IMMERSIVE_STICKY comes out
                    // with FULLSCREEN off.
                    uiVis ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                // Inside the KitKat branch this and the preceding version check always pass, so
                // all three flags are toggled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    uiVis ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                int newUiVis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? uiVis ^ View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : uiVis;

                // Update the actual decor view.
                getActivity().getWindow().getDecorView().setSystemUiVisibility(newUiVis);
            }
        }

        // Log the pending sign-up confirmation events.
        if (pendingSignUpConfirmation && !userFlowData.isShellAccount()) {
            // Logged only on the first resume after the sign-up message, as long as app events are
            // enabled.
            if (!AuthenticatedUserFlowData.getInstance().getPaymentInfo().isDisableFBAppEvents()) {
                AppEventsTracker.instance.logEvent(FbEventName.REVIEW_VIEW.getName());
                AppEventsTracker.instance.flush();
            }

            // The country is read separately here, and the same null-guarded lookup is repeated
            // when the locale is applied.
            Country localeCountryCode = null;
            if (AuthenticatedUserFlowData.getInstance() != null &&
                    AuthenticatedUserFlowData.getInstance().getVisaLocale() != null) {
                localeCountryCode = AuthenticatedUserFlowData.getInstance().getVisaLocale().getCountry();
            }

            if (localeCountryCode != null) {
                LocaleHelper.applyLocale(activity, (
                        AuthenticatedUserFlowData.getInstance() != null &&
                                AuthenticatedUserFlowData.getInstance().getVisaLocale() != null ?
                                AuthenticatedUserFlowData.getInstance().getVisaLocale().getCountry() : null),
                        LocaleHelper.LocaleSource.RESUME.getValue());
            }

            // Cleared so the sign-up events are logged once per message.
            pendingSignUpConfirmation = false;
        }

        // Unlike the sign-up event, this one is logged on every resume unless app events are
        // disabled.
        if (!AuthenticatedUserFlowData.getInstance().getPaymentInfo().isDisableFBAppEvents()) {
            AppEventsTracker.instance.logEvent(FbEventName.REVIEW_RESUME.getName());
            AppEventsTracker.instance.flush();
        }

        // Set up the carousels
        setupCarousels();

        // Hides the loader the pay tap showed, once the screen comes back.
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        // The window title is what accessibility services announce, and it differs for shipping
        // and digital flows.
        getActivity().setTitle(usingShippingAddress ?
                getString(R.string.com_pelvinex_checkout_rc_accessibility_title) :
                getString(R.string.com_pelvinex_checkout_rc_accessibility_title_digital_flow));

        // The event makes accessibility services read the new window state, including the title
        // set just above.
        getActivity().getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);

        // Focus starts on the pay button after each resume.
        payContinueButton.requestFocus();

    }

    /**
     * Processes a successful address deletion event.
     */

    public void onEventMainThread(AddressDeleteSuccessEvent event)
    {
        // Only a visible review screen reacts: it hides the loader, confirms the deletion and
        // rebuilds the carousels to drop the deleted address.
        if (isVisible())
        {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
            Toast.makeText(activity, getString(R.string.com_pelvinex_checkout_address_delete_success), Toast.LENGTH_SHORT).show();
            setupCarousels();
            LogReporter.getInstance().sendLog(
                    AnalyticsBuilder.build(new AnalyticsBuilder.AnalyticsBuilderStep()
                    .with(AnalyticsBuilder.AnalyticsContext.ADDRESS)
                    .with(AnalyticsBuilder.AnalyticsScreen.REVIEW)
                    .with(AnalyticsBuilder.AnalyticsAction.TAP)
                    .with(VisaFlowType.DIGITAL)
            ));
        }
    }
    /**
     * Processes an unsuccessful address deletion event, and
     * displays an alert dialog with a retry option.
     */
    public void onEventMainThread(final AddressDeleteFailureEvent event) {
        // Unlike the other handlers this one does not check isVisible, so the retry dialog is
        // offered even when the screen is not visible.
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);

        // Cancel listener
        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog, leaving the address in place.
            public final void onClick(DialogInterface dialog, int id) {

            }
        };
        // Retry listener
        final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
                // Retry shows the loader and posts a new delete request for the same address on
                // the default EventBus, which leads back to one of the two address handlers.
                EventBus.getDefault().post(new AddressTrayDeleteEvent(event.getAddress(), activity));
            }
        };

        VisaActivity.getInstance().showAlertDialog(activity, DialogFactory.DIALOG_RETRY_ADDRESS, retryListener, cancelListener);
    }

    /**
     * Starts deleting the payment instrument carried by the event.
     */
    public void onEventMainThread(InitiateDeletePaymentInstrumentEvent event)
    {
        // Deletion starts only while visible; its outcome arrives as one of the two
        // payment-instrument events handled below.
        if (isVisible())
        {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
            PaymentInstrumentManager.getInstance().deletePaymentInstrument(activity, event.getPaymentInstrumentToDelete());
        }
    }
    /**
     * Processes a successful payment instrument deletion event.
     */

    public void onEventMainThread(DeletePaymentInstrumentSuccessEvent event)
    {
        if (isVisible())
        {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
            // The toast names the card by its last four digits, taken from the deleted instrument
            // carried by the event.
            String visibleLastFourDigits = event.getPaymentInstrumentToDelete().getLastFourDigits();
            Toast.makeText(activity,
                    getString(R.string.com_pelvinex_checkout_pi_delete_success, visibleLastFourDigits),
                    Toast.LENGTH_SHORT).show();
            // The carousels are rebuilt so the deleted card disappears from the list.
            setupCarousels();
            LogReporter.getInstance().sendLog(
                    AnalyticsBuilder.build(new AnalyticsBuilder.AnalyticsBuilderStep()
                            .with(AnalyticsBuilder.AnalyticsContext.ADDRESS)
                            .with(AnalyticsBuilder.AnalyticsScreen.REVIEW)
                            .with(AnalyticsBuilder.AnalyticsAction.TAP)
                            .with(VisaFlowType.WALLET)
                    ));
        }
    }

    /**
     * Processes an unsuccessful payment instrument deletion event,
     * and displays an alert dialog with a retry option.
     */
    public void onEventMainThread(final DeletePaymentInstrumentFailureEvent event) {
        // A failure while the screen is not visible is dropped without a dialog.
        if (isVisible())
        {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);

            // Retry listener
            final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int id) {
                    VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
                    // Retry repeats the same deletion, which again ends in a success or failure
                    // event.
                    PaymentInstrumentManager.getInstance().deletePaymentInstrument(
                            activity, event.getPaymentInstrumentToDelete());
                }
            };
            // No cancel listener is passed, so cancelling leaves the card as it was.
            VisaActivity.getInstance().showAlertDialog(activity,
                    DialogFactory.DIALOG_RETRY_DELETE_CARD, retryListener, null);
        }
    }

    // From: ContinueButtonListener

    @Override
    public final void setPrimaryReady(boolean isReady)
    {
        // Besides setting the button state, a change in card readiness refreshes the billing panel
        // in the digital flow, since the selected card may have changed.
        primaryReady = isReady;
        updatePayButtonState();
        // If using the billing address in the payment instrument, then show it.
        if (!usingShippingAddress) {
            bindBillingAddress();
        }
    }

    // From: ContinueButtonListener

    @Override
    public final void setSecondaryReady(boolean isReady)
    {
        // Only changes the button state; updatePayButtonState overrides it in the digital flow.
        secondaryReady = isReady;
        updatePayButtonState();
    }

    // Enables or disables the pay button based on the readiness of the components.

    private void updatePayButtonState()
    {
        decodeString(-DECODE_TABLE[82], -DECODE_TABLE[12], DECODE_TABLE[2] + 1);
        decodeString(159, DECODE_TABLE[16], DECODE_TABLE[2] + 1);
        // If it's not using shipping addresses, then ignore the secondary setting, and use in the button state calc just the primary setting (card readiness).
        boolean enablePayButton = false;
        // For example, with primaryReady true and secondaryReady false, a digital flow forces
        // secondary to true and enables the button, while a shipping flow leaves it disabled.
        if (!usingShippingAddress)
        {
            // The field itself is overwritten, so the secondary value reported earlier is lost
            // while shipping is off.
            secondaryReady = true;
        }
        if (primaryReady && secondaryReady)
        {
            enablePayButton = true;
        }
        payContinueButton.setEnabled(enablePayButton);
    }

    /**
     * Any exception from the chain, such as a missing intent, response, merchant config or logo,
     * is swallowed and null is returned.
     */
    private static String getMerchantDisplayName() {
        String intentMerchantName = null;
        try {
            intentMerchantName = AuthenticatedUserFlowData.getInstance().getIntentData()
                    .getIntentCreateResponse().getMerchantConfig().getLogo().getDisplayName();
        } catch (Exception ex) {
        }

        return intentMerchantName;
    }

    // Country of the user's Visa locale, or null when no locale is known.
    private static Country getLocaleCountryCode() {
        // Each step of the chain is checked for null so that a missing flow-data instance or
        // locale gives null instead of throwing.
        return AuthenticatedUserFlowData.getInstance() != null
                && AuthenticatedUserFlowData.getInstance().getVisaLocale() != null
                ? AuthenticatedUserFlowData.getInstance().getVisaLocale().getCountry() : null;
    }

    /**
     * Formats the header with the shipping or digital template, then bolds the merchant name
     * inside it. usingShippingAddress is read as it stands when this is called; onCreateView
     * builds the header before assigning that field, so a first view sees its default false.
     */
    private SpannableString highlightMerchantName(String merchantName) {
        String text;

        if (usingShippingAddress) {
            text = getString(R.string.com_pelvinex_checkout_rc_tv_hint_merchant_name, merchantName);
        }
        else {
            text = getString(R.string.com_pelvinex_checkout_rc_tv_hint_merchant_name_digital_checkout, merchantName);
        }

        SpannableString spannableString = new SpannableString(text);

        // The bold span covers the first occurrence of the name in the formatted text; if the
        // template repeats the name, only that first copy is bold.
        int start = text.indexOf(merchantName);
        int end = start + merchantName.length();
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of the name from being
        // bolded.
        spannableString.setSpan(boldSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
