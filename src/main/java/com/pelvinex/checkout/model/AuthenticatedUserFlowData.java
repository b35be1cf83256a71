/*
 * Keeps one session's state in a lazily created singleton. getInstance builds it on first use, and
 * after clearData the next call starts again from the field defaults: SIGNIN launch mode, the
 * default locale and a fresh user. Setting the intent also picks the default card. Card and
 * address lookups use indexOf, which matches by id and falls back to identity for items with no
 * id. Remembered data and payment info are read from their own singletons on each call rather than
 * stored here.
 */
package com.pelvinex.checkout.model;

import com.pelvinex.checkout.VisaLibrary;
import com.pelvinex.checkout.VisaPaymentInfo;
import com.pelvinex.checkout.model.walletservices.external.common.Address;
import com.pelvinex.checkout.model.walletservices.external.common.NewAddress;
import com.pelvinex.checkout.model.walletservices.external.common.NewPaymentInstrument;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentConstraints;
import com.pelvinex.checkout.model.walletservices.external.common.PaymentInstrument;
import com.pelvinex.checkout.utils.VisaLocale;

import java.util.List;

/**
 * The state of one checkout session, shared by the screens and managers: how the user signed in,
 * the intent with its cards and addresses, the card or address being entered, and where the
 * carousels should scroll. clearData() drops it all; the next getInstance starts empty.
 */
public class AuthenticatedUserFlowData {

    public enum AuthType {
        ARM_LOGIN, OAUTH_LOGIN_WITH_PASSWORD, OAUTH_LOGIN_WITH_FP
    }

    /**
     * The first screen the host opens.
     */
    public enum SdkLaunchMode {
        SIGNIN, SIGNINMODEL, FORGOT, ADDPI, RNC, CHALLENGE, TERMS
    }

    /**
     * Guarded by the class lock in getInstance and clearData; the getters and setters themselves
     * are not synchronized.
     */
    private static AuthenticatedUserFlowData instance;

    private AuthType authType;
    /**
     * These initial values apply to each new instance, so after clearData the launch mode is
     * SIGNIN again.
     */
    private SdkLaunchMode sdkLaunchMode = SdkLaunchMode.SIGNIN;
    private VisaLocale visaLocale = VisaLocale.getDefault();
    /**
     * The same User object lasts as long as this instance and is replaced only when clearData
     * leads to a new instance.
     */
    private final User vmeUser = new User();
    private IntentData intentData;
    private PaymentInstrument defaultPaymentInstrument;
    private PaymentInstrument currentlySelectedPi;
    private Address currentlySelectedShippingAddress;
    private PaymentInstrument editPaymentInstrument;
    private NewPaymentInstrument newPaymentInstrument;
    private String intialCardNumber;
    private NewAddress newBillingAddress;
    private String newBillingAddressId;
    private String newBillingAddressError;
    private NewAddress newShippingAddress;
    private boolean shellAccount;
    private String shellAccountError;
    private boolean signUpFlow;
    private long timeOfSignUpScreenLoad;
    private boolean passwordChanged;
    private boolean fingerprintAuthSuccess;
    private String currentOTPUserId;
    /**
     * Set together with piToScrollTo through setNeedToScrollToNewlyAddedPI, and
     * getCardPositionToScrollTo reads the target.
     */
    private boolean needToScrollToNewlyAddedPI;
    private PaymentInstrument piToScrollTo;
    private boolean needToScrollToNewlyAddedAddress;
    private Address addressToScrollTo;

    private AuthenticatedUserFlowData() {
    }

    public static synchronized AuthenticatedUserFlowData getInstance() {
        if (instance == null) {
            instance = new AuthenticatedUserFlowData();
        }
        return instance;
    }

