// Stand-in for the indoor-maps SDK's directions source: a placemark key or a point on a map.
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

public class DirectionsSource extends Endpoint {
    private DirectionsSource(EditorKey placemarkKey, EditorKey map, PointF point) {
        super(placemarkKey, map, point);
    }

    public static DirectionsSource forPlacemarkKey(EditorKey placemarkKey) {
        return new DirectionsSource(placemarkKey, null, null);
    }

    public static DirectionsSource forMapPoint(EditorKey map, PointF point) {
        return new DirectionsSource(null, map, point);
    }
}
