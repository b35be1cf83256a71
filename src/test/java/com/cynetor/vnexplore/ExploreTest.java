/*
 * From the start, the device near section 120 of the field level (or with no indoor fix): explore
 * home, top picks, POIs by category, around me, maps and levels, walking directions, picking my
 * location, crowdedness; then the rules they rest on: a category's searches merged, nearest first,
 * grouped by level.
 */
package com.cynetor.vnexplore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vnexplore.ui.ExploreAroundMePanel;
import com.cynetor.vnexplore.ui.ExploreCrowdednessPanel;
import com.cynetor.vnexplore.ui.ExploreHomeWidgetsPanel;
import com.cynetor.vnexplore.ui.ExploreLevelsPanel;
import com.cynetor.vnexplore.ui.ExploreMapsPanel;
import com.cynetor.vnexplore.ui.ExplorePOIsPanel;
import com.cynetor.vnexplore.ui.ExploreQueryLocationPanel;
import com.cynetor.vnexplore.ui.ExploreStadiumNavigatePanel;
import com.cynetor.vnexplore.ui.ExploreTopPicksPanel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Each test launches its own app on a 360 by 1400 dp screen configuration and drives it through
 * ExploreSteps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ExploreTest {
    /**
     * Stays null until a test launches, which is why stop() checks it.
     */
    private ExploreSteps app;

    private void launchNearSection120() throws Exception {
        // A non-null map id makes launch wait for both the maps and a device location before
        // returning.
        app = ExploreSteps.launch("level-1", 1200, 900);
    }

    @After
    public void stop() throws Exception {
        // app is null when no launch was made or launch threw; launch itself stops the app when it
        // fails.
        if (app != null) app.stop();
    }

    /** The texts appear on screen in this order (others may come between). */
    private void assertInOrder(String... expected) {
        List<String> texts = app.texts();
        int at = -1;
        for (String text : expected) {
            // Each search looks only past the previous match, so repeated labels such as "0 min"
            // are checked in turn. For example, with texts [A, X, B] and expected A then B: A is
            // found at 0, so at becomes 0; B is then found at index 1 of [X, B], so at becomes 2.
            int next = texts.subList(at + 1, texts.size()).indexOf(text);
            assertTrue(text + " not after " + (at < 0 ? "start" : texts.get(at)) + " in " + texts, next >= 0);
            at += next + 1;
        }
    }

    @Test
    public void exploreHomeOffersItsActions() throws Exception {
        launchNearSection120();
        // Opens the explore home directly through the UI config action, with no JSON parameter.
        app.open("explore", null, ExploreHomeWidgetsPanel.class);
        app.waitShows("Top picks", "Restrooms", "Around me", "Stadium maps", "How crowded is it?", "Find my friends");
        // tapWidget clicks the first action of the row that shows this title.
        app.tapWidget("Top picks");
        app.waitFor(ExploreTopPicksPanel.class);
    }

    @Test
    public void topPicksByLevelNearestFirst() throws Exception {
        launchNearSection120();
        app.open("explore_top_picks", null, ExploreTopPicksPanel.class);
        app.waitShows("Lighthouse Lounge");
        // Each minute label follows the rows it covers, so its position marks where one distance
        // group ends.
        assertInOrder("Field Level", "Taco Town", "0 min", "Team Store", "Burger Barn", "Anchor Bar", "1 min",
                "Club Level", "Lighthouse Lounge", "0 min", "Club Kitchen", "1 min");
        // Exactly one search with this query may reach the server. A repeated search would fail
        // the count.
        assertEquals(1, app.requests("GET /es/poi/stadium/_search?q=top_pick:true").size());
        app.tapText("Team Store");
        app.waitFor(ExploreStadiumNavigatePanel.class);
        app.waitShows("Team Store", "Min Arrival");
    }

    @Test
    public void restroomsOfAllKindsNearestFirstByLevel() throws Exception {
        launchNearSection120();
        // open turns this JSON text into the action's parameter object.
        app.open("explore_poi", "{\"placemark_type\": \"restroom\"}", ExplorePOIsPanel.class);
        app.waitShows("Club Restrooms 204");
        assertInOrder("Restroom", "Field Level", "Women's Restroom 120", "Men's Restroom 118", "Restrooms 104",
                "Club Level", "Club Restrooms 204");
    }

    @Test
    public void foodMergesStandsCartsAndBarsGroupedByLevel() throws Exception {
        launchNearSection120();
        app.open("explore_poi", "{\"placemark_type\": \"restaurant\"}", ExplorePOIsPanel.class);
        app.waitShows("Club Kitchen");
        // Lighthouse Lounge (one level up) is nearer than Burger Barn, yet listed under its own level.
        assertInOrder("Field Level", "Taco Town", "Dockside Dogs Cart", "Burger Barn", "Anchor Bar",
                "Club Level", "Lighthouse Lounge", "Club Kitchen");
        // Team Store and Pennant Cart are left out of the food list.
        assertTrue(!app.shows("Team Store") && !app.shows("Pennant Cart"));
    }

    @Test
    public void categoryWithNothingAroundSaysSo() throws Exception {
        launchNearSection120();
        app.open("explore_poi", "{\"placemark_type\": \"museum\"}", ExplorePOIsPanel.class);
        // The empty-result message repeats the category name exactly as the parameter gives it.
        app.waitShows("There are no museum around your location.");
    }

    @Test
    public void anUnknownCategoryOpensNothing() throws Exception {
        launchNearSection120();
        // The panel on top before the action is kept, so it can be compared by identity
        // afterwards.
        ContentPanel home = app.top();
        app.main().processCommandAction("explore_poi", new JSONObject("{\"placemark_type\": \"volcano\"}"), null);
        // The test waits for animation to end so that any push would have finished. The same panel
        // on top then shows nothing was opened.
        app.waitUntil(() -> !app.main().getContentPanelStack().animating());
        assertSame(home, app.top());
    }

    @Test
    public void aroundMeNearestRestroomsAndStandsWithTheirLines() throws Exception {
        launchNearSection120();
        app.open("explore_around_me", null, ExploreAroundMePanel.class);
        app.waitShows("Around You", "Taco Town", "Burger Barn", "Club Kitchen");
        // The line labels and the "Near Section" text come from the same list rows as the stand
        // names.
        assertTrue(app.shows("Moderate Line") && app.shows("Short Line") && app.shows("Near Section 122"));
        assertTrue(!app.shows("Dockside Dogs Cart"));
        app.tapText("Taco Town");
        // Tapping a stand is proven to work by the menu request for that stand showing up in the
        // server log.
        app.waitUntil(() -> !app.requests("GET /v3/stands/stand-taco/stand_menus.json").isEmpty());
    }

    @Test
    public void mapsAndLevels() throws Exception {
        launchNearSection120();
        ExploreMapsPanel maps = app.open("explore_stadium_maps", null, ExploreMapsPanel.class);
        app.waitShows("Field Level");
        // The level chooser is a clickable ImageView that is a direct child of the maps panel.
        app.find(ImageView.class, v -> v.getParent() == maps && v.hasOnClickListeners()).performClick();
        app.waitFor(ExploreLevelsPanel.class);
        // "You are here" marks the level where the device is.
        app.waitShows("CHOOSE A LEVEL", "Parking Lots", "Field Level", "You are here", "Club Level");
        app.tapText("Club Level");
        app.waitFor(ExploreMapsPanel.class);
        app.waitShows("Club Level");
        // A place on the map leads to walking directions to it.
        app.tapPlacemark("Club Kitchen");
        app.waitFor(ExploreStadiumNavigatePanel.class);
        app.waitShows("Club Kitchen", "Min Arrival");
    }

    @Test
    public void walkingDirectionsToAPlace() throws Exception {
        launchNearSection120();
        app.open("explore", null, ExploreHomeWidgetsPanel.class);
        app.waitShows("Walking directions");
        app.tapWidget("Walking directions");
        app.waitFor(ExploreStadiumNavigatePanel.class);
        app.waitShows("First Aid 110", "1 Min Arrival");
        // The destination is fetched by a single id search.
        assertEquals(1, app.requests("GET /es/poi/stadium/_search?size=1&q=id:level-1_13").size());
    }

    @Test
    public void pickMyLocationOnTheMapWhenTheVenueCannotTell() throws Exception {
        // A null map id means there is no indoor fix, so launch waits only for the maps.
        app = ExploreSteps.launch(null, 0, 0);
        // Without a location, the top picks action first opens a panel that asks for one.
        app.open("explore_top_picks", null, ExploreQueryLocationPanel.class);
        app.tapText("Select a Point of Interest");
        app.waitFor(ExploreMapsPanel.class);
        app.waitShows("Field Level");
        // The tapped placemark becomes the device's location, and the requested top picks then
        // open.
        app.tapPlacemark("Gate B");
        app.waitFor(ExploreTopPicksPanel.class);
        app.waitShows("Lighthouse Lounge");
        assertInOrder("Field Level", "Taco Town", "Team Store", "Burger Barn", "Anchor Bar", "Club Level");
    }

    @Test
    public void crowdingOfAPlaceOnTheMap() throws Exception {
        launchNearSection120();
        // With the crowdedness flag, tapping a placemark opens its crowdedness panel instead of
        // directions.
        app.open("explore_stadium_maps", "{\"crowdedness\": true}", ExploreMapsPanel.class);
        app.waitShows("Field Level");
        app.tapPlacemark("Burger Barn");
        app.waitFor(ExploreCrowdednessPanel.class);
        app.waitShows("Walk-up: Moderate Line", "Express: Short Line");
        app.tapText("Get Directions >");
        app.waitFor(ExploreStadiumNavigatePanel.class);
        app.waitShows("Burger Barn", "Min Arrival");
    }
}