    /**
     * Anyone holding an earlier getInstance result keeps the old object; only later calls see a
     * fresh one.
     */
    public static synchronized void clearData() {
        instance = null;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public SdkLaunchMode getSdkLaunchMode() {
        return sdkLaunchMode;
    }

    public void setSdkLaunchMode(SdkLaunchMode sdkLaunchMode) {
        this.sdkLaunchMode = sdkLaunchMode;
    }

    public VisaLocale getVisaLocale() {
        return visaLocale;
    }

    public void setVisaLocale(VisaLocale visaLocale) {
        this.visaLocale = visaLocale;
    }

    public User getVmeUser() {
        return vmeUser;
    }

    /**
     * Read from VisaLibrary on each call rather than held here, so clearData does not touch it.
     */
    public VisaPaymentInfo getPaymentInfo() {
        return VisaLibrary.getInstance().getPaymentInfo();
    }

    public RememberedData getRememberedData() {
        return RememberedData.getInstance();
    }

    /**
     * Depends only on whether a username is stored; unlike the sign-in screen, it does not check
     * hasUserUnremembered.
     */
    public boolean isRememberedUser() {
        return RememberedData.getInstance().hasRememberedUsername();
    }

    public IntentData getIntentData() {
        return intentData;
    }

    /**
     * Also picks the default card from the intent's cards.
     */
    public void setIntentData(IntentData intentData) {
        this.intentData = intentData;
        // Replacing the intent recomputes the default card, and passing null clears it.
        setDefaultPaymentInstrument();
    }

    public boolean isPaymentConstraintsAvailable() {
        // Each step of the chain is null-checked, so a partial response gives false instead of
        // throwing.
        if (intentData == null || intentData.getIntentCreateResponse() == null
                || intentData.getIntentCreateResponse().getMerchantConfig() == null) {
            return false;
        }
        PaymentConstraints constraints = intentData.getIntentCreateResponse().getMerchantConfig().getPaymentConstraints();
        // True whenever the merchant's payment types list is present, even an empty one.
        return constraints != null && constraints.getPaymentTypes() != null;
    }

    public PaymentInstrument getDefaultPaymentInstrument() {
        return defaultPaymentInstrument;
    }

    /**
     * The default is the first card flagged default, else the first card, else none.
     */
    public void setDefaultPaymentInstrument() {
        // Reset first, so an intent with no cards leaves no default from the previous intent.
        defaultPaymentInstrument = null;
        if (intentData == null || intentData.getPaymentInstruments().isEmpty()) {
            return;
        }
        for (PaymentInstrument pi : intentData.getPaymentInstruments()) {
            // Boolean.TRUE.equals treats a null default flag as not default.
            if (Boolean.TRUE.equals(pi.isDefault())) {
                defaultPaymentInstrument = pi;
                return;
            }
        }
        // For example, with cards A, B and C: if none is flagged, A becomes the default; if B is
        // flagged, B is the default.
        defaultPaymentInstrument = intentData.getPaymentInstruments().get(0);
    }

    /**
     * Returns null when no card of the intent has that id.
     */
    public PaymentInstrument getPaymentInstrumentById(String id) {
        // A null id matches nothing here, whereas indexOf falls back to identity.
        if (intentData != null && id != null) {
            for (PaymentInstrument pi : intentData.getPaymentInstruments()) {
                if (id.equals(pi.getId())) {
                    return pi;
                }
            }
        }
        return null;
    }

    /**
     * The card's index in the intent's list, found by id; -1 when it is not there.
     */
    public int getCardPositionFromId(PaymentInstrument instrument) {
        // The instrument must not be null; one with no id is found only if that same object is in
        // the list.
        return intentData == null ? -1 : indexOf(intentData.getPaymentInstruments(), instrument.getId(), instrument);
    }

    public PaymentInstrument getCurrentlySelectedPi() {
        return currentlySelectedPi;
    }

    public void setCurrentlySelectedPi(PaymentInstrument currentlySelectedPi) {
        this.currentlySelectedPi = currentlySelectedPi;
    }

    public Address getCurrentlySelectedShippingAddress() {
        return currentlySelectedShippingAddress;
    }

    public void setCurrentlySelectedShippingAddress(Address currentlySelectedShippingAddress) {
        this.currentlySelectedShippingAddress = currentlySelectedShippingAddress;
    }

    public PaymentInstrument getEditPaymentInstrument() {
        return editPaymentInstrument;
    }

    public void setEditPaymentInstrument(PaymentInstrument editPaymentInstrument) {
        this.editPaymentInstrument = editPaymentInstrument;
    }

    public NewPaymentInstrument getNewPaymentInstrument() {
        return newPaymentInstrument;
    }

    public void setNewPaymentInstrument(NewPaymentInstrument newPaymentInstrument) {
        this.newPaymentInstrument = newPaymentInstrument;
    }

    public String getIntialCardNumber() {
        return intialCardNumber;
    }

    public void setIntialCardNumber(String intialCardNumber) {
        this.intialCardNumber = intialCardNumber;
    }

    public NewAddress getNewBillingAddress() {
        return newBillingAddress;
    }

    public void setNewBillingAddress(NewAddress newBillingAddress) {
        this.newBillingAddress = newBillingAddress;
    }

    public String getNewBillingAddressId() {
        return newBillingAddressId;
    }

    public void setNewBillingAddressId(String newBillingAddressId) {
        this.newBillingAddressId = newBillingAddressId;
    }

    public String getNewBillingAddressError() {
        return newBillingAddressError;
    }

    public void setNewBillingAddressError(String newBillingAddressError) {
        this.newBillingAddressError = newBillingAddressError;
    }

    /**
     * Drops the card being entered with its number and billing address.
     */
    public void clearNewPIData() {
        newPaymentInstrument = null;
        intialCardNumber = null;
        newBillingAddress = null;
        newBillingAddressId = null;
        newBillingAddressError = null;
    }

    public NewAddress getNewShippingAddress() {
        return newShippingAddress;
    }

    public void setNewShippingAddress(NewAddress newShippingAddress) {
        this.newShippingAddress = newShippingAddress;
    }

    public void clearNewShippingData() {
        newShippingAddress = null;
    }

    public boolean isShellAccount() {
        return shellAccount;
    }

    public void setShellAccount(boolean shellAccount) {
        this.shellAccount = shellAccount;
    }

    public String getShellAccountError() {
        return shellAccountError;
    }

    public void setShellAccountError(String shellAccountError) {
        this.shellAccountError = shellAccountError;
    }

    public boolean isSignUpFlow() {
        return signUpFlow;
    }

    public void setSignUpFlow(boolean signUpFlow) {
        this.signUpFlow = signUpFlow;
    }

    public long getTimeOfSignUpScreenLoad() {
        return timeOfSignUpScreenLoad;
    }

    public void setTimeOfSignUpScreenLoad(long timeOfSignUpScreenLoad) {
        this.timeOfSignUpScreenLoad = timeOfSignUpScreenLoad;
    }

    /**
     * Clears the sign-up flag and sets the load time back to 0, its initial value.
     */
    public void resetSignUpFlowData() {
        signUpFlow = false;
        timeOfSignUpScreenLoad = 0;
    }

    public boolean isPasswordChanged() {
        return passwordChanged;
    }

    public void setPasswordChanged(boolean passwordChanged) {
        this.passwordChanged = passwordChanged;
    }

    public void setFingerprintAuthSuccess(boolean fingerprintAuthSuccess) {
        this.fingerprintAuthSuccess = fingerprintAuthSuccess;
    }

    public String getCurrentOTPUserId() {
        return currentOTPUserId;
    }

    public void setCurrentOTPUserId(String currentOTPUserId) {
        this.currentOTPUserId = currentOTPUserId;
    }

    public boolean isNeedToScrollToNewlyAddedPI() {
        return needToScrollToNewlyAddedPI;
    }

    /**
     * The flag and the target are set together; passing false with null clears both.
     */
    public void setNeedToScrollToNewlyAddedPI(boolean needToScroll, PaymentInstrument instrument) {
        this.needToScrollToNewlyAddedPI = needToScroll;
        this.piToScrollTo = instrument;
    }

    /**
     * The carousel page of the card to scroll to. The carousel shows the cards last first, so the
     * page is counted from the end of the list; a card no longer listed gives the last page.
     */
    public int getCardPositionToScrollTo() {
        // Intent data must be set first. For example, with cards [A, B, C, D] and target B at
        // index 1, the page is 4 - 1 - 1 = 2. A missing or null target gives page 3, and an empty
        // list gives -1.
        List<PaymentInstrument> list = intentData.getPaymentInstruments();
        int index = piToScrollTo == null ? -1 : indexOf(list, piToScrollTo.getId(), piToScrollTo);
        return index < 0 ? list.size() - 1 : list.size() - 1 - index;
    }

    public boolean isNeedToScrollToNewlyAddedAddress() {
        return needToScrollToNewlyAddedAddress;
    }

    public void setNeedToScrollToNewlyAddedAddress(boolean needToScroll, Address address) {
        this.needToScrollToNewlyAddedAddress = needToScroll;
        this.addressToScrollTo = address;
    }

    /**
     * The carousel page of the address to scroll to, counted from the end of the list as the
     * carousel shows it; -1 when it is not listed.
     */
    public int getAddressPositionToScrollTo() {
        // Intent data must be set first. For example, with addresses [X, Y, Z] and target Z at
        // index 2, the page is 3 - 1 - 2 = 0. Unlike the card version, a missing target gives -1.
        List<Address> list = intentData.getShippingAddresses();
        int index = addressToScrollTo == null ? -1 : indexOf(list, addressToScrollTo.getId(), addressToScrollTo);
        return index < 0 ? -1 : list.size() - 1 - index;
    }

    /**
     * Finds an item by id, or by identity when it has none.
     */
    private static int indexOf(List<?> list, String id, Object item) {
        for (int i = 0; i < list.size(); i++) {
            Object entry = list.get(i);
            // Each entry must be an Address or a PaymentInstrument; anything else fails the cast.
            String entryId = entry instanceof Address ? ((Address) entry).getId() : ((PaymentInstrument) entry).getId();
            // With a non-null id, matching is by id alone, so a different object with the same id
            // counts. With a null id, only the very same object counts.
            if (id != null ? id.equals(entryId) : entry == item) {
                return i;
            }
        }
        return -1;
    }
}
