package com.pelvinex.checkout.cards;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.pelvinex.checkout.model.GooglePlacesAutocompleteResponse;

import java.util.List;

/**
 * Serves items from its own predictions list instead of ArrayAdapter's internal storage.
 */
public final class AutocompleteAdapter extends ArrayAdapter {
  //Holds autocomplete prediction objects.
  private List<GooglePlacesAutocompleteResponse.GoogleAutocompletePredictions> predictions;


  public AutocompleteAdapter(Context context, int resource) {
    super(context, resource);
  }

  @Override public final Object getItem(int position) {
    // Returns null until predictions are set; the position must lie within the list.
    return predictions != null ? predictions.get(position)
        : null;
  }

  @Override public final int getCount() {
    // Zero before the first setPredictions, so the drop-down shows nothing.
    return predictions != null ? predictions.size() : 0;
  }

  /*
	 * In order to provide the AutoCompleteAdapter with an items for the result drop-down list
	 * we pass a list of Autocompleteprediction items.
	 */
  public final void setPredictions(List<GooglePlacesAutocompleteResponse.GoogleAutocompletePredictions> predictions) {
    // Keeps the caller's list itself, not a copy.
    this.predictions = predictions;
    this.notifyDataSetChanged();
  }
}
