// Stand-in for the indoor-maps SDK's directions destination: a placemark key or a point on a map.
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

public class DirectionsDestination extends Endpoint {
    private DirectionsDestination(EditorKey placemarkKey, EditorKey map, PointF point) {
        super(placemarkKey, map, point);
    }

    public static DirectionsDestination forPlacemarkKey(EditorKey placemarkKey) {
        return new DirectionsDestination(placemarkKey, null, null);
    }

    public static DirectionsDestination forMapPoint(EditorKey map, PointF point) {
        return new DirectionsDestination(null, map, point);
    }
}
