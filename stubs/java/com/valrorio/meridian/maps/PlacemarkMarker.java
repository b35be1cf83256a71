// Stand-in for the indoor-maps SDK's placemark marker: the marker the map view makes for each placemark of the map.
package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.Placemark;

public class PlacemarkMarker extends Marker {
    private final Placemark m_Placemark;

    public PlacemarkMarker(Placemark placemark) {
        super(placemark.getX(), placemark.getY());
        m_Placemark = placemark;
        setName(placemark.getName());
    }

    public Placemark getPlacemark() { return m_Placemark; }
}
