/*
 * Fills each search result row by letting the parent adapter inflate or recycle the view, then
 * overwriting its built-in text1 label. The label shows the placemark's name, or its type name
 * when the name is null or empty. Rows are read from the fragment's m_Results by position, not
 * from the adapter's own list, so both must stay in the same order.
 */
package com.valrorio.meridian.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Strings;

import java.util.List;

class SearchResultAdapter extends ArrayAdapter<LocalSearchResult> {
    final SearchFragment searchFragment;

    SearchResultAdapter(SearchFragment searchFragment, Context context, int resource,
                        int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
        this.searchFragment = searchFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView text1 = (TextView) view.findViewById(android.R.id.text1);

        // position indexes m_Results directly, so a list shorter than the adapter's count throws
        // IndexOutOfBoundsException.
        Placemark placemark = searchFragment.m_Results.get(position).getPlacemark();
        if (!Strings.isNullOrEmpty(placemark.getName())) {
            text1.setText(placemark.getName());
        } else {
            text1.setText(placemark.getTypeName());
        }

        return view;
    }
}
