// Stand-in for the indoor-maps SDK's directions answer: the routes found.
package com.valrorio.meridian.maps.directions;

import java.util.List;

public class DirectionsResponse {
    private final List<Route> m_Routes;

    DirectionsResponse(List<Route> routes) {
        m_Routes = routes;
    }

    public List<Route> getRoutes() { return m_Routes; }
}
