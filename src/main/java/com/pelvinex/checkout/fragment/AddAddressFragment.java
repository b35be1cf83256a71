/*
 * The address form for a billing or shipping address keeps its working address as the pending
 * address in AuthenticatedUserFlowData, one slot per address type. onCreate works out the type,
 * flow and analytics context from the arguments and seeds the pending address. onCreateView binds
 * the views, attaches the listeners, and calls refreshAddressViews to copy the pending address
 * into the fields. Field values reach the String mirrors through prepareSubmit or the per-field
 * listeners, and the static checks read those mirrors. checkAndSave builds the address, stores it
 * as pending and starts the save with ShippingAddressManager; a failure comes back as
 * AddShippingAddressFailureEvent.
 */
package com.pelvinex.checkout.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.cards.AutocompleteAdapter;
import com.pelvinex.checkout.event.GooglePlacesDetailsSuccessEvent;
import com.pelvinex.checkout.event.address.AddShippingAddressFailureEvent;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.model.walletservices.external.common.Address;
import com.pelvinex.checkout.model.walletservices.external.common.NewAddress;
import com.pelvinex.checkout.places.GooglePlacesHelper;
import com.pelvinex.checkout.session.ShippingAddressManager;
import com.pelvinex.checkout.utils.Country;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.DialogFactory;
import com.pelvinex.checkout.utils.InputValidator;
import com.pelvinex.checkout.utils.KeyboardVisibilityDetector;
import com.pelvinex.checkout.utils.PhoneNumberFormatWatcher;

/**
 * The address form, for a new or edited billing or shipping address. Its listeners are the
 * top-level AddAddress*Listener and AddAddress*TextWatcher classes, which reach the form's
 * checks through the static methods below; the form itself declares no anonymous or numbered
 * classes (lambdas only).
 */
public class AddAddressFragment extends BaseCheckoutFragment {

    /**
     * Which address the form edits; billing types store into the pending billing address.
     */
    public enum AddressType {
        NEW_SHIPPING, EDIT_SHIPPING, NEW_BILLING, EDIT_BILLING
    }

    /**
     * The flow the form is part of; signup and unregsignup report the sign-up save action.
     */
    enum FlowType {
        add, edit, signup, unregsignup
    }

    /**
     * The canonical class name serves as the screen name returned by getScreenName and as the
     * prefix of the three argument keys below.
     */
    static final String SCREEN_NAME = AddAddressFragment.class.getCanonicalName();
    private static final String ARG_TYPE = SCREEN_NAME + ".type";
    private static final String ARG_MESSAGE = SCREEN_NAME + ".message";
    private static final String ARG_ID = SCREEN_NAME + ".id";

    /**
     * This is held only in the field and not in the arguments bundle. onCreate reads it once to
     * seed the pending address, so a fragment rebuilt from its arguments alone sees null here.
     */
    private NewAddress initialAddress;
    private String addressId;
    /**
     * This comes from the arguments. It decides isBillingAddress and is passed on unchanged to
     * startAddAddress when saving.
     */
    private AddressType addressType;
    /**
     * The two sign-up flows show the separate last-name field, and onCreateView, the hints and
     * checkAndSave all go by that field's visibility.
     */
    FlowType flowType;
    boolean isBillingAddress;
    AnalyticsSubject analyticsContext;
    /**
     * This is true only while refreshAddressViews or the places-details handler write fields from
     * code, so code that reads it can tell those writes from typing.
     */
    boolean suppressUpdates;

    /**
     * This starts as the activity's country or the first Country value, and afterwards changes
     * only through selectCountry. The United States checks and hints follow it.
     */
    Country country;
    /**
     * This array comes from Country.values() and also backs the spinner adapter, so a spinner
     * position is an index into it.
     */
    Country[] countries;
    /**
     * The checkbox listener keeps this in step with the default-address checkbox, and checkAndSave
     * saves it as the address's default flag.
     */
    boolean defaultAddressChecked;

    ScrollView scrollView;
    ViewGroup.MarginLayoutParams scrollParams;
    View bottomBar;
    View autocompleteContainer;
    View manualEntryContainer;
    View defaultAddressView;
    View searchInputView;
    private PhoneNumberFormatWatcher phoneFormatter;

