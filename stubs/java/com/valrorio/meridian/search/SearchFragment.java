// Stand-in for the indoor-maps SDK's search screen: lists (through the given SearchResultAdapter) the results of a
// LocalSearch for its arguments "app_id" and "query"; a tapped row goes to the activity, an OnSearchResultSelectedListener.
package com.valrorio.meridian.search;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrorio.meridian.editor.EditorKey;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements LocalSearch.LocalSearchListener {
    public interface OnSearchResultSelectedListener {
        void onSearchResultSelected(LocalSearchResult result);
    }

    final List<LocalSearchResult> m_Results = new ArrayList<>();
    private SearchResultAdapter m_Adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        m_Adapter = new SearchResultAdapter(this, getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, m_Results);
        list.setAdapter(m_Adapter);
        list.setOnItemClickListener(new SearchResultClickListener(this));
        Bundle args = getArguments();
        if (args != null && args.getString("app_id") != null) {
            new LocalSearch.Builder().setApp(new EditorKey(args.getString("app_id"))).setQuery(args.getString("query"))
                    .setListener(this).build().start();
        }
        return list;
    }

    @Override
    public void onSearchComplete(LocalSearchResponse response) {
        m_Results.clear();
        m_Results.addAll(response.getResults());
        if (m_Adapter != null) m_Adapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchError(Throwable error) {
        m_Results.clear();
        if (m_Adapter != null) m_Adapter.notifyDataSetChanged();
    }
}
