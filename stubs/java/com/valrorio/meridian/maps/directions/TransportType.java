// Stand-in for the indoor-maps SDK's transport type: plain walking or accessible (step-free, slower) paths.
package com.valrorio.meridian.maps.directions;

public enum TransportType {
    WALKING,
    ACCESSIBLE
}