    AutoCompleteTextView addressSearchField;
    EditText nameField, lastNameField, addressLine1Field, addressLine2Field, cityField, stateField, postalField, phoneField;
    TextView addressSearchHint, nameHint, lastNameHint, addressLine1Hint, addressLine2Hint, cityHint, stateHint, postalHint, phoneHint;
    /**
     * These hold the last values read from the fields. The checks and the save read these strings
     * rather than the views, so a field has to be read before it is checked.
     */
    String addressSearchText, nameText, lastNameText, addressLine1Text, addressLine2Text, cityText, stateText, postalText, phoneText;

    public static AddAddressFragment newInstance(NewAddress address, AddressType type) {
        // With no message, the form opens without a server error.
        return newInstance(address, type, null);
    }

    /**
     * An Address (one with an id) is edited in place; a NewAddress only prefills the form.
     */
    public static AddAddressFragment newInstance(NewAddress address, AddressType type, String message) {
        AddAddressFragment fragment = new AddAddressFragment();
        fragment.initialAddress = address;
        // Address is the NewAddress subtype that carries an id. Passing one puts the form in edit
        // mode; any other NewAddress gives a null id and add mode.
        fragment.addressId = address instanceof Address ? ((Address) address).getId() : null;
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        args.putString(ARG_MESSAGE, message);
        // The id also goes into the arguments, and onCreate takes it from there instead of from
        // the field.
        args.putString(ARG_ID, fragment.addressId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subscribesToEvents = true;
        addressType = (AddressType) getArguments().getSerializable(ARG_TYPE);
        addressId = getArguments().getString(ARG_ID);
        // Only NEW_BILLING and EDIT_BILLING count as billing; every other type, and a null type,
        // is treated as shipping.
        isBillingAddress = addressType == AddressType.NEW_BILLING || addressType == AddressType.EDIT_BILLING;
        AuthenticatedUserFlowData flowData = AuthenticatedUserFlowData.getInstance();
        // The order sets precedence. A shell account always gets unregsignup, even when editing an
        // address with an id. The id chooses between edit and add only when the user is neither a
        // shell account nor in sign-up.
        if (flowData.isShellAccount()) {
            flowType = FlowType.unregsignup;
        } else if (flowData.isSignUpFlow()) {
            flowType = FlowType.signup;
        } else {
            flowType = addressId != null ? FlowType.edit : FlowType.add;
        }
        // This depends only on the id and not on flowType. A sign-up form with no id therefore
        // reports ADD_ADDRESS.
        analyticsContext = addressId != null ? VisaFlowType.EDIT_ADDRESS : VisaFlowType.ADD_ADDRESS;
        visaFlow = analyticsContext;
        // This runs in onCreate, before onCreateView, so the refreshAddressViews call at the end
        // of onCreateView shows this address.
        if (initialAddress != null) {
            // The given address becomes the pending one, which the form shows and saves.
            setPendingAddress(initialAddress);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.com_pelvinex_checkout_fragment_add_address, container, false);
        scrollView = (ScrollView) root.findViewById(R.id.com_pelvinex_checkout_sv_add_address);
        scrollParams = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
        bottomBar = root.findViewById(R.id.com_pelvinex_checkout_ll_add_address_bottom_bar);
        autocompleteContainer = root.findViewById(R.id.com_pelvinex_checkout_ll_add_address_autocomplete);
        manualEntryContainer = root.findViewById(R.id.com_pelvinex_checkout_ll_add_address_manual_entry);
        defaultAddressView = root.findViewById(R.id.com_pelvinex_checkout_cb_add_address_default);
        addressSearchField = (AutoCompleteTextView) root.findViewById(R.id.com_pelvinex_checkout_et_add_address_search);
        searchInputView = addressSearchField;
        addressSearchHint = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_add_address_search_hint);
        nameField = (EditText) root.findViewById(R.id.com_pelvinex_checkout_et_add_address_name);
        nameHint = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_add_address_name_hint);
        lastNameField = (EditText) root.findViewById(R.id.com_pelvinex_checkout_et_add_address_last_name);
        lastNameHint = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_add_address_last_name_hint);
        addressLine1Field = (EditText) root.findViewById(R.id.com_pelvinex_checkout_et_add_address_line1);
        addressLine1Hint = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_add_address_line1_hint);
        addressLine2Field = (EditText) root.findViewById(R.id.com_pelvinex_checkout_et_add_address_line2);
        addressLine2Hint = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_add_address_line2_hint);
        cityField = (EditText) root.findViewById(R.id.com_pelvinex_checkout_et_add_address_city);
        cityHint = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_add_address_city_hint);
        stateField = (EditText) root.findViewById(R.id.com_pelvinex_checkout_et_add_address_state);
        stateHint = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_add_address_state_hint);
        postalField = (EditText) root.findViewById(R.id.com_pelvinex_checkout_et_add_address_postal);
        postalHint = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_add_address_postal_hint);
        phoneField = (EditText) root.findViewById(R.id.com_pelvinex_checkout_et_add_address_phone);
        phoneHint = (TextView) root.findViewById(R.id.com_pelvinex_checkout_tv_add_address_phone_hint);

        // Names are asked apart only in the sign-up flows, which enroll the person.
        lastNameField.setVisibility(flowType == FlowType.signup || flowType == FlowType.unregsignup ? View.VISIBLE : View.GONE);
        // The last-name hint is shown or hidden together with its field.
        lastNameHint.setVisibility(lastNameField.getVisibility());
        // Billing forms hide the default checkbox, so only a shipping address can be marked
        // default by the user.
        defaultAddressView.setVisibility(isBillingAddress ? View.GONE : View.VISIBLE);
        ((CheckBox) defaultAddressView).setOnCheckedChangeListener((button, checked) -> defaultAddressChecked = checked);

        countries = Country.values();
        // When the activity has no country, the form falls back to the first Country value.
        country = getVisaCountry() != null ? getVisaCountry() : countries[0];
        Spinner countrySpinner = (Spinner) root.findViewById(R.id.com_pelvinex_checkout_sp_add_address_country);
        // ArrayAdapter shows each Country through its toString. The adapter keeps the order of
        // countries, so spinner positions match the array.
        countrySpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, countries));

        addressSearchField.setAdapter(new AutocompleteAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line));
        addressSearchField.setOnItemClickListener(new AddAddressSuggestionClickListener(this));
        addressSearchField.addTextChangedListener(new AddAddressSearchTextWatcher(this));
        addressSearchField.setOnFocusChangeListener(new AddAddressSearchFocusListener(this));
        nameField.addTextChangedListener(new AddAddressNameTextWatcher(this));
        nameField.setOnFocusChangeListener(new AddAddressNameFocusListener(this));
        lastNameField.addTextChangedListener(new AddAddressLastNameTextWatcher(this));
        lastNameField.setOnFocusChangeListener(new AddAddressLastNameFocusListener(this));
        addressLine1Field.addTextChangedListener(new AddAddressLine1TextWatcher(this));
        addressLine1Field.setOnFocusChangeListener(new AddAddressLine1FocusListener(this));
        addressLine2Field.addTextChangedListener(new AddAddressLine2TextWatcher(this));
        addressLine2Field.setOnFocusChangeListener(new AddAddressLine2FocusListener(this));
        cityField.addTextChangedListener(new AddAddressCityTextWatcher(this));
        cityField.setOnFocusChangeListener(new AddAddressCityFocusListener(this));
        stateField.addTextChangedListener(new AddAddressStateTextWatcher(this));
        stateField.setOnFocusChangeListener(new AddAddressStateFocusListener(this));
        postalField.addTextChangedListener(new AddAddressPostalTextWatcher(this));
        postalField.setOnFocusChangeListener(new AddAddressPostalFocusListener(this));
        // The formatter starts with the initial country. selectCountry later calls setFormatType
        // on it, so the formatting follows the spinner.
        phoneFormatter = new PhoneNumberFormatWatcher(country);
        phoneField.addTextChangedListener(phoneFormatter);
        phoneField.setOnFocusChangeListener(new AddAddressPhoneFocusListener(this));
        phoneField.setOnEditorActionListener(new AddAddressPhoneEditorActionListener(this));
        // The contacts icon either asks for the contacts permission or opens the picker. Both use
        // request code 101, and onRequestPermissionsResult and onActivityResult answer them.
        root.findViewById(R.id.com_pelvinex_checkout_iv_add_address_contacts).setOnClickListener(new AddAddressContactsClickListener(this));
        root.findViewById(R.id.com_pelvinex_checkout_tv_add_address_search_again).setOnClickListener(new AddAddressSearchAgainClickListener(this));
        // Choosing manual entry swaps the containers but leaves the search text as it is.
        root.findViewById(R.id.com_pelvinex_checkout_tv_add_address_manual).setOnClickListener(v -> {
            autocompleteContainer.setVisibility(View.GONE);
            manualEntryContainer.setVisibility(View.VISIBLE);
        });
        root.findViewById(R.id.com_pelvinex_checkout_bt_add_address_save).setOnClickListener(new AddAddressSaveClickListener(this));
        // Keyboard show and hide changes go to AddAddressKeyboardListener.
        new KeyboardVisibilityDetector(root).addListener(new AddAddressKeyboardListener(this));

        // Set before the spinner listener, so the first selection callback sees the same country.
        countrySpinner.setSelection(java.util.Arrays.asList(countries).indexOf(country));
        countrySpinner.setOnItemSelectedListener(new AddAddressCountrySelectedListener(this));
        // This runs after every listener is attached and the country is set, because the choice
        // between manual entry and search, and the hints, depend on country.
        refreshAddressViews();

        bindErrorViews(root);
        bindTermsAndPrivacyLinks(root);
        // A non-empty message argument is shown as a server error as soon as the view exists.
        String message = getArguments().getString(ARG_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            showServerError(message);
        }
        // Each time the view is built, the loader is hidden and the back icon is shown and wired
        // to NavLeftListener.
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        VisaActivity.getInstance().showNavLeftActionIcon(true);
        VisaActivity.getInstance().setNavLeftListener(new NavLeftListener(this));
        return root;
    }

    @Override
    public final String getScreenName() {
        return SCREEN_NAME;
    }

    /**
     * Back: a changed form asks first; leaving drops the pending address (AddAddressDiscardListener).
     */
    @Override
    public final void navigateBack() {
        // dirty belongs to the base fragment. Both branches clear this form's pending address
        // before leaving, one after the user confirms and the other at once.
        if (dirty) {
            VisaActivity.getInstance().showAlertDialog(getActivity(), DialogFactory.DIALOG_EXIT_ADD_ADDRESS, (dialog, which) -> {
                // Reusing the discard listener clears the pending address and refreshes the views
                // the same way as elsewhere, and only then is the screen popped.
                new AddAddressDiscardListener(this).onClick(dialog, which);
                VisaActivity.getInstance().popBackOnce();
            }, null);
        } else {
            setPendingAddress(null);
            VisaActivity.getInstance().popBackOnce();
        }
    }

    /**
     * The details of a picked suggestion fill the manual fields.
     */
    public void onEventMainThread(GooglePlacesDetailsSuccessEvent event) {
        NewAddress place = event.getAddress();
        suppressUpdates = true;
        addressLine1Field.setText(place.getLine1());
        cityField.setText(place.getCity());
        stateField.setText(place.getStateProvinceCode());
        postalField.setText(place.getPostalCode());
        suppressUpdates = false;
        autocompleteContainer.setVisibility(View.GONE);
        manualEntryContainer.setVisibility(View.VISIBLE);
        // Calling prepareSubmit copies the place's values into the text mirrors, so the checks see
        // them without waiting for focus changes.
        prepareSubmit();
    }

    public void onEventMainThread(AddShippingAddressFailureEvent event) {
        // This hides the loader that checkAndSave showed. The form stays open with its values, so
        // the user can correct them and submit again.
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        showServerError(event.getErrMsg());
    }

    /**
     * Fills the form from the pending address of this form's type (empty when there is none).
     */
    final void refreshAddressViews() {
        AuthenticatedUserFlowData flowData = AuthenticatedUserFlowData.getInstance();
        NewAddress address = isBillingAddress ? flowData.getNewBillingAddress() : flowData.getNewShippingAddress();
        if (address == null) {
            // An empty NewAddress stands in when nothing is pending. Its null getters reach
            // setText, which shows null as empty text.
            address = new NewAddress();
        }
        suppressUpdates = true;
        String name = address.getPersonName() == null ? "" : address.getPersonName();
        // Worked example: "Ana Maria Silva" has its last space at index 9, so the first-name field
        // gets "Ana Maria" and the last-name field gets "Silva".
        int split = name.lastIndexOf(' ');
        // split > 0 rules out a name with no space (-1) and one that starts with a space (0). In
        // both cases the whole name goes to the first field.
        boolean twoNames = lastNameField.getVisibility() == View.VISIBLE && split > 0;
        nameField.setText(twoNames ? name.substring(0, split) : name);
        lastNameField.setText(twoNames ? name.substring(split + 1) : "");
        addressLine1Field.setText(address.getLine1());
        addressLine2Field.setText(address.getLine2());
        cityField.setText(address.getCity());
        stateField.setText(address.getStateProvinceCode());
        postalField.setText(address.getPostalCode());
        // Next, the checkbox is set from isDefault, with null taken as false. setChecked fires the
        // checkbox listener when the state changes, so defaultAddressChecked follows the loaded
        // address.
        phoneField.setText(address.getPhone());
        ((CheckBox) defaultAddressView).setChecked(Boolean.TRUE.equals(address.isDefault()));
        addressSearchField.setText("");
        suppressUpdates = false;
        // The order matters here. prepareSubmit copies the loaded values into the mirrors, and
        // only then is dirty reset, so loading an address never counts as a user change for
        // navigateBack.
        prepareSubmit();
        dirty = false;
        // This reads the mirror that prepareSubmit just filled, so it reflects the loaded address.
        boolean empty = TextUtils.isEmpty(addressLine1Text);
        // A filled address is shown for editing; an empty one starts with the search when the
        // country has suggestions.
        manualEntryContainer.setVisibility(empty && GooglePlacesHelper.isSupported(country) ? View.GONE : View.VISIBLE);
        // The suggestion container always starts hidden. The search input shows whenever the
        // manual fields are hidden.
        autocompleteContainer.setVisibility(View.GONE);
        if (TextUtils.isEmpty(addressLine2Text)) {
            hideAddressLine2();
        }
        // Hints are set last, once the text, visibility and country are in place.
        refreshHints();
    }

    final void hideAddressLine2() {
        addressLine2Field.setVisibility(View.GONE);
        addressLine2Hint.setVisibility(View.GONE);
    }

    /**
     * Reads every field into its text, as typed, before the form is checked and saved.
     */
    final void prepareSubmit() {
        // The phone is read through readPhoneText, which the listeners can also call on its own.
        readPhoneText();
        addressSearchText = readText(addressSearchField, addressSearchText);
        nameText = readText(nameField, nameText);
        lastNameText = readText(lastNameField, lastNameText);
        addressLine1Text = readText(addressLine1Field, addressLine1Text);
        addressLine2Text = readText(addressLine2Field, addressLine2Text);
        cityText = readText(cityField, cityText);
        stateText = readText(stateField, stateText);
        postalText = readText(postalField, postalText);
    }

    final void readPhoneText() {
        phoneText = readText(phoneField, phoneText);
    }

    private void refreshHints() {
        // Each hint is passed its field's current focus, the same flag the focus listeners pass
        // when focus changes.
        applyHintLabel(addressSearchField, addressSearchHint, searchHintFor(this), 0, addressSearchField.hasFocus());
        applyHintLabel(nameField, nameHint, nameHintFor(this), 0, nameField.hasFocus());
        applyHintLabel(lastNameField, lastNameHint, R.string.com_pelvinex_checkout_sup_etSignUpLastName_hint, 0, lastNameField.hasFocus());
        applyHintLabel(addressLine1Field, addressLine1Hint, addressLine1HintFor(country), 0, addressLine1Field.hasFocus());
        applyHintLabel(addressLine2Field, addressLine2Hint, R.string.com_pelvinex_checkout_et_hint_add_address_addressline2, 0, addressLine2Field.hasFocus());
        applyHintLabel(cityField, cityHint, cityHintFor(country), 0, cityField.hasFocus());
        applyHintLabel(stateField, stateHint, stateHintFor(country), 0, stateField.hasFocus());
        applyHintLabel(postalField, postalHint, postalHintFor(country), 0, postalField.hasFocus());
        applyHintLabel(phoneField, phoneHint, R.string.com_pelvinex_checkout_et_hint_add_address_phone_number, 0, phoneField.hasFocus());
    }

    private void setPendingAddress(NewAddress address) {
        // Passing null clears the pending address of this form's type.
        if (isBillingAddress) {
            AuthenticatedUserFlowData.getInstance().setNewBillingAddress(address);
        } else {
            AuthenticatedUserFlowData.getInstance().setNewShippingAddress(address);
        }
    }

    /**
     * The contact picker's answer fills the name and, when the contact has one, the phone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 101 is shared with the permission request. Only a successful pick that carries a
        // contact URI goes on.
        if (requestCode != 101 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri contact = data.getData();
        // Projection index 0 is the contact _ID and index 1 is DISPLAY_NAME. The
        // try-with-resources closes both cursors.
        try (Cursor names = getActivity().getContentResolver().query(contact, new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            if (names == null || !names.moveToFirst()) {
                // This return leaves the whole method, so prepareSubmit is skipped and the form
                // stays unchanged.
                return;
            }
            nameField.setText(names.getString(1));
            // Phone numbers are looked up by contact id, and only the first row is used. The name
            // is already set even when the contact has no number.
            try (Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{names.getString(0)}, null)) {
                if (phones != null && phones.moveToFirst()) {
                    phoneField.setText(phones.getString(0));
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure in the queries shows the contacts error dialog. prepareSubmit
            // still runs afterwards and reads whatever was set before the failure.
            VisaActivity.getInstance().showAlertDialog(getActivity(), DialogFactory.DIALOG_ADD_ADDRESS_CONTACTS_ERROR, null, null);
        }
        prepareSubmit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The length check guards the case where the request is interrupted and grantResults comes
        // back empty.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The click listener runs again now that the permission is granted, so it opens the
            // picker. Its onClick never reads the view, so null is passed.
            new AddAddressContactsClickListener(this).onClick(null);
        }
    }

    private static boolean isUnitedStates(Country country) {
        // Calling equals on the constant makes a null country count as not the United States.
        return Country.UNITED_STATES.equals(country);
    }

    private String required(String text) {
        // The result is null for valid input and otherwise the error text. markField takes it in
        // that form.
        return TextUtils.isEmpty(text) ? getString(R.string.com_pelvinex_checkout_add_address_error_required) : null;
    }

    /** A required field that in the United States must also match usPattern (else errorId). */
    private boolean checkUsFormat(EditText field, String text, String usPattern, int errorId, boolean showError) {
        String error = required(text);
        // The pattern is tested only after the field passes the required check and only in the
        // United States. String.matches must match the whole text.
        if (error == null && isUnitedStates(country) && !text.matches(usPattern)) {
            error = getString(errorId);
        }
        return markField(field, error, showError);
    }

    // ------------------------------------------------------------------------------------------
    // Accessors for the AddAddress* listeners.
    // ------------------------------------------------------------------------------------------

    /** Submit: checks every field and saves the address through the address manager. */
    static void checkAndSave(AddAddressFragment f) {
        // Every field is read first, so the checks see the current text even if a field never lost
        // focus.
        f.prepareSubmit();
        // The non-short-circuit & makes every check run and mark its field even after one fails.
        // For example, an empty city and a four-digit ZIP are both flagged on one submit.
        boolean valid = checkAddressLine1(f, true) & checkAddressLine2(f, true) & checkCity(f, true) & checkState(f, true)
                & checkPostal(f, true) & f.checkPhone(true);
        // These calls only mark their fields. Whether the save goes ahead depends on valid and the
        // base fragment's isValid.
        checkSearchField(f, true);
        checkNameField(f, true, f.nameText, f.nameField);
        if (f.lastNameField.getVisibility() == View.VISIBLE) {
            checkNameField(f, true, f.lastNameText, f.lastNameField);
        }
        if (!valid || !f.isValid()) {
            return;
        }
        // When editing, an Address carrying the same id is built so the save refers to the
        // existing record.
        NewAddress address = f.addressId != null ? new Address() : new NewAddress();
        if (f.addressId != null) {
            ((Address) address).setId(f.addressId);
        }
        // The two names are joined with one space, which is the reverse of the split in
        // refreshAddressViews: "Ana Maria" and "Silva" become "Ana Maria Silva".
        address.setPersonName(f.lastNameField.getVisibility() == View.VISIBLE ? f.nameText + " " + f.lastNameText : f.nameText);
        address.setLine1(f.addressLine1Text);
        address.setLine2(f.addressLine2Text);
        address.setCity(f.cityText);
        address.setStateProvinceCode(f.stateText);
        address.setPostalCode(f.postalText);
        address.setPhone(f.phoneText);
        // The country code comes from the spinner selection, not from any text field.
        address.setCountryCode(f.country.getCode());
        address.setDefault(f.defaultAddressChecked);
        // The address is stored as pending before the request starts, so a later
        // refreshAddressViews shows what was submitted.
        f.setPendingAddress(address);
        f.hideServerError();
        // The keyboard is hidden and the loader shown. The failure handler hides the loader again.
        VisaActivity.getInstance().showOrHideKeyboard(f.getView(), false);
        VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
        // A new address is sent with an empty id string rather than null.
        ShippingAddressManager.getInstance().startAddAddress(f.addressType, f.addressId == null ? "" : f.addressId);
    }

    /** A name field: required while it is shown. */
    static void checkNameField(AddAddressFragment f, boolean showError, String text, EditText field) {
        // A hidden name field gets a null error, which clears any mark on it.
        f.markField(field, field.getVisibility() == View.VISIBLE ? f.required(text) : null, showError);
    }

    /** Address line 1: required. */
    static boolean checkAddressLine1(AddAddressFragment f, boolean showError) {
        return f.markField(f.addressLine1Field, f.required(f.addressLine1Text), showError);
    }

    /** Address line 2: optional, within the maximum length. */
    static boolean checkAddressLine2(AddAddressFragment f, boolean showError) {
        boolean valid = TextUtils.isEmpty(f.addressLine2Text) || CheckoutTextUtils.isWithinMaxLength(f.addressLine2Text);
        return f.markField(f.addressLine2Field, valid ? null : f.getString(R.string.com_pelvinex_checkout_tv_add_address_invalid_address), showError);
    }

    /** City: required. */
    static boolean checkCity(AddAddressFragment f, boolean showError) {
        return f.markField(f.cityField, f.required(f.cityText), showError);
    }

    /** State: a two-letter code in the United States, free text elsewhere. */
    static boolean checkState(AddAddressFragment f, boolean showError) {
        // For example, "ny" passes in the United States and "New York" fails. Outside the United
        // States any non-empty text passes.
        return f.checkUsFormat(f.stateField, f.stateText, "[A-Za-z]{2}", R.string.com_pelvinex_checkout_add_address_error_state, showError);
    }

    /** While typing a valid state, any error shown goes. */
    static void clearStateError(AddAddressFragment f) {
        CheckoutTextUtils.setFieldError(f.stateField, null);
    }

    /** A valid state is kept as its upper-case code. */
    static void upperCaseState(AddAddressFragment f) {
        // Locale.US keeps the case mapping independent of the device locale. stateText must be
        // non-null here.
        f.stateText = f.stateText.toUpperCase(java.util.Locale.US);
    }

    /** Postal code: five digits (optionally plus four) in the United States, required elsewhere. */
    static boolean checkPostal(AddAddressFragment f, boolean showError) {
        // For example, "12345" and "12345-6789" pass, while "1234" and "123456" fail.
        return f.checkUsFormat(f.postalField, f.postalText, "\\d{5}(-\\d{4})?", R.string.com_pelvinex_checkout_add_address_error_postal, showError);
    }

    /** While typing a valid postal code, any error shown goes. */
    static void clearPostalError(AddAddressFragment f) {
        CheckoutTextUtils.setFieldError(f.postalField, null);
    }

    /** The search field: required while the manual fields are hidden. */
    static void checkSearchField(AddAddressFragment f, boolean showError) {
        boolean searching = f.manualEntryContainer.getVisibility() != View.VISIBLE;
        // An error is shown only while the field is in use. When manual entry is visible, its mark
        // is cleared.
        f.markField(f.addressSearchField, searching ? f.required(f.addressSearchText) : null, showError && searching);
    }

    /** Phone on focus loss: the country's dialing code is dropped, then the number is checked. */
    static void stripDialingCodeAndCheckPhone(AddAddressFragment f) {
        // An empty phone skips the stripping, and checkPhone then reports it as required.
        if (!TextUtils.isEmpty(f.phoneText)) {
            f.phoneText = CheckoutTextUtils.stripCountryCode(f.phoneText, f.country);
        }
        // The number is checked right after stripping, so the length check sees it without the
        // dialing code.
        f.checkPhone(true);
    }

    private boolean checkPhone(boolean showError) {
        // The required check comes first. The length check runs only on non-empty text.
        String error = required(phoneText);
        if (error == null && !InputValidator.isValidPhoneLength(phoneText)) {
            error = getString(R.string.com_pelvinex_checkout_add_address_error_phone);
        }
        return markField(phoneField, error, showError);
    }

    /** A newly selected country: phone format, hints and the country-dependent checks follow it. */
    static void selectCountry(AddAddressFragment f, Country country) {
        // Selecting the country already held returns at once, so the spinner's first callback for
        // the preset country changes nothing.
        if (country == f.country) {
            return;
        }
        f.country = country;
        f.phoneFormatter.setFormatType(country);
        f.refreshHints();
        // Only fields that hold text are checked again, so a country switch never flags untouched
        // fields. For example, "Bavaria" fails the United States state check, and its error clears
        // after a switch to a country with free-text states.
        if (!TextUtils.isEmpty(f.stateText)) {
            checkState(f, true);
        }
        if (!TextUtils.isEmpty(f.postalText)) {
            checkPostal(f, true);
        }
    }

    /** Clears a field. */
    static void clearField(EditText field) {
        // setText("") fires the field's text watcher like any other change.
        field.setText("");
    }

    /** The name hint: first name when the last name is asked apart, else the full name. */
    static int nameHintFor(AddAddressFragment f) {
        return f.lastNameField.getVisibility() == View.VISIBLE ? R.string.com_pelvinex_checkout_add_address_first_name_hint
                : R.string.com_pelvinex_checkout_add_address_full_name_hint;
    }

    /** The search hint, for countries with suggestions; else the line 1 hint. */
    static int searchHintFor(AddAddressFragment f) {
        return GooglePlacesHelper.isSupported(f.country) ? R.string.com_pelvinex_checkout_add_address_search_hint : addressLine1HintFor(f.country);
    }

    static int addressLine1HintFor(Country country) {
        // The hints below choose a United States wording or a general one by country.
        return isUnitedStates(country) ? R.string.com_pelvinex_checkout_add_address_street_hint : R.string.com_pelvinex_checkout_add_address_line1_hint;
    }

    static int cityHintFor(Country country) {
        return isUnitedStates(country) ? R.string.com_pelvinex_checkout_add_address_city_hint : R.string.com_pelvinex_checkout_add_address_town_hint;
    }

    static int stateHintFor(Country country) {
        return isUnitedStates(country) ? R.string.com_pelvinex_checkout_add_address_state_hint : R.string.com_pelvinex_checkout_add_address_region_hint;
    }

    static int postalHintFor(Country country) {
        return isUnitedStates(country) ? R.string.com_pelvinex_checkout_add_address_zip_hint : R.string.com_pelvinex_checkout_add_address_postal_hint;
    }
}
