// Stand-in for the indoor-maps SDK's map marker: a named point on the map, drawn as its bitmap (or a dot when it has none).
package com.valrorio.meridian.maps;

import android.graphics.Bitmap;
import android.view.View;

public class Marker {
    float m_X;
    float m_Y;
    View m_View;
    private String m_Name;
    boolean m_ShowsCallout = true;

    protected Marker(float x, float y) {
        m_X = x;
        m_Y = y;
    }

    /** The image drawn for this marker; null draws a dot. */
    public Bitmap getBitmap() {
        return null;
    }

    public String getName() { return m_Name; }
    public void setName(String name) { m_Name = name; }

    public void setPosition(float x, float y) {
        m_X = x;
        m_Y = y;
        if (m_View != null) m_View.invalidate();
    }

    public void setShowsCallout(boolean showsCallout) { m_ShowsCallout = showsCallout; }
}
