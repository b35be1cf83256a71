/*
 * From the start: directions to the stadium (travel mode, destination, routes from the directions
 * stand-in, the route map and its steps) and the route to my seat (the seat asked for, reported,
 * and the indoor route to it).
 */
package com.cynetor.stadium.ui.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.cynetor.stadium.AppStart;
import com.cynetor.stadium.PlayServicesOnDevice;
import com.cynetor.stadium.ShellSteps;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.ui.core.ContentPanel;
import android.widget.EditText;
import com.google.gson.JsonObject;
import com.valrorio.meridian.location.MeridianLocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE, shadows = PlayServicesOnDevice.class)
public class NavigationTest {
    private ShellSteps m_Steps;

    @After
    public void tearDown() {
        MeridianLocationManager.setDeviceLocation(null, 0, 0);
        m_Steps.stop();
    }

    @Test
    public void directionsToTheStadiumRunFromTravelModeToTheRouteStepsOnTheMap() throws Exception {
        // The device's part: location allowed, then a fix a few blocks from the stadium.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        m_Steps = ShellSteps.launch();
        AppStart.fixNearTheStadium();

        m_Steps.menu("Directions to Harbor Field");
        m_Steps.waitFor(NavTravelModesPanel.class);
        m_Steps.tap("Walk");
        m_Steps.waitFor(NavDestinationsPanel.class);
        m_Steps.waitShows("Select Destination", "Gates", "Gate A", "Gate C");
        assertTrue(!m_Steps.start.texts().contains("Lot 1"));
        m_Steps.tap("Gate C");
        m_Steps.waitFor(NavRoutesPanel.class);
        m_Steps.waitShows("Select Route", "Stadium Way");
        assertTrue(m_Steps.start.server.log().stream().anyMatch(r -> r.startsWith(
                "GET /maps/api/directions/json?origin=37.399000,-121.975000&destination=37.401900,-121.968800&sensor=true") && r.contains("mode=walking")));

        m_Steps.tap("Stadium Way");
        NavRoutePanel map = m_Steps.waitFor(NavRoutePanel.class);
        assertEquals(2, map.m_Route.getSteps().size());
        // The steps list (the header's menu button opens it where a flavor shows that button; this
        // flavor's header has only the back button there).
        map.m_StepDetailsListener.onClick(map);
        m_Steps.waitFor(NavRouteStepsPanel.class);
        m_Steps.waitShows("Head toward the stadium", "Continue to your destination");
        // A step picked there is previewed on the route map (whose map is not ready on this device).
        m_Steps.tap("Continue to your destination");
        assertEquals(map, m_Steps.waitFor(NavRoutePanel.class));
        assertEquals(1, map.m_PreviewStepIndex);
        m_Steps.waitShows("Continue to your destination");
    }

    @Test
    public void theRouteToMySeatAsksForTheSeatReportsItAndRoutesThere() throws Exception {
        MeridianLocationManager.setDeviceLocation("level-1", 800, 600);
        m_Steps = ShellSteps.launch();
        m_Steps.menu("Route to my seat");
        NavSeatPanel route = m_Steps.waitFor(NavSeatPanel.class);
        m_Steps.waitShows("Please confirm your seat", "SECTION");
        EditText section = find(m_Steps.start.activity.getWindow().getDecorView(), EditText.class);
        ShellSteps.until(section::isShown);
        section.setText("112");
        // The section's rows and seats arrive: the pickers show.
        m_Steps.waitShows("ROW", "SEAT");
        m_Steps.click("Save My Location");

        ShellSteps.until(() -> m_Steps.stored("shell_seat_reports", com.cynetor.vncore.data.User.getInstance().getUserUUID()) != null);
        JsonObject reported = m_Steps.stored("shell_seat_reports", com.cynetor.vncore.data.User.getInstance().getUserUUID());
        assertEquals("seat-112-A-1", reported.get("seat_uuid").getAsString());
        assertEquals("navigation", reported.get("seat_type").getAsString());
        assertEquals("112", Stadium.getInstance().getSeat().getSection());
        // The indoor route from where the device is to the seat, with its arrival estimate.
        m_Steps.waitShows("1 Min Arrival");
        assertEquals(route, m_Steps.top());
    }

    private static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
