/*
 * Passes a tapped search result to the hosting activity. It reads the entry at the clicked
 * position from the fragment's m_Results. The activity must implement
 * SearchFragment.OnSearchResultSelectedListener, or the cast throws ClassCastException.
 */
package com.valrorio.meridian.search;

import android.view.View;
import android.widget.AdapterView;

class SearchResultClickListener implements AdapterView.OnItemClickListener {
    final SearchFragment searchFragment;

    SearchResultClickListener(SearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocalSearchResult result = searchFragment.m_Results.get(position);
        ((SearchFragment.OnSearchResultSelectedListener) searchFragment.getActivity()).onSearchResultSelected(result);
    }
}
