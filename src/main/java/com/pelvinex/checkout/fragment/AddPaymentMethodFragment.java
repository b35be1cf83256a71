/*
 * Runs the form that adds a new card or edits a stored one. onCreate takes the mode and instrument
 * id from the arguments, onCreateView wires one listener object per field, and onResume fills the
 * fields from the edited instrument or from the saved new-card draft. The listeners copy field
 * text into package-private fields such as cardNumber and cvv and call the validateX methods,
 * which set one error string per field. submitPaymentInstrument then either hands a built
 * instrument to PaymentInstrumentManager or posts a billing-address event. Results come back as
 * EventBus events while the fragment is registered between onResume and onPause, and shared flow
 * state lives in the AuthenticatedUserFlowData and VisaActivity singletons.
 */
package com.pelvinex.checkout.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.bus.EventBusHolder;
import com.pelvinex.checkout.event.address.AddBillingAddressEvent;
import com.pelvinex.checkout.event.address.UpdateBillingAddressEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddBAFromPICarouselEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPIShellAccountSuccessEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPISignInSuccessEvent;
import com.pelvinex.checkout.event.paymentinstrument.AddPaymentInstrumentFailureEvent;
import com.pelvinex.checkout.event.paymentinstrument.UpdatePaymentInstrumentFailureEvent;
import com.pelvinex.checkout.event.paymentinstrument.UpdatePaymentInstrumentSuccessEvent;
import com.pelvinex.checkout.listener.ContinueButtonListener;
import com.pelvinex.checkout.places.LocaleHelper;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.CardBrand;
import com.pelvinex.checkout.model.walletservices.external.common.Address;
import com.pelvinex.checkout.model.walletservices.external.common.CardType;
import com.pelvinex.checkout.model.walletservices.external.common.ExpirationDate;
import com.pelvinex.checkout.model.walletservices.external.common.NewPaymentInstrument;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentType;
import com.pelvinex.checkout.session.PaymentInstrumentManager;
import com.pelvinex.checkout.view.TextViewHelper;
import com.pelvinex.checkout.tracking.EventTracker;
import com.pelvinex.checkout.tracking.TrackingEvent;
import com.pelvinex.checkout.utils.AnswerFormatter;
import com.pelvinex.checkout.utils.CardNumberMasker;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.DialogFactory;
import com.pelvinex.checkout.utils.FormattingTextWatcher;
import com.pelvinex.checkout.utils.PermissionChecker;
import com.pelvinex.checkout.widget.ClearableEditText;

import de.greenrobot.event.EventBus;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment to add or edit a payment instrument
 */
public class AddPaymentMethodFragment extends BaseCheckoutFragment implements ContinueButtonListener {

    /**
     * Byte table from which decode rebuilds every argument key, mode string, intent extra key and
     * label marker in this class as a run of differences. decode reads consecutive entries
     * starting at an offset, so editing one entry or shifting the array changes every string whose
     * window covers it.
     */
    static final byte[] ENCODED = {80, -66, 49, -104, -19, 0, 54, -72, 7, -18, 83, -19, -14, -1, 5, -3, 9, -5, 7, 71, -70,
            -9, -3, 5, 77, -68, -5, -9, -2, 11, -5, 9, -14, 0, 83, -70, -6, 11, -6, 45, 26, -50, 3, 0, 13, -9, -6, 46,
            -38, -3, -8, -68, -5, 2, -2, -11, 1, 69, 36, -6, 65, -53, 2, -17, 14, 54, -66, 15, -24, 12, 8, -9, -6, 70,
            -69, -2, 5, 0, -2, 13, -14, 0, 48, -44, 1, 8, -3, -9, 5, 12, -19, 11, -6, 1, -51, 21, -2, -11, -4, 11, -6,
            1, 78, -87, 15, -1, -3, 7, 69, -85, 7, -4, 13, -2, -2, -10, -1, 15, -13, 9, -5, 7, 71, -83, -2, 19, -17, 16,
            -15, 9, 7, -3, -13, -6, 65, -53, 2, -17, 14, 54, -66, 15, -24, 12, 8, -9, -6, 70, -68, 13, -12, -4, 12, -9,
            13, 32, -51, 8, 7, -9, -7, -6, 65, -53, 2, -17, 14, 54, -66, 15, -24, 12, 8, -9, -6, 70, -61, 6, 0, -11, 47,
            -47, 0, 4, 3, 6, 2, -19, 11, -6, 1, 26, -20, 3, -8, 8, -49, 1, 43, -47, 13, 4, -19, 15, 69, -65, -13, 10,
            68, -83, 18, -21, 17, 1, 27, -37, -5, -1, 19, -13, 11, -2, 18, -33, 19, -19, 15, 69, -19, 1, 3, -2, -17, 15,
            1, 68, -35, -30, -17, 14, 68, -46, -39, 8, 11, -3, -13, 56, 26, -6, 65, -53, 2, -17, 14, 54, -66, 15, -24,
            12, 8, -9, -6, 70, -68, 13, -12, -4, 12, -9, 13, 34, -19, 0, -4, -51, 8, 7, -9, 17, -19, 11, -6, 1, 78, -36,
            -29, -19, 15, 43, 26, -35, 0, 20, -17, -24, 12, 8, -9, -6, 43, -37, -5, -1, 2, -3, 8, 8, -9, -6, -16, 2,
            -13, 78, -87, 22, -18, 83, -67, 2, -13, 11, -2, -7, 7, 1, 54, -31, -5, -11, 36, -17, -24, 12, 8, -9, -6, 43,
            -37, -5, -1, 2, -3, 8, 8, -9, -6, -23, -19, 4, 58, -49, 1, 27, -33, 5, -1, -56, 21, -11, 3, 5, 3, -19, 15,
            34, -30, -17, 14, 22, -39, 8, 11, -3, -13, 0, 0, 0, 0, 0, 0, 0, 0, -49, 1, 43, -47, 13, 4, -19, 15, 15, -19,
            4, -18, 87, -65, -13, 10, 68, -83, 18, -21, 17, 1, 27, -37, -5, -1, 19, -13, 11, -2, 18, -33, 19, -19, 15,
            69, -49, 1, 30, -17, -20, 2, 14, -6, 65, -53, 2, -17, 14, 54, -66, 15, -24, 12, 8, -9, -6, 70, -69, -2, 5,
            0, -2, 13, -14, 0, 38, -20, -13, -7, 20, -11, -49, 1, 28, -19, -14, -2, 8, 8, 57, 12, -67, -18, 3, 0, 13,
            -9, -6, 84, -70, -6, -3, -8, 87, -26, 26, -6, 65, -53, 2, -17, 14, 54, -66, 15, -24, 12, 8, -9, -6, 70, -69,
            16, 2, -13, 28, -19, -14, -2, 9, -8, -6, 65, -53, 2, -17, 14, 54, -66, 15, -24, 12, 8, -9, -6, 70, -58, -1,
            5, -1, 25, -35, 8, -8, -6, 65, -53, 2, -17, 14, 54, -66, 15, -24, 12, 8, -9, -6, 70, -62, 11, -13, 7, -14,
            20, -6, 2, 22, -35, 38, -35, 12, 2, -11, 7, 4, 0, -18, -7, 7, 2, -17, 36, -17, -24, 12, 8, -9, -6, 43, -37,
            -5, -1, 2, -3, 8, 8, -9, -6, 43, -27, -6, 65, -53, 2, -17, 14, 54, -66, 15, -24, 12, 8, -9, -6, 70, -68, 13,
            -12, -4, 12, -9, 13, 21, -31, -4, -1, 19, -11, 41, -44, 11, -1};

    /**
     * Static, non-final base that startCardScan adds 5 to when it builds the start value of three
     * intent extra keys, so changing it changes those keys.
     */
    private static int decodeOffset = 90;
    /**
     * Canonical class name, returned by getScreenName as this screen's identifier.
     */
    public static final String FRAGMENT_NAME = AddPaymentMethodFragment.class.getCanonicalName();

