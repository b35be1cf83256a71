// Stand-in for the indoor-maps SDK's route: its steps, total metres and expected travel time in seconds.
package com.valrorio.meridian.maps.directions;

import java.util.List;

public class Route {
    private final List<RouteStep> m_Steps;
    private final double m_Distance;
    private final double m_ExpectedTravelTime;

    Route(List<RouteStep> steps, double expectedTravelTime) {
        m_Steps = steps;
        double d = 0;
        for (RouteStep s : steps) d += s.getDistance();
        m_Distance = d;
        m_ExpectedTravelTime = expectedTravelTime;
    }

    public List<RouteStep> getSteps() { return m_Steps; }
    public double getDistance() { return m_Distance; }
    public double getExpectedTravelTime() { return m_ExpectedTravelTime; }
}
