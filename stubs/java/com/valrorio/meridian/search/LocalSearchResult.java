// Stand-in for the indoor-maps SDK's search result: a placemark and the travel time to it in milliseconds.
package com.valrorio.meridian.search;

import com.valrorio.meridian.editor.Placemark;

public class LocalSearchResult {
    private final Placemark m_Placemark;
    private final long m_Time;

    LocalSearchResult(Placemark placemark, long time) {
        m_Placemark = placemark;
        m_Time = time;
    }

    public Placemark getPlacemark() { return m_Placemark; }
    public long getTime() { return m_Time; }
}
