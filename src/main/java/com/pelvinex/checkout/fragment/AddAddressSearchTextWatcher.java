/*
 * Drives the address search field. onTextChanged shows or hides the suggestion container and asks
 * GooglePlacesHelper for autocomplete results, which feed the field's own AutocompleteAdapter.
 * afterTextChanged stores the text, runs checkSearchField in typing mode (false) and sends an
 * ADDRESS_SEARCH event.
 */
package com.pelvinex.checkout.fragment;

import android.text.Editable;
import android.view.View;

import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.cards.AutocompleteAdapter;
import com.pelvinex.checkout.model.AuthenticatedUserFlowData;
import com.pelvinex.checkout.places.GooglePlacesHelper;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.utils.SimpleTextWatcher;

final class AddAddressSearchTextWatcher
        extends SimpleTextWatcher {
    private AddAddressFragment fragment;

    AddAddressSearchTextWatcher(AddAddressFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        fragment.addressSearchText = fragment.readText(fragment.addressSearchField, fragment.addressSearchText);
        AddAddressFragment.checkSearchField(fragment, false);
        AnalyticsTracker.sendViewEvent(FlowStates.FieldChangeEvent.ADDRESS_SEARCH, fragment.analyticsContext);
    }

    /**
     * Autocomplete runs only when GooglePlacesHelper supports the current country. Otherwise
     * typing leaves the containers unchanged.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // For an unsupported country nothing here runs, so the containers stay as they were and no
        // autocomplete request is made.
        if (GooglePlacesHelper.isSupported(fragment.country)) {
            // Typing at least one character switches to suggestion mode. Clearing the field only
            // hides the suggestion list and leaves the manual entry container and line-two views
            // as they were.
            if (charSequence.length() > 0) {
                fragment.autocompleteContainer.setVisibility(View.VISIBLE);
                fragment.manualEntryContainer.setVisibility(View.GONE);
                fragment.addressLine2Field.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the hint's layout space while the second line
                // is shown without it.
                fragment.addressLine2Hint.setVisibility(View.INVISIBLE);
            } else {
                fragment.autocompleteContainer.setVisibility(View.GONE);
            }
            // The request is made even for empty text. The cast requires the search field's
            // adapter to be an AutocompleteAdapter, and the language code comes from the shared
            // flow locale.
            GooglePlacesHelper.autocompletePlaces(charSequence.toString(), fragment.country.getCode(), AuthenticatedUserFlowData.getInstance().getVisaLocale().getLanguage().getLocaleCode(), (AutocompleteAdapter) fragment.addressSearchField.getAdapter());
        }
    }
}
