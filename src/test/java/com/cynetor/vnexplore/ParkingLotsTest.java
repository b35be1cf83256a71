/*
 * From the start: the venue's parking lots, and one lot's directions with their map.
 */
package com.cynetor.vnexplore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cynetor.vncore.ui.controls.TouchImageView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vnexplore.ui.ExploreParkingLotPanel;
import com.cynetor.vnexplore.ui.ExploreParkingLotsPanel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric runs the app's panels on the JVM, and the qualifier gives every test a 360dp by
 * 1400dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ParkingLotsTest {
    /**
     * Each test assigns this on launch; it stays null when the launch throws, and the null check
     * in stop() allows for that.
     */
    private ExploreSteps app;

    @After
    public void stop() throws Exception {
        if (app != null) app.stop();
    }

    @Test
    public void parkingLotsThenOneLotsDirections() throws Exception {
        app = ExploreSteps.launch(null, 0, 0);
        app.open("explore_parking_lots", null, ExploreParkingLotsPanel.class);
        app.waitShows("Select your parking lot", "Lot A - Harbor Gate", "Lot B - Garage", "Lot C - Overflow");
        // A lot name that the venue data does not list must not appear among the lots.
        assertFalse(app.shows("Unknown lot"));
        app.tapText("Lot C - Overflow");
        // Lot C is listed, but a tap on it opens no lot panel, so the list panel stays on top.
        assertTrue(app.top() instanceof ExploreParkingLotsPanel);

        app.tapText("Lot A - Harbor Gate");
        app.waitFor(ExploreParkingLotPanel.class);
        app.waitShows("Lot A - Harbor Gate", "DIRECTIONS FROM THE", "NORTH", "SOUTH");
        // The find test accepts any view, so this waits on the first TouchImageView in the tree,
        // which is the lot's map, until its image has loaded.
        app.waitUntil(() -> app.find(TouchImageView.class, v -> true).getDrawable() != null);
        assertTrue(!app.requests("GET /content/parking_map_lot_a_north.webp").isEmpty());
        // TEXT brings up the route notes for the direction that is shown, here NORTH.
        app.tapText("TEXT");
        app.waitShows("Exit Harbor Blvd at Pier St");
        app.tapText("SOUTH");
        // Choosing SOUTH fetches that direction's own map, and the north note leaves the screen.
        app.waitUntil(() -> !app.requests("GET /content/parking_map_lot_a_south.webp").isEmpty() && !app.shows("Exit Harbor Blvd"));
    }

    @Test
    public void aLotWithoutRouteNotesHasNoNotesButton() throws Exception {
        app = ExploreSteps.launch(null, 0, 0);
        // The lot is opened by its command with the lot's uuid as JSON, skipping the list.
        app.open("explore_parking_lot", "{\"lot_uuid\": \"lot-b\"}", ExploreParkingLotPanel.class);
        app.waitShows("Lot B - Garage", "EAST");
        // Lot B has no route notes, so it shows no TEXT toggle.
        assertFalse(app.shows("TEXT"));
    }

    @Test
    public void aLotNoLongerListedOpensNothing() throws Exception {
        app = ExploreSteps.launch(null, 0, 0);
        ContentPanel home = app.top();
        // This lot uuid is not in the venue's list, and the command is sent straight to the main
        // panel.
        app.main().processCommandAction("explore_parking_lot", new JSONObject("{\"lot_uuid\": \"lot-z\"}"), null);
        app.waitUntil(() -> !app.main().getContentPanelStack().animating());
        // assertSame checks that the very same home panel instance is still on top once any
        // animation has ended, not just a panel of the same class.
        assertSame(home, app.top());
    }
}