    private View rootView;
    /**
     * Flow state singleton captured in onCreate; it supplies the intent data, the default
     * instrument, the new-card draft and the scroll requests for the carousels.
     */
    AuthenticatedUserFlowData userFlowData;
    ScrollView scrollView;
    ClearableEditText cardNumberField;
    ClearableEditText expirationField;
    EditText cvvField;
    ClearableEditText nicknameField;
    TextView cardNumberHint;
    TextView cvvHint;
    TextView expirationHint;
    TextView nicknameHint;
    ImageView visaLogo;
    ImageView mastercardLogo;
    ImageView discoverLogo;
    ImageView amexLogo;
    private ImageView editCardTypeIcon;
    private ImageView cardScanButton;
    private TextView titleView;
    private Button doneButton;
    private TextView billingAddressLabel;
    private TextView nextButtonLabel;
    private RelativeLayout cardIconContainer;
    private RelativeLayout billingCarouselLayout;
    CheckBox preferredCheckBox;
    private TextView preferredLabel;
    private TextView defaultLabel;
    private View cardNumberDivider;
    private RelativeLayout passwordNotificationLayout;
    private TextView passwordConfirmationText;
    private CardNumberCompleteListener cardNumberWatcher;
    private ExpirationTextWatcher expirationWatcher;
    private CvvTextWatcher cvvWatcher;
    private NicknameTextWatcher nicknameWatcher;
    private FormattingTextWatcher cardNumberFormatter;
    /**
     * Stored instrument under edit, looked up by id in onCreateView only in edit mode. onResume,
     * refreshCardBrand and buildEditPaymentInstrument read it in edit mode, so that mode needs the
     * id to resolve.
     */
    private PaymentInstrument paymentInstrument = null;
    private String nameOnCard;
    private VisaActivity activity;
    /**
     * Mode string read in onCreate and possibly replaced in onCreateView. Every add/edit branch
     * compares it with a decode result: the one from decode(ENCODED[293], ENCODED[350] + 1, 258)
     * selects VisaFlow.EDIT_PAYMENT_METHOD, and the one from decode(ENCODED[125], ENCODED[125] |
     * 0x24, 294) is what newInstance uses for a null id.
     */
    String flowMode;
    /**
     * Validity of each field, keyed by its view id and seeded true for all four fields in
     * onCreateView. Focus listeners and onActivityResult store validation results here, and a
     * false entry makes the text watchers revalidate on every keystroke instead of only at full
     * length.
     */
    SparseBooleanArray fieldValidity;
    private List<CardBrand> acceptedBrands;
    /**
     * Message from the last card number validation, empty when it passed; the other three error
     * fields follow the same rule, and showFieldErrors applies only the non-empty ones.
     */
    String cardNumberError;
    String expirationError;
    String cvvError;
    String nicknameError;
    /**
     * Copied from the flow data in onCreate. Sign-up and shell-account flows show the next-step
     * label, hide the preferred checkbox and make the new card the default.
     */
    boolean isSignUpFlow;
    private boolean isShellAccount;
    private String paymentInstrumentId;
    /**
     * Preferred checkbox state captured by readFieldValues; when true, the built new or edited
     * instrument is marked default.
     */
    boolean makeDefault;

    /**
     * Billing address chosen in the carousel, refreshed by readFieldValues. It stays null when no
     * carousel is created, and the add path then asks for an address through
     * AddBillingAddressEvent.
     */
    Address billingAddress;
    /**
     * Brand of the complete number: from detectCardBrand in add mode, or the stored brand in edit
     * mode. It drives validation, the accepted-brand check and the brand of the built instrument.
     */
    CardBrand cardBrand = CardBrand.INVALID;
    /**
     * Early brand guess from the first six digits via resolveCardBrand. It drives logo dimming,
     * the security-code icon and hints, and the security-code length check in CvvTextWatcher.
     */
    CardBrand detectedBrand = CardBrand.INVALID;
    /**
     * Raw digits from the card number formatter, starting as an empty string so length checks see
     * no null; refreshCardBrand and startCardScan update it.
     */
    String cardNumber = "";
    private final String emptyValue = "";
    String nickName;
    String cvv;
    /**
     * Billing address carousel child fragment; null when onCreateView hides the billing section,
     * which readFieldValues and submitPaymentInstrument check for.
     */
    AddressCarouselFragment addressCarousel;
    String expirationDate;
    /**
     * Billing address of the instrument under edit. When onCreateView had to append it to the
     * shipping addresses, onStop removes the same object again.
     */
    private Address newBillingAddress;
    /**
     * Default instrument, looked up in add mode only to request a scroll to its billing address.
     */
    private PaymentInstrument defaultPaymentInstrument = null;
    /**
     * True once highlightDetectedBrand has dimmed the other logos. It blocks repeat highlighting
     * and makes resolveCardBrand keep its last guess until CardNumberCompleteListener or onResume
     * clears it.
     */
    boolean brandIconsDimmed = false;
    /**
     * Records that onCreateView appended newBillingAddress to the shipping addresses, so onStop
     * removes only an entry this fragment added.
     */
    private boolean addedShippingAddress = false;

