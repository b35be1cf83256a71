// Stand-in for the indoor-maps SDK's route step: a straight walk on one map, its length in metres and its instruction.
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

public class RouteStep {
    private final EditorKey m_Map;
    private final PointF m_From;
    private final PointF m_To;
    private final String m_Instructions;
    private final double m_Distance;

    RouteStep(EditorKey map, PointF from, PointF to, double distance, String instructions) {
        m_Map = map;
        m_From = from;
        m_To = to;
        m_Distance = distance;
        m_Instructions = instructions;
    }

    public double getDistance() { return m_Distance; }

    /** The map this step is on (read by the map view stand-in). */
    public EditorKey getMap() { return m_Map; }
    public PointF getFrom() { return m_From; }
    public PointF getTo() { return m_To; }
    public String getInstructions() { return m_Instructions; }
}
