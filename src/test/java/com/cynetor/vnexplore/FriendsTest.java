/*
 * From the start: locate a friend who shares their position, meet up with friends at a place of
 * the venue (create, show, directions, end; accept an invitation); then their error answers.
 */
package com.cynetor.vnexplore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.vncore.data.Tracker;
import com.cynetor.vncore.data.User;
import com.cynetor.vnexplore.ui.ExploreMapsPanel;
import com.cynetor.vnexplore.ui.ExploreStadiumNavigatePanel;
import com.cynetor.vnexplore.ui.ExploreUsersPanel;
import com.cynetor.vnexplore.ui.meetup.MeetUpContactsPanel;
import com.cynetor.vnexplore.ui.meetup.MeetUpPanel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each test runs on a 360 by 1400 dp screen, launches the app itself, and checks both the screen
 * and the server's stored records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class FriendsTest {
    /** The phone's address book: two people with a number. */
    public static class Contacts extends ContentProvider {
        /**
         * Reports a successful start so the provider can be queried.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Serves the same two rows whatever the selection, arguments or sort order are.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are exactly those the caller asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            String[][] people = {{"Jamie Fox", "+1 555 0111"}, {"Riley Stone", "+1 555 0122"}};
            for (String[] person : people) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? person[1] : person[0];
                // In each row, the phone number column holds the number and every other requested
                // column holds the name. Asking for the name and number columns therefore gives,
                // for example, "Jamie Fox" and "+1 555 0111".
                cursor.addRow(row);
            }
            return cursor;
        }
        /**
         * The remaining operations are stubs that change nothing and return empty results.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Stays null until a test launches, which is why stop() checks it.
     */
    private ExploreSteps app;

    @After
    public void stop() throws Exception {
        if (app != null) app.stop();
    }

    private JsonObject tracking(String uuid) {
        // This is the server's tracking record for that user uuid. It is null when the server
        // holds none, a case the Kim test allows.
        return app.data("explore_tracking").getAsJsonObject().getAsJsonObject(uuid);
    }

    /** The row of the users list that shows this name; it leads to the map (has a tag) while that user is followed. */
    private ViewGroup row(String name) {
        // The row is the direct parent of the first TextView whose text equals the name exactly.
        return (ViewGroup) app.find(TextView.class, t -> t.getText().toString().equals(name)).getParent();
    }

    /** The tick box of the user row that shows this name. */
    private View tickBox(String name) {
        ViewGroup row = row(name);
        // The tick box is the first clickable ImageView among the row's direct children.
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof ImageView && row.getChildAt(i).hasOnClickListeners()) return row.getChildAt(i);
        throw new AssertionError("no tick box for " + name);
    }

    @Test
    public void locateAFriendWhoSharesTheirPosition() throws Exception {
        app = ExploreSteps.launch("level-1", 800, 600);
        String me = User.getInstance().getUserUUID();
        app.open("explore_user", null, ExploreUsersPanel.class);
        app.waitShows("Alex Rivera", "Sam Chen");
        // Kim Park must not appear in the users list.
        assertFalse(app.shows("Kim Park"));

        // Ticking Alex makes the app send a follow request. Success shows both as a tag on the row
        // and as a target in the server record.
        tickBox("Alex Rivera").performClick();
        app.waitUntil(() -> row("Alex Rivera").getTag() != null);
        assertEquals("user-alex", tracking(me).get("target").getAsString());
        app.tapText("Alex Rivera");
        app.waitFor(ExploreMapsPanel.class);
        app.waitShows("Field Level");
        // The first marker on the map is taken as Alex's.
        Marker alex = app.find(MapView.class, v -> true).getMarkers().get(0);
        assertEquals("Alex Rivera", alex.getName());
        // Alex walks to the Anchor Bar: the move reaches this map over the game socket.
        assertEquals(200, app.send("PUT", "api/users/user-alex/location.json", "user-alex",
                "{\"location\": {\"map_id\": \"level-1\", \"map_x\": 300, \"map_y\": 820}}"));
        // This waits for Tracker's followed user to report the map_x that was just sent (300).
        app.waitUntil(() -> Tracker.getInstance().getCurrentTrackUserData().getMapX() == 300);

        app.start.activity.onBackPressed();
        app.waitFor(ExploreUsersPanel.class);
        app.waitShows("Alex Rivera");
        // Going back to the list keeps following: the row's tag is still set.
        app.waitUntil(() -> row("Alex Rivera").getTag() != null);
        tickBox("Alex Rivera").performClick();
        // Unticking ends following on both sides: the server record loses its target and the row
        // loses its tag.
        app.waitUntil(() -> !tracking(me).has("target") && row("Alex Rivera").getTag() == null);
    }

    @Test
    public void noOneLocatesWhoDoesNotShareTheirPosition() throws Exception {
        app = ExploreSteps.launch("level-1", 800, 600);
        String me = User.getInstance().getUserUUID();
        app.open("locate_user", "{\"user_uuid\": \"user-kim\"}", ExploreMapsPanel.class);
        app.waitShows("Field Level");
        // The targets request is awaited first, so the server has answered before its record is
        // checked.
        app.waitUntil(() -> !app.requests("PUT /api/users/" + me + "/targets.json").isEmpty());
        assertTrue(tracking(me) == null || !tracking(me).has("target"));
        // No marker is drawn for a user who cannot be located.
        assertTrue(app.find(MapView.class, v -> true).getMarkers().isEmpty());
    }

    @Test
    public void createShowAndEndAMeetup() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Registers the stub address book under the contacts authority before launch, so the app
        // reads these two people.
        Robolectric.buildContentProvider(Contacts.class).create(info);
        app = ExploreSteps.launch("level-1", 800, 600);
        String me = User.getInstance().getUserUUID();

        app.open("meetup", null, MeetUpContactsPanel.class);
        app.waitShows("Jamie Fox", "Riley Stone", "Select at least one contact.");
        app.tapText("Jamie Fox");
        // The count text follows the taps: selecting one contact changes the prompt to "1 contact
        // selected."
        app.waitShows("1 contact selected.");
        app.tapText("Choose Meeting Place");
        app.waitFor(ExploreMapsPanel.class);
        app.waitShows("Field Level");
        // Picking a placemark on the map sets the meeting place and creates the meetup.
        app.tapPlacemark("Taco Town");

        app.waitFor(MeetUpPanel.class);
        app.waitShows("WHO'S IN MY MEETUP", "Jamie Fox", "+1 555 0111", "LOCATED AT Taco Town");
        JsonObject made = null;
        // Searches the server's meetups for the one owned by this device's user.
        for (JsonElement meetup : app.data("explore_meetups").getAsJsonArray())
            if (meetup.getAsJsonObject().get("owner_uuid").getAsString().equals(me)) made = meetup.getAsJsonObject();
        assertEquals("level-1_2", made.get("poi_id").getAsString());
        // The invited participant is stored by the number read from the address book.
        assertEquals("+1 555 0111", made.getAsJsonArray("participants").get(0).getAsJsonObject().get("contact").getAsString());

        app.tapText("Get Directions");
        app.waitFor(ExploreStadiumNavigatePanel.class);
        app.waitShows("Taco Town", "Min Arrival");
        // Back from the directions returns to the meetup panel, not to the contacts panel.
        app.start.activity.onBackPressed();
        app.waitFor(MeetUpPanel.class);

        app.tapText("End Meetup");
        app.waitFor(MeetUpContactsPanel.class);
        // Ending the meetup brings the server's meetup list back down to one entry.
        app.waitUntil(() -> app.data("explore_meetups").getAsJsonArray().size() == 1);
    }

    @Test
    public void acceptAnInvitationToMeetUp() throws Exception {
        app = ExploreSteps.launch("level-1", 800, 600);
        String me = User.getInstance().getUserUUID();
        // Accepting goes through the same command action that a UI config entry would run.
        app.main().processCommandAction("meetup_accept", new org.json.JSONObject("{\"meetup_uuid\": \"meetup-alex\"}"), null);
        app.waitFor(MeetUpPanel.class);
        app.waitShows("Alex Rivera", "Jordan Lee", "LOCATED AT Taco Town");
        // The server's first meetup now lists this user's uuid among those who accepted.
        assertTrue(app.data("explore_meetups").getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("accepted").toString().contains(me));
    }

    @Test
    public void anInvitationThatIsGoneSaysSo() throws Exception {
        app = ExploreSteps.launch("level-1", 800, 600);
        // The server cannot resolve this meetup uuid, so the app falls back to the contacts panel
        // with the error message.
        app.main().processCommandAction("meetup_accept", new org.json.JSONObject("{\"meetup_uuid\": \"meetup-gone\"}"), null);
        app.waitFor(MeetUpContactsPanel.class);
        app.waitShows("The meetup service could not be reached. Please try again.");
    }
}
