// Stand-in internals of the indoor-maps SDK's directions: one end of a route, a placemark key or a point on a map.
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.Venue;

abstract class Endpoint {
    final EditorKey m_PlacemarkKey;
    final EditorKey m_Map;
    final PointF m_Point;

    Endpoint(EditorKey placemarkKey, EditorKey map, PointF point) {
        m_PlacemarkKey = placemarkKey;
        m_Map = map;
        m_Point = point;
    }

    /** The map and point of this end, from the venue's placemarks for a placemark key; null when unknown. */
    Resolved resolve(Venue venue) {
        if (m_PlacemarkKey == null) return new Resolved(m_Map, m_Point, null);
        Venue.Entry e = venue.placemark(m_PlacemarkKey.getId());
        if (e == null) return null;
        return new Resolved(e.placemark.getKey().getParent(), new PointF(e.placemark.getX(), e.placemark.getY()), e.placemark.getName());
    }

    static final class Resolved {
        final EditorKey map;
        final PointF point;
        final String name;

        Resolved(EditorKey map, PointF point, String name) {
            this.map = map;
            this.point = point;
            this.name = name;
        }
    }
}
