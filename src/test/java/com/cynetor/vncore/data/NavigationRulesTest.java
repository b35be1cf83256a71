/*
 * The rules the directions flow rests on: the directions request built from a route spec (host
 * setting, travel mode, transit time, waypoints), the answer's status, the stadium data's validity,
 * and which routing rule fits a route.
 */
package com.cynetor.vncore.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {
    /**
     * Template for a directions spec. The first %s is the travel mode and the second is spliced in
     * after it, so it must be empty or start with a comma to keep the JSON valid.
     */
    private static final String TO_GATE = "{\"origin\": {\"location\": {\"lat\": 37.399, \"lng\": -121.975}},"
            + " \"destination\": {\"name\": \"Gate C\", \"location\": {\"lat\": 37.4019, \"lng\": -121.9688}}, \"travel_mode\": \"%s\"%s}";
    /** Three points as the directions service encodes them: (38.5,-120.2), (40.7,-120.95), (43.252,-126.453). */
    private static final String PATH = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";

    @Before
    public void setUp() {
        // Runs before each test, so every test here starts with Settings initialized for the test
        // application.
        Settings.initInstance(RuntimeEnvironment.getApplication(), "Stadium", "1.4.12");
    }

    @Test
    public void theRoutesRequestGoesToTheDirectionsHostWithTheSpecsParameters() throws Exception {
        // With no directions_host preference set, the URL uses the default host, and coordinates
        // are written with six decimals: 37.399 becomes 37.399000.
        String walking = Navigation.getRoutesUrl(spec("walking", ""));
        assertEquals("https://maps.googleapis.com/maps/api/directions/json?origin=37.399000,-121.975000&destination=37.401900,-121.968800"
                + "&sensor=true&alternatives=true&mode=walking&language=en&units=imperial&key=YOUR_GOOGLE_MAPS_API_KEY", walking);

        // The preference is committed before the second call, so that URL must use this host in
        // place of the default while the path and query keep their form.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("directions_host", "http://127.0.0.1:8123").commit();
        // The expected URL carries arrival_time=90 for a transit_time of 90000, that is the value
        // divided by 1000. The waypoint follows via:, with its colon and comma percent-encoded,
        // while optimize:true keeps its colon.
        String transit = Navigation.getRoutesUrl(spec("transit", ", \"transit_time_type\": \"arrive_by\", \"transit_time\": 90000, \"alternatives\": false,"
                + " \"waypoints\": [{\"lat\": 37.4031, \"lng\": -121.9712}]"));
        assertEquals("http://127.0.0.1:8123/maps/api/directions/json?origin=37.399000,-121.975000&destination=37.401900,-121.968800&sensor=true"
                + "&waypoints=optimize:true%7Cvia%3A37.403100%2C-121.971200&alternatives=false&mode=transit&arrival_time=90"
                + "&language=en&units=imperial&key=YOUR_GOOGLE_MAPS_API_KEY", transit);

        // A spec with an origin but no destination or mode gives null rather than a URL.
        assertNull(Navigation.getRoutesUrl(new Navigation.RouteSpec(new JSONObject("{\"origin\": {\"location\": {\"lat\": 1, \"lng\": 2}}}"))));
    }

    @Test
    public void onlyAnOkAnswerGivesRoutesAndARuleFitsOnlyARoutePassingAllItsPoints() throws Exception {
        // A status other than OK, or no status at all, makes createRoutes return null even though
        // a routes array is present.
        assertNull(Navigation.createRoutes(new JSONObject("{\"status\": \"ZERO_RESULTS\", \"routes\": []}")));
        assertNull(Navigation.createRoutes(new JSONObject("{\"routes\": []}")));

        Navigation.Routes routes = Navigation.createRoutes(new JSONObject("{\"status\": \"OK\", \"routes\": [{\"summary\": \"Fan walk\", \"legs\": [{\"steps\": ["
                + "{\"html_instructions\": \"Walk\", \"polyline\": {\"points\": \"" + PATH + "\"}}]}]}]}"));
        Navigation.Route route = routes.get(0);
        // The only step's points come from its polyline, so the size equals the count PATH
        // encodes.
        assertEquals(3, route.getSteps().get(0).getPoints().size());

        // off-path has a point that is not among PATH's three, partly has one of them and one
        // other, on-path has two of them, and empty has none.
        Navigation.StadiumData stadium = Navigation.StadiumData.create(new JSONObject("{\"destinations\": [{\"name\": \"Gate A\", \"travel_modes\": [\"walking\"],"
                + " \"location\": {\"lat\": 40.7, \"lng\": -120.95}}], \"routing_rules\": ["
                + "{\"id\": \"off-path\", \"locations\": [{\"lat\": 41.0, \"lng\": -121.0}], \"waypoints\": [{\"lat\": 41.0, \"lng\": -121.0}]},"
                + "{\"id\": \"partly\", \"locations\": [{\"lat\": 40.7, \"lng\": -120.95}, {\"lat\": 41.0, \"lng\": -121.0}]},"
                + "{\"id\": \"on-path\", \"locations\": [{\"lat\": 40.7, \"lng\": -120.95}, {\"lat\": 43.252, \"lng\": -126.453}]},"
                + "{\"id\": \"empty\", \"locations\": []}]}"));
        assertTrue(stadium.isValid());
        assertTrue(stadium.getDestinations().get(0).hasTravelMode(Navigation.TravelMode.Walk));
        assertFalse(stadium.getDestinations().get(0).hasTravelMode(Navigation.TravelMode.Drive));
        // Among the three ids only on-path fits, so a rule needs every one of its points on the
        // route.
        assertEquals("on-path", stadium.findSuitableRoutingRule(route, ids("off-path", "partly", "on-path")).getId());
        // A rule with no points, or an id with no rule, gives no match either, and the unknown id
        // raises nothing.
        assertNull(stadium.findSuitableRoutingRule(route, ids("off-path", "partly", "empty", "unknown")));

        // Data with no destinations is invalid, and create returns null for null input.
        assertFalse(Navigation.StadiumData.create(new JSONObject("{\"destinations\": []}")).isValid());
        assertNull(Navigation.StadiumData.create(null));
    }

    @Test
    public void theBuiltInEast101RuleFitsARouteThroughItsPoints() throws Exception {
        // (37.39357,-122.00456), (37.38534,-121.97908), (37.38795,-121.97588): the rule's points at five decimals
        Navigation.Routes routes = Navigation.createRoutes(new JSONObject("{\"status\": \"OK\", \"routes\": [{\"summary\": \"US-101\", \"legs\": [{\"steps\": ["
                + "{\"html_instructions\": \"Take the Lawrence Expy exit\", \"polyline\": {\"points\": \"ylfcFn_tgVlr@g~CiO_S\"}}]}]}]}"));
        // The same route fits E101-LE and not W101-LE; each lookup builds a new built-in rule set
        // with create().
        assertTrue(routes.get(0).isRoutingRuleSuitable(Navigation.RoutingRules.create().find("E101-LE")));
        assertFalse(routes.get(0).isRoutingRuleSuitable(Navigation.RoutingRules.create().find("W101-LE")));
    }

    /**
     * Builds a RouteSpec to Gate C from the template, with the given mode and extra fields.
     */
    private static Navigation.RouteSpec spec(String mode, String more) throws Exception {
        return new Navigation.RouteSpec(new JSONObject(String.format(TO_GATE, mode, more)));
    }

    /**
     * Returns the ids as an ArrayList, in the order given, for findSuitableRoutingRule.
     */
    private static ArrayList<String> ids(String... ids) {
        return new ArrayList<>(List.of(ids));
    }
}
