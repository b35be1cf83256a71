// Stand-in for the indoor-maps SDK's location fix: a point on a map with the time it was taken.
package com.valrorio.meridian.location;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;
import java.util.Date;

public class MeridianLocation implements Serializable {
    private static final long serialVersionUID = 1L;
    private EditorKey m_Map;
    private float m_X;
    private float m_Y;
    private Date m_Timestamp = new Date();

    public MeridianLocation() {
    }

    MeridianLocation(EditorKey map, float x, float y) {
        m_Map = map;
        m_X = x;
        m_Y = y;
    }

    public EditorKey getMap() { return m_Map; }
    public void setMap(EditorKey map) { m_Map = map; }
    public PointF getPoint() { return new PointF(m_X, m_Y); }

    public void setPoint(PointF point) {
        m_X = point.x;
        m_Y = point.y;
    }

    public Date getTimestamp() { return m_Timestamp; }
    public long getAgeMillis() { return System.currentTimeMillis() - m_Timestamp.getTime(); }

    @Override
    public String toString() {
        return "MeridianLocation[" + (m_Map != null ? m_Map.getId() : null) + " (" + m_X + "," + m_Y + ")]";
    }
}
