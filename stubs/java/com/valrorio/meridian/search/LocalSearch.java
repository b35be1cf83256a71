// Stand-in for the indoor-maps SDK's local search: answers queries such as "type:restaurant", "type:bar AND NOT
// custom_1:cart" or "id:a OR id:b" (terms "field:value" over the placemark JSON, joined by OR / AND / AND NOT) from the
// venue's placemarks, GET {APIBaseUri}/api/placemarks?appid= (a JSON list of {"id": "<map id>_<n>", "map_id", "name",
// "type", "type_name", "x", "y", ...}), with the maps of GET {APIBaseUri}/api/maps?appid= for scale and levels (both
// shapes in full in internal/Venue). Each result carries its walking time from the search location (straight line plus
// level changes, at walking or accessible speed), nearest first.
package com.valrorio.meridian.search;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.Venue;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.directions.TransportType;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalSearch {
    public interface LocalSearchListener {
        void onSearchComplete(LocalSearchResponse response);
        void onSearchError(Throwable error);
    }

    public static class Builder {
        private EditorKey m_App;
        private LocalSearchListener m_Listener;
        private MeridianLocation m_Location;
        private TransportType m_TransportType = TransportType.WALKING;
        private String m_Query;

        public Builder setApp(EditorKey app) { m_App = app; return this; }
        public Builder setListener(LocalSearchListener listener) { m_Listener = listener; return this; }
        public Builder setLocation(MeridianLocation location) { m_Location = location; return this; }
        public Builder setTransportType(TransportType type) { m_TransportType = type; return this; }
        public Builder setQuery(String query) { m_Query = query; return this; }

        public LocalSearch build() {
            return new LocalSearch(this);
        }
    }

    private final EditorKey m_App;
    private final LocalSearchListener m_Listener;
    private final MeridianLocation m_Location;
    private final TransportType m_TransportType;
    private final String m_Query;
    private boolean m_Canceled = false;

    private LocalSearch(Builder b) {
        m_App = b.m_App;
        m_Listener = b.m_Listener;
        m_Location = b.m_Location;
        m_TransportType = b.m_TransportType;
        m_Query = b.m_Query;
    }

    public void start() {
        Venue.load(m_App, new Venue.Answer<Venue>() {
            @Override
            public void onAnswer(Venue venue) {
                if (m_Canceled) return;
                List<LocalSearchResult> results = new ArrayList<>();
                for (Venue.Entry e : venue.placemarks) {
                    if (!matches(e.data, m_Query)) continue;
                    long time = 0;
                    if (m_Location != null && m_Location.getMap() != null) {
                        double m = venue.meters(m_Location.getMap().getId(), m_Location.getPoint(), e.mapId,
                                new PointF(e.placemark.getX(), e.placemark.getY()));
                        time = Math.round(Venue.travelSeconds(m, m_TransportType) * 1000);
                    }
                    results.add(new LocalSearchResult(e.placemark, time));
                }
                Collections.sort(results, (a, b) -> Long.compare(a.getTime(), b.getTime()));
                if (m_Listener != null) m_Listener.onSearchComplete(new LocalSearchResponse(results));
            }

            @Override
            public void onError(Throwable error) {
                if (!m_Canceled && m_Listener != null) m_Listener.onSearchError(error);
            }
        });
    }

    public void cancel() {
        m_Canceled = true;
    }

    /** True when any OR-alternative has all its AND terms hold; an empty query matches nothing. */
    static boolean matches(JSONObject data, String query) {
        if (query == null || query.trim().isEmpty()) return false;
        for (String alternative : query.trim().split("\\s+OR\\s+")) {
            boolean all = true;
            for (String term : alternative.split("\\s+AND\\s+")) {
                term = term.trim();
                boolean negate = term.startsWith("NOT ");
                if (negate) term = term.substring(4).trim();
                int colon = term.indexOf(':');
                boolean holds = colon > 0 && data.optString(term.substring(0, colon)).equalsIgnoreCase(term.substring(colon + 1));
                if (holds == negate) {
                    all = false;
                    break;
                }
            }
            if (all) return true;
        }
        return false;
    }
}
