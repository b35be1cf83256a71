// Stand-in for the indoor-maps SDK's search answer: the results found.
package com.valrorio.meridian.search;

import java.util.List;

public class LocalSearchResponse {
    private final List<LocalSearchResult> m_Results;

    LocalSearchResponse(List<LocalSearchResult> results) {
        m_Results = results;
    }

    public List<LocalSearchResult> getResults() { return m_Results; }
}
