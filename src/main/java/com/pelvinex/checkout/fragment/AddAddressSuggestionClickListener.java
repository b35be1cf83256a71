/*
 * When an autocomplete suggestion is tapped, it hides the keyboard for the search input and asks
 * GooglePlacesHelper to fetch details for the tapped prediction.
 */
package com.pelvinex.checkout.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.pelvinex.checkout.model.GooglePlacesAutocompleteResponse;
import com.pelvinex.checkout.places.GooglePlacesHelper;

final class AddAddressSuggestionClickListener
        implements AdapterView.OnItemClickListener {
    private AddAddressFragment fragment;

    AddAddressSuggestionClickListener(AddAddressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AddAddressFragment.requireVisaActivity().showOrHideKeyboard(fragment.searchInputView, false);
        // The adapter's item at that position must be a GoogleAutocompletePredictions, or the cast
        // throws ClassCastException before any fetch.
        GooglePlacesHelper.fetchPlaceDetails((GooglePlacesAutocompleteResponse.GoogleAutocompletePredictions)adapterView.getItemAtPosition(position));
    }
}