    /**
     * Factory method for retrieving a new instance of this fragment.
     *
     * @return a new fragment.
     */
    public static AddPaymentMethodFragment newInstance(final String flowMode, final String paymentInstrumentId) {
        final AddPaymentMethodFragment fragment = new AddPaymentMethodFragment();
        final Bundle args = new Bundle();
        // The instrument id is stored only for the edit mode string, so an add-mode fragment
        // carries no id even when one is passed.
        if (decode(ENCODED[293], ENCODED[350] + 1, 258).equals(flowMode)) {
            args.putString(decode(-ENCODED[68], 73, -ENCODED[68]), paymentInstrumentId);
        }
        // The mode is stored in every case. onCreate reads both keys back, so the key expressions
        // here and there have to stay identical.
        args.putString(decode(ENCODED[207], ENCODED[463], 544), flowMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The add form, or with an instrument id the edit form for that instrument.
     */
    public static AddPaymentMethodFragment newInstance(final String paymentInstrumentId) {
        // A null id picks the add mode and any other id picks the edit mode. For example,
        // newInstance(null) opens an empty add form, while newInstance("7") opens the edit form
        // for instrument 7.
        return newInstance(paymentInstrumentId == null ? decode(ENCODED[125], ENCODED[125] | 0x24, 294)
                : decode(ENCODED[293], ENCODED[350] + 1, 258), paymentInstrumentId);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        decode(ENCODED[155], ENCODED[155] | 0x14, 389);
        // Fields are filled from the singletons and the arguments before super.onCreate is called.
        // getArguments must hold what newInstance stored; a fragment created any other way has no
        // arguments to read.
        this.activity = VisaActivity.getInstance();
        final Bundle args = getArguments();
        this.userFlowData = AuthenticatedUserFlowData.getInstance();
        this.isSignUpFlow = this.userFlowData.isSignUpFlow();
        this.isShellAccount = this.userFlowData.isShellAccount();
        this.flowMode = args.getString(decode(ENCODED[207], ENCODED[463], 544));
        this.paymentInstrumentId = args.getString(decode(-ENCODED[68], 73, -ENCODED[68]));
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        decode(ENCODED[58], ENCODED[58] | 0x10, 202);
        boolean hasValidPaymentInstrument;
        // Sign-up and shell-account flows switch to editing the first instrument of the intent
        // data, unless that data reports an empty instrument list or every listed instrument
        // failed its 3DS check. For example, with two instruments where only the first failed, the
        // loop stops at the second and the form edits the first.
        if ((this.isSignUpFlow || this.isShellAccount) && !(this.userFlowData.getIntentData() != null
                && CheckoutTextUtils.isEmptyList(this.userFlowData.getIntentData().getPaymentInstruments()))) {
            boolean allThreeDSCheckFailed;
            if (!(this.userFlowData.getIntentData() != null
                    && CheckoutTextUtils.isEmptyList(this.userFlowData.getIntentData().getPaymentInstruments()))) {
                allThreeDSCheckFailed = true;
                for (PaymentInstrument p : this.userFlowData.getIntentData().getPaymentInstruments()) {
                    if (!p.isThreeDSCheckFailed()) {
                        allThreeDSCheckFailed = false;
                        break;
                    }
                }
            } else {
                allThreeDSCheckFailed = false;
            }
            hasValidPaymentInstrument = !allThreeDSCheckFailed;
        } else {
            hasValidPaymentInstrument = false;
        }

        if (hasValidPaymentInstrument) {
            // Replaces the mode and id taken from the arguments, so this override takes effect
            // each time the view is created.
            this.flowMode = decode(ENCODED[293], ENCODED[350] + 1, 258);
            this.paymentInstrumentId = this.userFlowData.getIntentData().getPaymentInstruments().get(0).getId();
        }

        // visaFlow is the flow tag passed to analytics calls and to confirmExit; it follows the
        // mode as it stands after the override above.
        visaFlow = this.flowMode.equals(decode(ENCODED[293], ENCODED[350] + 1, 258))
                ? VisaFlow.EDIT_PAYMENT_METHOD : VisaFlow.ADD_PAYMENT_METHOD;

        if (this.flowMode.equals(decode(ENCODED[293], ENCODED[350] + 1, 258))) {
            EventTracker.getInstance();
            TrackingEvent viewEvent = TrackingEvent.EDIT_PAYMENT_VIEW;
            EventTracker.getInstance();
            TrackingEvent loadEvent = TrackingEvent.EDIT_PAYMENT_LOAD;
        } else {
            EventTracker.getInstance();
            TrackingEvent viewEvent = TrackingEvent.ADD_PAYMENT_VIEW;
            EventTracker.getInstance();
            TrackingEvent loadEvent = TrackingEvent.ADD_PAYMENT_LOAD;
        }

        // Edit mode with an id: the instrument becomes the current selection, and its billing
        // address, with the id taken from the instrument, is put where the carousel can find it
        // and scroll to it.
        if (this.flowMode.equals(decode(ENCODED[293], ENCODED[350] + 1, 258))
                && this.paymentInstrumentId != null) {
            this.paymentInstrument = this.userFlowData.getPaymentInstrumentById(this.paymentInstrumentId);
            if (this.paymentInstrument != null && !TextUtils.isEmpty(this.paymentInstrument.getId())) {
                this.userFlowData.setCurrentlySelectedPi(this.paymentInstrument);
                this.newBillingAddress = this.paymentInstrument.getBillingAddress();
                this.newBillingAddress.setId(this.paymentInstrument.getBillingAddressId());
                if (null != this.newBillingAddress && !TextUtils.isEmpty(this.newBillingAddress.getId())) {
                    boolean newBillingAddressFound = false;
                    for (Address address : this.userFlowData.getIntentData().getShippingAddresses()) {
                        if (this.newBillingAddress.getId().equals(address.getId())) {
                            newBillingAddressFound = true;
                            break;
                        }
                    }
                    // The address is appended only when no shipping address shares its id. For
                    // example, an id absent from three shipping addresses adds a fourth entry and
                    // sets addedShippingAddress for onStop.
                    if (!newBillingAddressFound) {
                        this.userFlowData.getIntentData().getShippingAddresses().add(this.newBillingAddress);
                        this.addedShippingAddress = true;
                    }
                    this.userFlowData.setNeedToScrollToNewlyAddedAddress(true, this.newBillingAddress);
                }
            }
        } else {
            // get the default PI
            this.defaultPaymentInstrument = this.userFlowData.getDefaultPaymentInstrument();
            // In add mode, a default instrument whose billing address has an id makes the carousel
            // start on that address.
            if (null != this.defaultPaymentInstrument && !TextUtils.isEmpty(this.defaultPaymentInstrument.getId())) {
                final Address defaultBillingAddress = this.defaultPaymentInstrument.getBillingAddress();
                if (null != defaultBillingAddress && !TextUtils.isEmpty(defaultBillingAddress.getId())) {
                    this.userFlowData.setNeedToScrollToNewlyAddedAddress(true, defaultBillingAddress);
                }
            }
        }
        // Views are looked up from the inflated layout; later methods use these fields, so they
        // depend on onCreateView having run.
        rootView = inflater.inflate(R.layout.com_pelvinex_checkout_fragment_add_payment_method, container, false);
        scrollView = (ScrollView) rootView.findViewById(R.id.com_pelvinex_checkout_sv_payment_form_container);
        cardNumberField = (ClearableEditText) rootView.findViewById(R.id.com_pelvinex_checkout_et_card_number);
        expirationField = (ClearableEditText) rootView.findViewById(R.id.com_pelvinex_checkout_et_card_expiration);
        cvvField = (EditText) rootView.findViewById(R.id.com_pelvinex_checkout_et_card_cvv);
        nicknameField = (ClearableEditText) rootView.findViewById(R.id.com_pelvinex_checkout_et_card_nickname);
        cardNumberHint = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tvAddPICardNumberHint);
        cvvHint = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tvAddPICvvHint);
        expirationHint = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tvAddPIExpDateHint);
        nicknameHint = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tvAddPICardNicknameHint);
        visaLogo = (ImageView) rootView.findViewById(R.id.com_pelvinex_checkout_iv_visa_logo);
        mastercardLogo = (ImageView) rootView.findViewById(R.id.com_pelvinex_checkout_iv_mc_logo);
        discoverLogo = (ImageView) rootView.findViewById(R.id.com_pelvinex_checkout_iv_disc_logo);
        amexLogo = (ImageView) rootView.findViewById(R.id.com_pelvinex_checkout_iv_amex_logo);
        editCardTypeIcon = (ImageView) rootView.findViewById(R.id.com_pelvinex_checkout_iv_pi_edit_card_type);
        cardScanButton = (ImageView) rootView.findViewById(R.id.com_pelvinex_checkout_cardscan_button);
        titleView = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_addpayment_title);
        doneButton = (Button) rootView.findViewById(R.id.com_pelvinex_checkout_bt_payment_done);
        billingAddressLabel = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_ba_label);
        nextButtonLabel = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tvAddPINext);
        cardIconContainer = (RelativeLayout) rootView.findViewById(R.id.com_pelvinex_checkout_rl_card_icon_container);
        billingCarouselLayout = (RelativeLayout) rootView.findViewById(R.id.com_pelvinex_checkout_rl_billing_address_carousel);
        preferredCheckBox = (CheckBox) rootView.findViewById(R.id.com_pelvinex_checkout_chb_card_preferred);
        // The checkbox starts unchecked each time the view is built, so makeDefault stays false
        // until the user ticks it.
        preferredCheckBox.setChecked(false);
        preferredLabel = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_chb_card_preferred);
        defaultLabel = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_card_preferred);
        cardNumberDivider = rootView.findViewById(R.id.com_pelvinex_checkout_addPMCardNumberDivider);

        /* Change password flow */
        passwordNotificationLayout = (RelativeLayout) rootView.findViewById(R.id.com_pelvinex_checkout_rl_change_password_confirm_notification);
        passwordConfirmationText = (TextView) rootView.findViewById(R.id.com_pelvinex_checkout_tv_change_password_confirmation);

        bindTermsAndPrivacyLinks(rootView);
        SpannableString nextButtonLabelString = boldMarkedPart(getString(R.string.com_pelvinex_checkout_pi_tv_next));
        // The billing section is hidden only in sign-up add mode when the payment info does not
        // use the shipping address. The label then names the billing-address step, and
        // addressCarousel stays null.
        if (!VisaLibrary.getInstance().getPaymentInfo().isUsingShippingAddress() && isSignUpFlow &&
                !flowMode.equals(decode(ENCODED[293], ENCODED[350] + 1, 258))) {
            billingAddressLabel.setVisibility(View.GONE);
            billingCarouselLayout.setVisibility(View.GONE);
            nextButtonLabelString = boldMarkedPart(getString(R.string.com_pelvinex_checkout_pi_tv_next_billing_address));
        } else {
            // The carousel is attached as a child fragment, and its current selection becomes the
            // first billingAddress; readFieldValues refreshes it later.
            addressCarousel = AddressCarouselFragment.newInstance(true, this);
            VisaActivity.getInstance().addFragmentToView(getChildFragmentManager(), R.id.com_pelvinex_checkout_vp_address_carousel_container,
                    addressCarousel, false);
            billingAddress = addressCarousel.getSelectedAddress();
        }
        nextButtonLabel.setText(nextButtonLabelString);
        // The numeric password variation needs API 11, so older devices get a text password field;
        // newer ones also get the next IME action.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            cvvField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            cvvField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            cvvField.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        CheckoutTextUtils.setPasswordField(cvvField);
        // Every field starts marked valid, so the text watchers wait for a complete entry before
        // running the first validation.
        fieldValidity = new SparseBooleanArray();
        fieldValidity.append(cardNumberField.getId(), true);
        fieldValidity.append(expirationField.getId(), true);
        fieldValidity.append(cvvField.getId(), true);
        fieldValidity.append(nicknameField.getId(), true);
        bindErrorViews(rootView);

        // The keyboard starts hidden; onResume later requests focus on the CVV or card number
        // field.
        VisaActivity.getInstance().showOrHideKeyboard(rootView, false);

        // set brand icon content descriptions
        visaLogo.setContentDescription(getResources().getString(R.string.com_pelvinex_checkout_acc_card_brand,
                CardBrand.VISA.getCardType()));
        mastercardLogo.setContentDescription(getResources().getString(R.string.com_pelvinex_checkout_acc_card_brand,
                CardBrand.MASTERCARD.getCardType()));
        discoverLogo.setContentDescription(getResources().getString(R.string.com_pelvinex_checkout_acc_card_brand,
                CardBrand.DISCOVER.getCardType()));
        amexLogo.setContentDescription(getResources().getString(R.string.com_pelvinex_checkout_acc_card_brand,
                CardBrand.AMEX.getCardType()));

        // on Android 6+, always show card scan button except for edit PI flow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !flowMode.equals(decode(ENCODED[293], ENCODED[350] + 1, 258))) {
            cardScanButton.setVisibility(View.VISIBLE);
        } else {
            // Below Android 6 the scan button is hidden when the primary permission is missing,
            // and in edit mode it is hidden on every version.
            final PermissionChecker permissions = new PermissionChecker(this.activity);
            if (this.flowMode.equals(decode(ENCODED[293], ENCODED[350] + 1, 258))
                    || !permissions.hasPrimaryPermission()) {
                cardScanButton.setVisibility(View.GONE);
            }
        }

        // Runs after the logo views are looked up because it hides the logos of brands the
        // merchant does not accept; acceptedBrands stays unset when no payment constraints are
        // available.
        loadAcceptedBrands();
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        // The card number formatter exposes the raw digits through getRawValue and calls its
        // formatting listener, CardNumberCompleteListener, after changes. It is added as a text
        // watcher only after that listener is attached.
        cardNumberFormatter = new FormattingTextWatcher(cardNumberField, FormattingTextWatcher.FormatStyle.CARD_NUMBER, 19);
        expirationField.addTextChangedListener(new FormattingTextWatcher(expirationField, FormattingTextWatcher.FormatStyle.EXPIRATION_DATE, 5));
        cvvField.addTextChangedListener(new FormattingTextWatcher(cvvField, FormattingTextWatcher.FormatStyle.SECURITY_CODE, 4));

        // One listener object per field, each holding this fragment and writing back into its
        // package-private fields.
        cardNumberWatcher = new CardNumberCompleteListener(this);
        expirationWatcher = new ExpirationTextWatcher(this);
        cvvWatcher = new CvvTextWatcher(this);
        nicknameWatcher = new NicknameTextWatcher(this);
        cardNumberFormatter.setFormattingListener(cardNumberWatcher);
        cardNumberField.addTextChangedListener(cardNumberFormatter);
        cardNumberField.addTextChangedListener(new CardNumberTextWatcher(this));
        cardNumberField.setOnFocusChangeListener(new CardNumberFocusListener(this));
        cardNumberField.setOnEditorActionListener(new CardNumberEditorActionListener(this));
        expirationField.addTextChangedListener(expirationWatcher);
        expirationField.setOnFocusChangeListener(new ExpirationFocusListener(this));
        cvvField.addTextChangedListener(cvvWatcher);
        cvvField.setOnFocusChangeListener(new CvvFocusListener(this));
        nicknameField.addTextChangedListener(nicknameWatcher);
        nicknameField.setOnFocusChangeListener(new NicknameFocusListener(this));
        nicknameField.setOnEditorActionListener(new NicknameEditorActionListener(this));
        doneButton.setOnClickListener(new DoneClickListener(this));
        cardScanButton.setOnClickListener(new CardScanClickListener(this));

        VisaActivity.getInstance().showNavLeftActionIcon(true);
        VisaActivity.getInstance().setNavLeftListener(new NavLeftListener(this));

        // A shell-account error left in the flow data is shown when the form appears; navigateBack
        // also treats it as a reason to confirm exit.
        if (!TextUtils.isEmpty(userFlowData.getShellAccountError())) {
            showMessage(userFlowData.getShellAccountError());
        }
        // The password-change notice is shown once, because the flag is cleared right after the
        // slide-in message starts.
        if (AuthenticatedUserFlowData.getInstance().isPasswordChanged()) {
            CheckoutTextUtils.showSlideInMessage(getActivity(), passwordNotificationLayout,
                    passwordConfirmationText, getActivity().getResources().
                            getString(R.string.com_pelvinex_checkout_rc_password_change_success));
            AuthenticatedUserFlowData.getInstance().setPasswordChanged(false);
        }
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onResume() {
        decode(ENCODED[524], 52, 130);
        super.onResume();
        // Registration is checked first so that a resume without a matching pause does not
        // register twice; onPause unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // A billing-address error stored in the flow data is shown on resume in both modes;
        // showBillingAddressError then clears it so it appears only once.
        if (flowMode.equals(decode(ENCODED[125], ENCODED[125] | 0x24, 294))
                || flowMode.equals(decode(ENCODED[293], ENCODED[350] + 1, 258))) {

            final String errorMessage = AuthenticatedUserFlowData.getInstance().getNewBillingAddressError();
            if (!TextUtils.isEmpty(errorMessage)) {
                showBillingAddressError(errorMessage);
            }
        }

        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        scrollView.scrollTo(0, 0);

        // Runs readFieldValues and all four checks against whatever the fields hold, refreshing
        // the fragment's copies. The error strings this sets are reset to empty below, so resuming
        // shows no errors.
        validateAllFields();

        getActivity().setTitle(titleView.getText());
        // Add mode announces the window change. When the flow data has a locale with a country, it
        // also applies that country as the merchant-configured locale.
        if (flowMode.equals(decode(ENCODED[125], ENCODED[125] | 0x24, 294))) {
            getActivity().getWindow().getDecorView()
                    .sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);

            if ((AuthenticatedUserFlowData.getInstance() != null
                    && AuthenticatedUserFlowData.getInstance().getVisaLocale() != null
                    ? AuthenticatedUserFlowData.getInstance().getVisaLocale().getCountry() : null) != null) {
                LocaleHelper.applyLocale(activity, (
                        AuthenticatedUserFlowData.getInstance() != null
                        && AuthenticatedUserFlowData.getInstance().getVisaLocale() != null ?
                        AuthenticatedUserFlowData.getInstance().getVisaLocale().getCountry() : null),
                        LocaleHelper.LocaleSource.MERCHANT_CONFIG.getValue());
            }
        }

        // Card Number has to be focused, but only on a new card
        if (flowMode.equals(decode(ENCODED[293], ENCODED[350] + 1, 258))) {
            // Edit mode focuses the CVV field, since the card number is disabled there and the CVV
            // is emptied on each resume.
            cvvField.requestFocus();
            cvvField.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        } else if (flowMode.equals(decode(ENCODED[125], ENCODED[125] | 0x24, 294))) {
            cardNumberField.requestFocus();
            cardNumberField.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }

        // dirty is restored from previousState when the base class kept one; otherwise a resume
        // starts clean.
        if (null != previousState) {
            new StringBuilder().append(decode(ENCODED[421], -ENCODED[7], 574)).append(previousState);
            dirty = previousState;
        } else {
            dirty = false;
        }
        // The raw number and all error strings are reset before the mode-specific code fills them
        // again.
        cardNumberFormatter.setRawValue(emptyValue);
        cardNumberError = emptyValue;
        expirationError = emptyValue;
        cvvError = emptyValue;
        nicknameError = emptyValue;
        if (flowMode.equals(decode(ENCODED[293], ENCODED[350] + 1, 258))) {
            // Edit mode takes both brands from the stored instrument, so the brand does not follow
            // any typing while editing.
            cardBrand = CardBrand.getCardType(paymentInstrument.getPaymentType().getCardBrand());
            detectedBrand = cardBrand;
            titleView.setText(R.string.com_pelvinex_checkout_pi_tv_editpayment_title);
            doneButton.setText(R.string.com_pelvinex_checkout_pi_bt_edit_done);
            cardNumberHint.setVisibility(View.GONE);
            cardNumberDivider.setVisibility(View.GONE);
            cardIconContainer.setVisibility(View.GONE);
            editCardTypeIcon.setVisibility(View.VISIBLE);
            // A brand with no logo maps to resource 0, which leaves the icon empty.
            editCardTypeIcon.setImageResource(
                    detectedBrand == CardBrand.AMEX ? R.drawable.com_pelvinex_checkout_cc_logo_amex
                            : detectedBrand == CardBrand.MASTERCARD ? R.drawable.com_pelvinex_checkout_cc_logo_mastercard
                            : detectedBrand == CardBrand.DISCOVER ? R.drawable.com_pelvinex_checkout_cc_logo_discover
                            : detectedBrand == CardBrand.VISA ? R.drawable.com_pelvinex_checkout_cc_logo_visa
                            : 0
            );
            editCardTypeIcon.setContentDescription(detectedBrand.getCardType());
            cvvField.setText("");
            if (paymentInstrument != null) {
                final String cardBrandName = paymentInstrument.getPaymentType().getCardBrand();
                final String lastFourCardNumber = paymentInstrument.getLastFourDigits();
                final CardBrand cardType = CardBrand.getCardType(cardBrandName);
                // Only the last four digits are known, so the shown number is a decoded filler,
                // plus a decoded separator, plus those digits. AMEX uses its own filler and the
                // masker's AMEX mode.
                if (CardBrand.AMEX.equals(cardType)) {
                    final String displayPart = decode(ENCODED[70], ENCODED[449], 210);
                    final String cardNumberToDisplay = decode(ENCODED[56], ENCODED[613], 311)
                            + displayPart
                            + lastFourCardNumber;
                    cardNumberFormatter.setRawValue(cardNumberToDisplay);
                    cardNumberField.setText(CardNumberMasker.mask(cardNumberToDisplay, true));
                } else {
                    final String displayPart = decode(ENCODED[70], ENCODED[449], 210);
                    final String cardNumberToDisplay = decode(ENCODED[53], ENCODED[53] | 0x28, ENCODED[40])
                            + displayPart
                            + lastFourCardNumber;
                    cardNumberFormatter.setRawValue(cardNumberToDisplay);
                    cardNumberField.setText(CardNumberMasker.mask(cardNumberToDisplay, false));
                }
                // The number field is shown disabled, and brandIconsDimmed is reset so that a
                // later highlight can run.
                TextViewHelper.setupDisabledField(cardNumberField);
                brandIconsDimmed = false;
                showExpirationDate(paymentInstrument.getExpirationDate());

                // Names fall back to empty and are trimmed, so the nickname check never sees outer
                // spaces from the stored value.
                this.nameOnCard = TextUtils.isEmpty(paymentInstrument.getNameOnCard())
                        ? emptyValue
                        : paymentInstrument.getNameOnCard().trim();
                this.nickName = TextUtils.isEmpty(paymentInstrument.getNickName())
                        ? emptyValue
                        : paymentInstrument.getNickName().trim();

                nicknameField.setPrePopulatedText(true, nickName);
                applyHintLabel(nicknameField, nicknameHint, R.string.com_pelvinex_checkout_pi_et_card_nickname_hint,
                        R.string.com_pelvinex_checkout_pi_et_card_nickname_secondary_hint, false);

                // An instrument that is already the default shows the default label instead of the
                // checkbox; buildEditPaymentInstrument keeps such an instrument default whatever
                // makeDefault holds.
                final PaymentInstrument defaultPaymentInstrument = userFlowData.getDefaultPaymentInstrument();
                if (defaultPaymentInstrument != null && !TextUtils.isEmpty(defaultPaymentInstrument.getId())
                        && paymentInstrument.getId().equals(defaultPaymentInstrument.getId())) {
                    defaultLabel.setVisibility(View.VISIBLE);
                    preferredLabel.setVisibility(View.GONE);
                    preferredCheckBox.setVisibility(View.GONE);
                } else {
                    defaultLabel.setVisibility(View.GONE);
                    preferredLabel.setVisibility(View.VISIBLE);
                    preferredCheckBox.setVisibility(View.VISIBLE);
                }
            }
        }
        if (flowMode.equals(decode(ENCODED[125], ENCODED[125] | 0x24, 294))) {
            // Add mode restores the draft left in the flow data by startCardScan, closeFragment or
            // a submit. The card number comes from the stored initial text when set, otherwise
            // from the draft's account number; when the draft's number is empty, the fragment's
            // own cardNumber is used if it has one.
            final NewPaymentInstrument newPayInstrument = AuthenticatedUserFlowData.getInstance().getNewPaymentInstrument();
            if (null != newPayInstrument) {
                final String cardNumberStr = newPayInstrument.getAccountNumber();
                if (cardNumberStr.length() > 0) {
                    if (AuthenticatedUserFlowData.getInstance().getIntialCardNumber() != null) {
                        cardNumberFormatter.setRawValue(AuthenticatedUserFlowData
                                .getInstance()
                                .getIntialCardNumber());
                        cardNumberField.setText(AuthenticatedUserFlowData
                                .getInstance()
                                .getIntialCardNumber());
                    } else {
                        cardNumberFormatter.setRawValue(cardNumberStr);
                        cardNumberField.setText(cardNumberStr);
                    }
                } else if (!TextUtils.isEmpty(cardNumber)) {
                    cardNumberFormatter.setRawValue(cardNumber);
                    cardNumberField.setText(cardNumber);
                }
                if (null != newPayInstrument.getPaymentType()) {
                    cardBrand = CardBrand.getCardType(newPayInstrument.getPaymentType().getCardBrand());
                    detectedBrand = cardBrand;
                }
                showExpirationDate(newPayInstrument.getExpirationDate());
                nameOnCard = (TextUtils.isEmpty(newPayInstrument.getNameOnCard()))
                        ? emptyValue
                        : newPayInstrument.getNameOnCard().trim();
                nickName = (TextUtils.isEmpty(newPayInstrument.getNickName()))
                        ? emptyValue
                        : newPayInstrument.getNickName().trim();
                nicknameField.setPrePopulatedText(true, nickName);
                cvvField.setText(emptyValue);
                // Clearing brandIconsDimmed first lets highlightDetectedBrand dim the logos for
                // the restored brand.
                brandIconsDimmed = false;
                highlightDetectedBrand();
            }
            // Sign-up and shell-account flows hide the checkbox, since buildNewPaymentInstrument
            // makes their card the default anyway.
            if (!(isShellAccount || isSignUpFlow)) {
                preferredCheckBox.setVisibility(View.VISIBLE);
                preferredLabel.setVisibility(View.VISIBLE);
            } else {
                preferredCheckBox.setVisibility(View.GONE);
                preferredLabel.setVisibility(View.GONE);
            }
            defaultLabel.setVisibility(View.GONE);
        }
        if (isSignUpFlow || isShellAccount) {
            nextButtonLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a server or billing-address message, then empties and focuses the CVV so it is entered
     * again. Finally it resets the stored error so that onResume does not show it a second time.
     */
    private void showBillingAddressError(final String errorMessage) {
        showMessage(errorMessage);
        this.cvvField.setText("");
        this.cvvField.requestFocus();
        // The scroll to the top runs 100 ms later, after any scroll that the focus request causes.
        new Handler(new Handler.Callback() {
            @Override
            public final boolean handleMessage(final Message message) {
                scrollView.scrollTo(0, 0);
                return false;
            }
        }).sendEmptyMessageDelayed(0, 100);
        AuthenticatedUserFlowData.getInstance().setNewBillingAddressError(emptyValue);
    }

    @Override
    public void onPause() {
        decode(ENCODED[8], 52, 166);
        super.onPause();
        // Any RuntimeException from unregistering is caught, so pausing continues even if the bus
        // rejects the call.
        try {
            EventBus.getDefault().unregister(this);
        } catch (final RuntimeException e) {
            decode(-ENCODED[242], ENCODED[350] + 1, 491);
        }
    }

    /**
     * Applies only the error strings left non-empty by the last validation pass; fields that
     * passed keep their current state.
     */
    final void showFieldErrors() {
        if (cardNumberError.length() > 0) {
            CheckoutTextUtils.setFieldError(cardNumberField, cardNumberError);
        }

        if (expirationError.length() > 0) {
            CheckoutTextUtils.setFieldError(expirationField, expirationError);
        }

        if (cvvError.length() > 0) {
            CheckoutTextUtils.setFieldError(cvvField, cvvError);
        }

        if (nicknameError.length() > 0) {
            CheckoutTextUtils.setFieldError(nicknameField, nicknameError);
        }
    }

    /**
     * Builds the update request from the stored id and the fragment's current values. The card
     * number and brand are not part of it, matching the rule that the card number cannot change in
     * edit mode.
     */
    final PaymentInstrument buildEditPaymentInstrument() {
        PaymentInstrument paymentInstrumentEdit = new PaymentInstrument();
        paymentInstrumentEdit.setId(paymentInstrument.getId());
        paymentInstrumentEdit.setNameOnCard(nameOnCard);
        paymentInstrumentEdit.setNickName(nickName);
        paymentInstrumentEdit.setExpirationDate(CheckoutTextUtils.parseExpirationDate(expirationDate));
        paymentInstrumentEdit.setCvv(cvv);

        // The result is default when the checkbox was ticked or the stored instrument already is
        // default; a null isDefault counts as false, so makeDefault false with isDefault null
        // gives false.
        if (makeDefault || (paymentInstrument.isDefault() != null && paymentInstrument.isDefault())) {
            paymentInstrumentEdit.setDefault(true);
        } else {
            paymentInstrumentEdit.setDefault(false);
        }
        return paymentInstrumentEdit;
    }

    /**
     * Creates a new {@link NewPaymentInstrument} based on the current data.
     *
     * @return the Payment Instrument
     */
    final NewPaymentInstrument buildNewPaymentInstrument() {
        // The card type is always CREDIT, and the brand is cardBrand's string form, including
        // INVALID when no brand was detected.
        final PaymentType pt = new PaymentType();
        pt.setCardType(CardType.CREDIT);
        pt.setCardBrand(cardBrand.toString());

        // set the values
        final NewPaymentInstrument pi = new NewPaymentInstrument();
        pi.setAccountNumber(cardNumber);
        pi.setCvv(cvv);
        pi.setNameOnCard(nameOnCard);
        pi.setNickName(nickName);
        pi.setPaymentType(pt);
        pi.setExpirationDate(CheckoutTextUtils.parseExpirationDate(expirationDate));
        // A selected billing address replaces nameOnCard with its person name.
        if (null != billingAddress) {
            pi.setNameOnCard(billingAddress.getPersonName());
        }
        // Sign-up and shell-account cards are made default whatever the checkbox says, as are
        // cards with makeDefault set.
        if (isSignUpFlow || isShellAccount || makeDefault) {
            pi.setDefault(true);
        } else {
            pi.setDefault(false);
        }
        return pi;
    }

    /**
     * Sets cardNumberError from the format check, then rejects brands outside acceptedBrands, then
     * passes everything in edit mode. For example, a 15-digit AMEX number missing from
     * acceptedBrands gets the unsupported message put on the field at once, while a 12-digit
     * number only has its message stored for showFieldErrors.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    final boolean validateCardNumber() {
        decode(ENCODED[210], 52, 228);
        final AnswerFormatter.ValidationResult ccErrorCheck = AnswerFormatter.validateCardNumber(this.cardNumber, this.cardBrand);
        boolean validCcNum = false;
        switch (ccErrorCheck) {
            case INVALID:
            case INVALID_FORMAT:
                cardNumberError = getString(R.string.com_pelvinex_checkout_pi_error_card_invalid);
                break;
            case MISSING:
                cardNumberError = getString(R.string.com_pelvinex_checkout_pi_error_card_number_missing);
                break;
            default:
                cardNumberError = emptyValue;
                validCcNum = true;
                break;
        }

        if (validCcNum && !acceptedBrands.contains(cardBrand)) {
            validCcNum = false;
            cardNumberError = getString(R.string.com_pelvinex_checkout_pi_error_card_unsupported);
        }

        // the card number can't be changed in the edit flow, so it never reports an error there
        if (flowMode.equals(decode(ENCODED[293], ENCODED[350] + 1, 258))) {
            validCcNum = true;
            cardNumberError = emptyValue;
        }

        // Full length is 15 digits for AMEX and 16 for any other known brand; with an INVALID
        // brand, no error is put on the field here.
        if (!validCcNum
                && cardNumber != null
                && cardNumber.length() > 0
                && (((cardBrand.equals(CardBrand.AMEX)
                && cardNumber.length() == 15)
                || (!cardBrand.equals(CardBrand.AMEX)
                && !cardBrand.equals(CardBrand.INVALID)
                && cardNumber.length() == 16)))) {
            CheckoutTextUtils.setFieldError(cardNumberField, cardNumberError);
        }

        return validCcNum;
    }

    /**
     * Maps every invalid result to one message, with separate messages for a missing and an
     * expired date; any other result passes and clears expirationError.
     */
    final boolean validateExpiration() {
        final AnswerFormatter.ValidationResult expCheck = AnswerFormatter.validateExpiration(expirationDate);
        boolean validExp = false;
        switch (expCheck) {
            case INVALID_FORMAT:
            case INVALID_EXPIRATION_YEAR:
            case INVALID:
            case INVALID_EXPIRATION_MONTH:
                expirationError = getString(R.string.com_pelvinex_checkout_pi_error_card_expiration_date_invalid);
                break;
            case MISSING:
                expirationError = getString(R.string.com_pelvinex_checkout_pi_error_card_expiration_date_missing);
                break;
            case EXPIRED:
                expirationError = getString(R.string.com_pelvinex_checkout_pi_error_card_date_expired);
                break;
            default:
                expirationError = emptyValue;
                validExp = true;
        }
        return validExp;
    }

    /**
     * Checks the CVV against cardBrand, so the accepted code follows the brand of the complete
     * number; MISSING has its own message, and any unlisted result passes.
     */
    final boolean validateCvv() {
        final AnswerFormatter.ValidationResult cvvCheck = AnswerFormatter.validateCvv(cvv, cardBrand);
        boolean validCvv = false;
        switch (cvvCheck) {
            case INVALID_FORMAT:
            case INVALID_CVV:
            case INVALID:
            case INVALID_CVV_LENGTH:
                cvvError = getString(R.string.com_pelvinex_checkout_pi_error_card_sec_code_invalid);
                break;
            case MISSING:
                cvvError = getString(R.string.com_pelvinex_checkout_pi_error_card_sec_code_missing);
                break;
            default:
                cvvError = emptyValue;
                validCvv = true;
        }
        return validCvv;
    }

    /**
     * Only INVALID_FORMAT and INVALID_NICKNAME fail; every other result passes and clears
     * nicknameError.
     */
    final boolean validateNickname() {
        final AnswerFormatter.ValidationResult nameCheck = AnswerFormatter.validateNickname(nickName);
        boolean validName = false;
        switch (nameCheck) {
            case INVALID_FORMAT:
            case INVALID_NICKNAME:
                nicknameError = getString(R.string.com_pelvinex_checkout_pi_error_card_nickname_empty_invalid);
                break;
            default:
                nicknameError = emptyValue;
                validName = true;
        }
        return validName;
    }

    @Override
    public void onStop() {
        super.onStop();
        decode(ENCODED[177], 52, 234);
        // Removes the billing address that onCreateView appended, so the shared shipping list does
        // not keep it after the form stops.
        if (addedShippingAddress) {
            userFlowData.getIntentData().getShippingAddresses().remove(newBillingAddress);
        }
    }

    /**
     * A non-empty date is shown as pre-populated text; an empty one clears both the field and
     * expirationDate.
     */
    private void showExpirationDate(final ExpirationDate expirationDateParam) {
        String formattedDate = formatExpirationDate(expirationDateParam);

        if (formattedDate.length() > 0) {
            expirationDate = formattedDate;
            expirationField.setPrePopulatedText(true, expirationDate);
        } else {
            expirationDate = emptyValue;
            expirationField.setText(expirationDate);
        }
    }

    /**
     * Copies every field into the fragment. The brand refresh runs first so the brands match the
     * number, followed by the other texts, the carousel selection when a carousel exists, and the
     * checkbox.
     */
    private void readFieldValues() {
        refreshCardBrand();
        expirationDate = readText(expirationField, expirationDate);
        cvv = readText(cvvField, cvv);
        nickName = readText(nicknameField, nickName);
        if (null != addressCarousel) {
            billingAddress = addressCarousel.getSelectedAddress();
        }
        makeDefault = preferredCheckBox.isChecked();
    }

    final void refreshCardBrand() {
        final String previousNumber = cardNumber;
        // Any change of the raw number marks the form dirty, which navigateBack uses to ask before
        // discarding.
        cardNumber = cardNumberFormatter.getRawValue();
        if (!CheckoutTextUtils.isEqualNullSafe(previousNumber, cardNumber)) {
            dirty = true;
        }
        // Add mode recomputes both brands. For example, raw "371234" gives cardBrand INVALID
        // (fewer than 15 digits) and detectedBrand AMEX (371234 lies in 370000 to 379999). Edit
        // mode reloads the stored brand instead.
        if (flowMode.equals(decode(ENCODED[125], ENCODED[125] | 0x24, 294))) {
            cardBrand = detectCardBrand();
            detectedBrand = resolveCardBrand();
        } else if (flowMode.equals(decode(ENCODED[293], ENCODED[350] + 1, 258))
                && paymentInstrument.getPaymentType() != null) {
            cardBrand = CardBrand.getCardType(paymentInstrument.getPaymentType().getCardBrand());
            detectedBrand = cardBrand;
        }
    }

    /**
     * Builds the text shown in the expiration field from the expiration date.
     *
     * @param expirationDateVar the expiration date, may be null
     * @return the text for the expiration field, empty if there is none
     */
    private String formatExpirationDate(final ExpirationDate expirationDateVar) {
        // Null or fully blank dates give empty text, and a month without a year gives the month
        // alone; otherwise the trimmed month, a decoded separator and parseYear's result are
        // joined.
        String expiration;
        if (null == expirationDateVar) {
            expiration = emptyValue;
        } else if (CheckoutTextUtils.isBlank(expirationDateVar.getMonth())
                && CheckoutTextUtils.isBlank(expirationDateVar.getYear())) {
            expirationField.setText(emptyValue);
            expiration = emptyValue;
        } else if (!CheckoutTextUtils.isBlank(expirationDateVar.getMonth())
                && CheckoutTextUtils.isBlank(expirationDateVar.getYear())) {
            expiration = expirationDateVar.getMonth();
        } else {
            String monthValue;
            String yearValue = emptyValue;
            try {
                monthValue = expirationDateVar.getMonth().trim();
                // An exception from either read leaves both parts empty, since the year is
                // assigned after the month is trimmed, so the field then shows nothing.
                yearValue = decode(ENCODED[5], -ENCODED[215], ENCODED[0])
                        + CheckoutTextUtils.parseYear(expirationDateVar.getYear());
            } catch (final Exception e) {
                monthValue = emptyValue;
            }
            expiration = monthValue + yearValue;
        }
        return expiration;
    }

    /**
     * Displays the card brand, and by definition highlights it also
     */
    final void highlightDetectedBrand() {
        // Dims the three other logos to 20% opacity and announces the detected brand. The flag is
        // set even when detectedBrand matches no logo, so nothing changes again until the flag is
        // cleared.
        if (!brandIconsDimmed) {
            if (CardBrand.VISA.equals(detectedBrand)) {
                amexLogo.setAlpha(0.2F);
                mastercardLogo.setAlpha(0.2F);
                discoverLogo.setAlpha(0.2F);
                visaLogo.setContentDescription(
                        getResources().getString(R.string.com_pelvinex_checkout_acc_card_brand_detected,
                                CardBrand.VISA.getCardType()));
                // announceForAccessibility needs API 16; older versions fall back to a window
                // state event.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    visaLogo.announceForAccessibility(visaLogo.getContentDescription());
                } else {
                    visaLogo.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                }
            } else if (CardBrand.AMEX.equals(detectedBrand)) {
                mastercardLogo.setAlpha(0.2F);
                discoverLogo.setAlpha(0.2F);
                visaLogo.setAlpha(0.2F);
                amexLogo.setContentDescription(
                        getResources().getString(R.string.com_pelvinex_checkout_acc_card_brand_detected,
                                CardBrand.AMEX.getCardType()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    amexLogo.announceForAccessibility(amexLogo.getContentDescription());
                } else {
                    amexLogo.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                }
            } else if (CardBrand.MASTERCARD.equals(detectedBrand)) {
                amexLogo.setAlpha(0.2F);
                discoverLogo.setAlpha(0.2F);
                visaLogo.setAlpha(0.2F);
                mastercardLogo.setContentDescription(
                        getResources().getString(R.string.com_pelvinex_checkout_acc_card_brand_detected,
                                CardBrand.MASTERCARD.getCardType()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mastercardLogo.announceForAccessibility(mastercardLogo.getContentDescription());
                } else {
                    mastercardLogo.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                }
            } else if (CardBrand.DISCOVER.equals(detectedBrand)) {
                amexLogo.setAlpha(0.2F);
                mastercardLogo.setAlpha(0.2F);
                visaLogo.setAlpha(0.2F);
                discoverLogo.setContentDescription(
                        getResources().getString(R.string.com_pelvinex_checkout_acc_card_brand_detected,
                                CardBrand.DISCOVER.getCardType()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    discoverLogo.announceForAccessibility(discoverLogo.getContentDescription());
                } else {
                    discoverLogo.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                }
            }
            brandIconsDimmed = true;
        }
    }

    private CardBrand resolveCardBrand() {
        // Keeps the previous guess while the logos are dimmed; otherwise it guesses only at
        // exactly six digits, from the ranges below. For example, "601150" lies in 601100 to
        // 601199 and gives DISCOVER, and "222100" gives MASTERCARD. At any other length, with no
        // kept guess, the result is INVALID.
        CardBrand brand = brandIconsDimmed ? this.detectedBrand : CardBrand.INVALID;
        // check for BIN ranges to determine potential card brand
        if (cardNumber.length() == 6 && CardBrand.INVALID.equals(brand)) {
            // Integer.parseInt expects the raw value to hold only digits. The decoded prefix is
            // tested before any range, so it takes precedence over all of them.
            final int cardNumberBin = Integer.parseInt(cardNumber);
            if (cardNumber.startsWith(decode(ENCODED[5], ENCODED[5] | 0x2a, ENCODED[40]))) {
                brand = CardBrand.VISA;
            } else if ((cardNumberBin >= 340000 && cardNumberBin <= 349999)
                    || (cardNumberBin >= 370000 && cardNumberBin <= 379999)) {
                brand = CardBrand.AMEX;
            } else if ((cardNumberBin >= 601100 && cardNumberBin <= 601199)
                    || (cardNumberBin >= 644000 && cardNumberBin <= 659999)) {
                brand = CardBrand.DISCOVER;
            } else if ((cardNumberBin >= 222100 && cardNumberBin <= 272099)
                    || (cardNumberBin >= 510000 && cardNumberBin <= 559999)) {
                brand = CardBrand.MASTERCARD;
            } else {
                brand = CardBrand.INVALID;
            }
        }
        return brand;
    }

    private CardBrand detectCardBrand() {
        CardBrand detectedBrand = null;
        // Needs the full number: 15 digits for AMEX and 16 for the other brands, with the BIN
        // taken from the first six digits. For example, 16 digits starting 340000 give INVALID,
        // because the AMEX range only counts at 15 digits.
        if (cardNumber.length() >= 15) {
            final int cardNumberBin = Integer.parseInt(cardNumber.substring(0, 6));
            if (cardNumber.startsWith(decode(ENCODED[5], ENCODED[5] | 0x2a, ENCODED[40])) && cardNumber.length() == 16) {
                detectedBrand = CardBrand.VISA;
            } else if (cardNumber.length() == 15
                    && ((cardNumberBin >= 340000 && cardNumberBin <= 349999)
                    || (cardNumberBin >= 370000 && cardNumberBin <= 379999))) {
                detectedBrand = CardBrand.AMEX;
            } else if (cardNumber.length() == 16
                    && ((cardNumberBin >= 601100 && cardNumberBin <= 601199)
                    || (cardNumberBin >= 644000 && cardNumberBin <= 659999))) {
                detectedBrand = CardBrand.DISCOVER;
            } else if (cardNumber.length() == 16
                    && ((cardNumberBin >= 222100 && cardNumberBin <= 272099)
                    || (cardNumberBin >= 510000 && cardNumberBin <= 559999))) {
                detectedBrand = CardBrand.MASTERCARD;
            } else {
                detectedBrand = CardBrand.INVALID;
            }
        } else {
            detectedBrand = CardBrand.INVALID;
        }
        return detectedBrand;
    }

    /**
     * Sets a marked part of the label in bold.
     *
     * @param str {@link String}
     * @return {@link SpannableString}
     */
    private static SpannableString boldMarkedPart(final String str) {
        // Bolds the first occurrence of a decoded marker text; a label without the marker is
        // returned unstyled.
        final SpannableString spanStr = new SpannableString(str);
        final String marker = decode(ENCODED[183], ENCODED[208], ENCODED[208] | 0xaa);
        final int startIndex = str.indexOf(marker);

        if (startIndex >= 0) {
            final int endIndex = startIndex + marker.length();
            spanStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startIndex, endIndex,
                    0 /* no flags needed, since the spannable is static */);
        }

        return spanStr;
    }

    /**
     * Builds an unmodifiable list of the merchant's accepted brands from the payment constraints
     * and hides the logo of each of the four brands missing from it. Without constraints, the list
     * and the logos are left as they are.
     */
    private void loadAcceptedBrands() {
        if (AuthenticatedUserFlowData.getInstance().isPaymentConstraintsAvailable()) {
            final List<PaymentType> types = userFlowData.getIntentData().getIntentCreateResponse()
                    .getMerchantConfig().getPaymentConstraints().getPaymentTypes().getPaymentType();
            final List<CardBrand> brands = new ArrayList<CardBrand>();
            for (final PaymentType t : types) {
                brands.add(CardBrand.getCardType(t.getCardBrand()));
            }
            acceptedBrands = Collections.unmodifiableList(brands);
            if (!acceptedBrands.contains(CardBrand.VISA)) {
                visaLogo.setVisibility(View.GONE);
            }
            if (!acceptedBrands.contains(CardBrand.MASTERCARD)) {
                mastercardLogo.setVisibility(View.GONE);
            }
            if (!acceptedBrands.contains(CardBrand.DISCOVER)) {
                discoverLogo.setVisibility(View.GONE);
            }
            if (!acceptedBrands.contains(CardBrand.AMEX)) {
                amexLogo.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final String getScreenName() {
        return FRAGMENT_NAME;
    }

    /**
     * Cancel the flow and return to wherever the user came from
     * originally
     */
    @Override
    public final void navigateBack() {
        if (flowMode.equals(decode(ENCODED[293], ENCODED[350] + 1, 258))) {
            EventTracker.getInstance();
            TrackingEvent cancelEvent = TrackingEvent.EDIT_PAYMENT_CANCEL;
        } else {
            EventTracker.getInstance();
            TrackingEvent cancelEvent = TrackingEvent.ADD_PAYMENT_CANCEL;
        }

        // Shell-account flows, or a stored shell error, go through the activity's exit
        // confirmation. A dirty form outside sign-up asks before discarding, and anything else
        // closes at once.
        if (isShellAccount || !TextUtils.isEmpty(userFlowData.getShellAccountError())) {
            VisaActivity.getInstance().confirmExit(visaFlow);
        } else if (dirty && !isSignUpFlow) {
            final DiscardDialogListener dialogListener = new DiscardDialogListener(this);
            VisaActivity.getInstance().showAlertDialog(activity, DialogFactory.DIALOG_DISCARD_CHANGES,
                    dialogListener, null);
        } else {
            closeFragment();
        }
    }

    /**
     * Shared method to close the fragment and maintain shared flow state.
     */
    final void closeFragment() {

        //make sure the keyboard is hidden after leaving the UI

        VisaActivity.getInstance().showOrHideKeyboard(rootView, false);
        // Before leaving, sign-up and shell flows save the current values as the new-card draft,
        // edit mode asks the list to scroll to the edited instrument, and add mode clears the
        // scroll request.
        if (isSignUpFlow || isShellAccount) {
            this.userFlowData.setNewPaymentInstrument(buildNewPaymentInstrument());
        } else if (decode(ENCODED[293], ENCODED[350] + 1, 258).equals(this.flowMode)) {
            this.userFlowData.setNeedToScrollToNewlyAddedPI(true, this.paymentInstrument);
        } else {
            this.userFlowData.setNeedToScrollToNewlyAddedPI(false, null);
        }

        // The event holder is cleared before the back-stack pop.
        EventBusHolder.INSTANCE.clear();

        VisaActivity.getInstance().popBackOnce();
    }

    /**
     * Each check is stored in its own local before the results are combined, so all four run and
     * refresh their error strings even after an earlier one fails.
     */
    final boolean validateAllFields() {
        readFieldValues();
        final boolean validBrandCheck = validateCardNumber();
        final boolean validDateCheck = validateExpiration();
        final boolean validSecCheck = validateCvv();
        final boolean validNicknameCheck = validateNickname();
        return validBrandCheck && validDateCheck && validSecCheck && validNicknameCheck;
    }

    /**
     * Validates the form and adds or updates the payment instrument, or asks for a billing address first.
     */
    final void submitPaymentInstrument() {
        // Invalid input only shows the stored errors. Valid input first saves the draft to the
        // flow data, where the billing-address step can read it.
        if (!validateAllFields()) {
            // check that the payment info is valid and show errors if any
            showFieldErrors();
        } else {
            userFlowData.setNewPaymentInstrument(buildNewPaymentInstrument());
            if (decode(ENCODED[125], ENCODED[125] | 0x24, 294).equals(flowMode)) {
                // Add mode needs a billing address. When the carousel shows no selection, or there
                // is no address at all, it posts AddBillingAddressEvent instead of calling
                // PaymentInstrumentManager.
                if (addressCarousel != null && addressCarousel.isNoAddressSelected()
                        || billingAddress == null) {
                    EventBusHolder.INSTANCE.post(new AddBillingAddressEvent());
                } else {
                    hideServerError();
                    VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
                    scrollView.scrollTo(0, 0);
                    PaymentInstrumentManager.getInstance().addPaymentInstrument(buildNewPaymentInstrument(), billingAddress.getId());
                }
            } else {
                hideServerError();
                VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
                scrollView.scrollTo(0, 0);
                // Edit mode turns the loader on before the carousel check, so the
                // UpdateBillingAddressEvent path also starts with the loader visible.
                if (addressCarousel != null && addressCarousel.isNoAddressSelected()) {
                    EventBusHolder.INSTANCE.post(new UpdateBillingAddressEvent());
                } else {
                    PaymentInstrumentManager.getInstance().updatePaymentInstrument(buildEditPaymentInstrument(), billingAddress.getId());
                }
            }
        }
    }

    @Override
    public final void setPrimaryReady(final boolean isReady) {
    }

    /**
     * The done button follows the secondary readiness reported through ContinueButtonListener;
     * primary readiness is ignored.
     */
    @Override
    public final void setSecondaryReady(final boolean enabled) {
        doneButton.setEnabled(enabled);
    }

    /*
    Event Handlers
     */
    public void onEvent(final AddBAFromPICarouselEvent event) {
        // Runs when the carousel asks to add an address. Invalid input shows the field errors and
        // the add-error dialog; valid input stores the built instrument, new or edited according
        // to the mode, and posts the matching billing-address event.
        if (!validateAllFields()) {
            showFieldErrors();
            if (null != VisaActivity.getInstance()) {
                VisaActivity.getInstance().showAlertDialog(
                        activity,
                        DialogFactory.DIALOG_PI_ADD_ERROR,
                        null, null);
            }
        } else {
            if (decode(ENCODED[125], ENCODED[125] | 0x24, 294).equals(flowMode)) {
                userFlowData.setNewPaymentInstrument(this.buildNewPaymentInstrument());
                EventBusHolder.INSTANCE.post(new AddBillingAddressEvent());
            } else {
                userFlowData.setEditPaymentInstrument(this.buildEditPaymentInstrument());
                EventBusHolder.INSTANCE.post(new UpdateBillingAddressEvent());
            }
        }
    }

    /**
     * Each result handler checks isAdded, so an event that arrives after the fragment has left its
     * activity does nothing. A success only hides the loader and scrolls to the top.
     */
    public void onEvent(final AddPISignInSuccessEvent event) {
        if (isAdded()) {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
            scrollView.scrollTo(0, 0);
        }
    }

    public void onEvent(final AddPIShellAccountSuccessEvent event) {
        if (isAdded()) {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * A failure also shows the event's message through showBillingAddressError, which empties and
     * focuses the CVV.
     */
    public void onEvent(final AddPaymentInstrumentFailureEvent event) {
        if (isAdded()) {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
            this.scrollView.scrollTo(0, 0);
            showBillingAddressError(event.getMessage());
        }
    }

    public void onEvent(final UpdatePaymentInstrumentSuccessEvent event) {
        if (isAdded()) {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
            scrollView.scrollTo(0, 0);
        }
    }

    public void onEvent(final UpdatePaymentInstrumentFailureEvent event) {
        if (isAdded()) {
            VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
            scrollView.scrollTo(0, 0);
            showBillingAddressError(event.getMessage());
        }
    }

    /**
     * Start a card scan
     */
    public final void startCardScan() {
        // save current state so that card number is not lost
        cardNumber = cardNumberFormatter.getRawValue();
        // The number is read from the formatter just before this, so the draft saved here holds
        // the typed digits when the scanner opens.
        AuthenticatedUserFlowData.getInstance().setNewPaymentInstrument(this.buildNewPaymentInstrument());

        // Intent extras use keys built by decode. The last one passes the flow locale as a string,
        // which requires getVisaLocale to be non-null.
        final Intent cardScanIntent = new Intent(activity, CardIOActivity.class);
        cardScanIntent.putExtra(decode(ENCODED[457], ENCODED[457] | 0x43, 452), true);
        cardScanIntent.putExtra(decode(ENCODED[524], ENCODED[524] | 0x46, 336), false);
        cardScanIntent.putExtra(decode(ENCODED[155], decodeOffset + 5, ENCODED[5]), false);
        final int extraKey = -ENCODED[347];
        cardScanIntent.putExtra(decode(extraKey, extraKey | 0x48, ENCODED[0]), true);
        cardScanIntent.putExtra(decode(-ENCODED[236], decodeOffset + 5, 526), true);
        final int extraKey2 = -ENCODED[286];
        cardScanIntent.putExtra(decode(extraKey2, extraKey2 | 0x42, 159), true);
        cardScanIntent.putExtra(decode(-ENCODED[236], decodeOffset + 5, 424), true);
        final int extraKey3 = -ENCODED[327];
        cardScanIntent.putExtra(decode(extraKey3, extraKey3 | 0x40, ENCODED[463]),
                AuthenticatedUserFlowData.getInstance().getVisaLocale().toLocale().toString());

        // 11120 is the request code that onActivityResult matches.
        startActivityForResult(cardScanIntent, 11120);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent dataIn) {
        super.onActivityResult(requestCode, resultCode, dataIn);
        if (requestCode == 11120) {
            // The scan result is a CreditCard parcel under a decoded key; a cancelled or empty
            // result goes to the else branch.
            if (null != dataIn && dataIn.hasExtra(decode(ENCODED[524], ENCODED[524] | 0x46, 105))) {
                final CreditCard scanResult = dataIn.getParcelableExtra(decode(ENCODED[524], ENCODED[524] | 0x46, 105));
                if (null != scanResult) {
                    decode(ENCODED[95], -ENCODED[7], 357);
                    scanResult.getRedactedCardNumber();
                    decode(ENCODED[5], ENCODED[5], ENCODED[5] | 0x165);
                    if (scanResult.isExpiryValid()) {
                        decode(ENCODED[127], ENCODED[127] | 0x2b, 310);
                        int expiryMonth = scanResult.expiryMonth;
                        decode(ENCODED[5], -ENCODED[215], ENCODED[0]);
                        int expiryYear = scanResult.expiryYear;
                        decode(ENCODED[5], ENCODED[5], ENCODED[5] | 0x165);
                    } else {
                        // An invalid scanned expiry clears both the stored date and the field.
                        expirationDate = "";
                        expirationField.setText("");
                    }
                    if (null != scanResult.cvv) {
                        decode(ENCODED[8], ENCODED[463], 581);
                        final String scannedCvv = scanResult.cvv;
                        decode(ENCODED[70], ENCODED[315], ENCODED[315] | 0x200);
                    }

                    // clear any previously stored new card, then take over the scanned card
                    AuthenticatedUserFlowData.getInstance().setNewPaymentInstrument(null);
                    // The draft is cleared before PaymentInstrumentManager.fillFromCreditCard
                    // receives the scanned card.
                    PaymentInstrumentManager.getInstance();
                    PaymentInstrumentManager.fillFromCreditCard(scanResult);

                    // update the card brand and confirm field validation
                    refreshCardBrand();
                    // Validity of the number and the expiry is recomputed and stored in
                    // fieldValidity. An error is shown only for a non-empty field; otherwise the
                    // field's pre-populated flag is cleared.
                    final boolean cardNumberValid = validateCardNumber();
                    fieldValidity.put(cardNumberField.getId(), cardNumberValid);
                    if (!cardNumberValid && cardNumberField.getText().length() > 0) {
                        CheckoutTextUtils.setFieldError(cardNumberField, cardNumberError);
                    } else {
                        cardNumberField.setPrePopulatedFlag(false);
                    }
                    final boolean expirationValid = validateExpiration();
                    fieldValidity.put(expirationField.getId(), expirationValid);
                    if (!expirationValid && expirationField.getText().toString().trim().length() > 0) {
                        CheckoutTextUtils.setFieldError(expirationField, expirationError);
                    } else {
                        expirationField.setPrePopulatedFlag(false);
                    }
                }
            } else {
                decode(ENCODED[212], 73, 275);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds a string of lastIndex + 1 bytes. The first byte is start + 10, and each later byte is
     * the previous one minus the next ENCODED entry, read from index 585 - offset onward. With
     * lastIndex 0, the result is the single byte start + 10 and ENCODED is not read.
     */
    private static String decode(final int lastIndex, final int start, final int offset) {
        final byte[] data = ENCODED;
        final int size = lastIndex + 1;
        final byte[] result = new byte[size];
        final int last = size - 1;
        int value = start + 10;
        int index = 584 - offset;
        int position = 0;
        while (true) {
            result[position] = (byte) value;
            if (position == last) {
                // String(byte[], int) uses 0 as each char's high byte, so each byte becomes one
                // char; intern returns the canonical instance.
                return new String(result, 0).intern();
            }
            index++;
            position++;
            value -= data[index];
        }
    }
}
