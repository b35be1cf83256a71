// Stand-in for the indoor-maps SDK's directions: a plain straight-line route from source to destination read from the
// venue (see internal/Venue for the JSON). On one map it is one step; across maps the first step walks to the nearest
// level change (elevator, escalator or stairs placemark; elevator only for accessible paths) and the second continues
// from that spot on the destination's map. Time is the distance at walking (or accessible) speed.
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.Venue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Directions {
    public interface DirectionsRequestListener {
        void onDirectionsRequestStart();
        void onDirectionsRequestComplete(DirectionsResponse response);
        void onDirectionsRequestError(Throwable error);
        void onDirectionsRequestCanceled();
    }

    public static class Builder {
        private EditorKey m_AppKey;
        private DirectionsSource m_Source;
        private DirectionsDestination m_Destination;
        private DirectionsRequestListener m_Listener;
        private TransportType m_TransportType = TransportType.WALKING;

        public Builder setAppKey(EditorKey appKey) { m_AppKey = appKey; return this; }
        public Builder setSource(DirectionsSource source) { m_Source = source; return this; }
        public Builder setDestination(DirectionsDestination destination) { m_Destination = destination; return this; }
        public Builder setListener(DirectionsRequestListener listener) { m_Listener = listener; return this; }
        public Builder setTransportType(TransportType type) { m_TransportType = type; return this; }

        public Directions build() {
            return new Directions(this);
        }
    }

    private final EditorKey m_AppKey;
    private final DirectionsSource m_Source;
    private final DirectionsDestination m_Destination;
    private final DirectionsRequestListener m_Listener;
    private final TransportType m_TransportType;

    private Directions(Builder b) {
        m_AppKey = b.m_AppKey;
        m_Source = b.m_Source;
        m_Destination = b.m_Destination;
        m_Listener = b.m_Listener;
        m_TransportType = b.m_TransportType;
    }

    public void calculate() {
        if (m_Listener != null) m_Listener.onDirectionsRequestStart();
        Venue.load(m_AppKey, new Venue.Answer<Venue>() {
            @Override
            public void onAnswer(Venue venue) {
                Endpoint.Resolved from = m_Source.resolve(venue);
                Endpoint.Resolved to = m_Destination.resolve(venue);
                if (from == null || to == null) {
                    onError(new IllegalArgumentException("Unknown placemark for directions"));
                    return;
                }
                Route route = route(venue, from, to);
                if (m_Listener != null) m_Listener.onDirectionsRequestComplete(new DirectionsResponse(Collections.singletonList(route)));
            }

            @Override
            public void onError(Throwable error) {
                if (m_Listener != null) m_Listener.onDirectionsRequestError(error);
            }
        });
    }

    private Route route(Venue venue, Endpoint.Resolved from, Endpoint.Resolved to) {
        String toName = (to.name != null) ? to.name : "your destination";
        List<RouteStep> steps = new ArrayList<>();
        PointF start = from.point;
        if (!from.map.getId().equalsIgnoreCase(to.map.getId())) {
            Venue.Entry via = nearestLevelChange(venue, from);
            if (via != null) {
                start = new PointF(via.placemark.getX(), via.placemark.getY());
                steps.add(new RouteStep(from.map, from.point, start,
                        venue.meters(from.map.getId(), from.point, from.map.getId(), start), "Walk to " + via.placemark.getName()));
            }
            Venue.Map level = venue.map(to.map.getId());
            toName = "Go to " + (level != null && level.levelLabel != null ? level.levelLabel : "the destination level") + ", then to " + toName;
        } else {
            toName = "Walk to " + toName;
        }
        steps.add(new RouteStep(to.map, start, to.point, venue.meters(from.map.getId(), start, to.map.getId(), to.point), toName));
        double meters = 0;
        for (RouteStep s : steps) meters += s.getDistance();
        return new Route(steps, Venue.travelSeconds(meters, m_TransportType));
    }

    private Venue.Entry nearestLevelChange(Venue venue, Endpoint.Resolved from) {
        List<String> types = (m_TransportType == TransportType.ACCESSIBLE)
                ? Collections.singletonList("elevator") : Arrays.asList("elevator", "escalator", "stairs");
        Venue.Entry best = null;
        double bestD = Double.MAX_VALUE;
        for (Venue.Entry e : venue.placemarks) {
            if (!types.contains(e.type) || !e.mapId.equalsIgnoreCase(from.map.getId())) continue;
            double d = Math.hypot(e.placemark.getX() - from.point.x, e.placemark.getY() - from.point.y);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }
}
