// Stand-in for the indoor-maps SDK's map options: which parts of the map view are hidden (the stand-in draws only
// the map label and the step label; it has no buttons or level control to hide).
package com.valrorio.meridian.maps;

public class MapOptions {
    public boolean HIDE_LEVELS_CONTROL = false;
    public boolean HIDE_LOCATION_BUTTON = false;
    public boolean HIDE_ACCESSIBILITY_BUTTON = false;
    public boolean HIDE_STEP_LABEL = false;
    public boolean HIDE_MAP_LABEL = false;
    public boolean HIDE_OVERVIEW_BUTTON = false;
}
