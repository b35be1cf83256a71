package com.cynetor.vngamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.ui.controls.ImageButtonControl;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterHomePanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterPeriodicPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterPlayByPlayPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterVideoPanel;
import com.google.gson.JsonParser;
import com.valrorio.meridian.location.MeridianLocationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the start: the game center, the score and its live updates, videos, play-by-play. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
    private GameSteps steps;

    @After
    public void stop() {
        if (steps != null) steps.stop();
    }

    /** The side menu's "Game center" entry (action "game"). */
    private void openGameCenter() {
        steps.main().processCommandAction("game", null, null);
        steps.waitFor(GameCenterHomePanel.class);
        steps.waitShows("TOUCHDOWN");
    }

    /** The game center shows the score, the highlights and the last plays. */
    @Test
    public void gameCenterHome() throws Exception {
        steps = GameSteps.launch(false);
        openGameCenter();
        steps.waitShows("2nd Quarter", "7:42", "3", "7", "3rd & 5 at LKS 12\n2:55 Q1");
        steps.scrollTo("A. Brooks up the middle for 4 yards");
        steps.waitShows("LAST VIDEO", "RUN +4YDS", "1st & 10 LKS 38", "A. Brooks up the middle for 4 yards");
    }

    /** The score over the game socket: a touchdown from the stadium's feed changes the score on the home screen and in the game center. */
    @Test
    public void socketUpdateChangesScore() throws Exception {
        steps = GameSteps.launch(false);
        steps.scrollTo("7:42");
        steps.waitShows("2nd Quarter", "7:42", "3", "7");
        steps.send("POST", "game/plays", "{\"play\": {\"guid\": \"p43\", \"title\": \"TOUCHDOWN\", \"description\": \"A. Brooks 34 yard run, TOUCHDOWN\","
                + " \"down\": \"2nd & 6\", \"yardline\": \"LKS 34\", \"clock\": \"6:58\", \"quarter\": 2, \"yards_gained\": 34, \"points\": 7}}");
        steps.waitShows("6:58", "3", "14");
        openGameCenter();
        steps.waitShows("6:58", "3", "14");
        steps.scrollTo("A. Brooks 34 yard run, TOUCHDOWN");
        steps.waitShows("LAST VIDEO", "TOUCHDOWN +34YDS", "A. Brooks 34 yard run, TOUCHDOWN");
    }

    /** A highlight plays its own video, at the venue only. */
    @Test
    public void highlightVideo() throws Exception {
        steps = GameSteps.launch(false);
        openGameCenter();
        steps.tap(steps.find(ImageButtonControl.class, button -> button.getTag() instanceof Game.Play && "p23".equals(((Game.Play) button.getTag()).getGuid())));
        steps.waitFor(GameCenterVideoPanel.class);
        steps.waitShowsPart("We are unable to confirm that you are at the venue");
        assertEquals(0, steps.requests("HEAD /video/"));

        MeridianLocationManager.setDeviceLocation("level-1", 800, 600);
        GameSteps.until(() -> steps.requests("HEAD /video/p23.mp4") > 0);
    }

    /** The live video, from the side menu's entry and from the game center's, plays the game's live feed. */
    @Test
    public void liveVideo() throws Exception {
        steps = GameSteps.launch(true);
        steps.main().processCommandAction("game_center_play_video", new JSONObject("{\"video_type\": \"live\"}"), null);
        steps.waitFor(GameCenterVideoPanel.class);
        GameSteps.until(() -> steps.requests("HEAD /video/live.m3u8") == 1);
        steps.back();

        openGameCenter();
        steps.scrollTo("Live video");
        steps.tap("Live video");
        steps.waitFor(GameCenterVideoPanel.class);
        GameSteps.until(() -> steps.requests("HEAD /video/live.m3u8") == 2);
    }

    /** Play-by-play heads the drives by quarter, opens the first drive, then the one tapped, then a play's video. */
    @Test
    public void playByPlayDrives() throws Exception {
        steps = GameSteps.launch(true);
        openGameCenter();
        steps.scrollTo("Play-by-play");
        steps.tap("Play-by-play");
        steps.waitFor(GameCenterPlayByPlayPanel.class);
        steps.waitShows("1ST QUARTER", "Field Goal 3:55", "LKS: 3 Plays | 54 Yards", "K. Ames up the middle for 6 yards");

        steps.tap("Field Goal 3:55");
        steps.scrollTo("Touchdown 5:10");
        steps.waitShows("Touchdown 5:10", "HBR: 3 Plays | 75 Yards");
        assertFalse(steps.start.texts().contains("K. Ames up the middle for 6 yards"));
        steps.tap("Touchdown 5:10");
        // The drive's plays come with its own request; the list is scrolled once they are in.
        steps.waitShows("M. Cole pass deep left to D. Reyes for 22 yards");
        steps.scrollTo("M. Cole pass short middle to D. Reyes for 12 yards, TOUCHDOWN");
        steps.waitShows("M. Cole pass short middle to D. Reyes for 12 yards, TOUCHDOWN");
        steps.scrollTo("In Progress 6:32");
        steps.waitShows("2ND QUARTER", "Punt 3:30", "In Progress 6:32");

        steps.tap("In Progress 6:32");
        steps.scrollTo("M. Cole pass short left to J. Finch for 32 yards");
        steps.tap("M. Cole pass short left to J. Finch for 32 yards");
        steps.waitFor(GameCenterVideoPanel.class);
        GameSteps.until(() -> steps.requests("HEAD /video/p41.mp4") > 0);
    }

    /** A drive that has gained a play since the drive list came opens with all its plays. */
    @Test
    public void playByPlayDriveAheadOfTheList() throws Exception {
        steps = GameSteps.launch(false);
        openGameCenter();
        steps.scrollTo("Play-by-play");
        steps.tap("Play-by-play");
        steps.waitFor(GameCenterPlayByPlayPanel.class);
        steps.scrollTo("In Progress 6:32");
        steps.start.server.data("game_feed").getAsJsonObject().getAsJsonArray("drives").get(3).getAsJsonObject().getAsJsonArray("plays")
                .add(JsonParser.parseString("{\"guid\": \"p43\", \"title\": \"PASS\", \"description\": \"M. Cole pass incomplete short right\", \"down\": \"2nd & 6\", \"yardline\": \"LKS 34\", \"clock\": \"7:05\", \"quarter\": 2}"));
        steps.tap("In Progress 6:32");
        // The drive's own requests end before the list is scrolled.
        steps.start.settle();
        steps.scrollTo("2nd & 6 at LKS 34");
        steps.waitShows("A. Brooks up the middle for 4 yards", "2nd & 6 at LKS 34");
    }

    /** Play-by-play for hockey: once the feed makes the game an nhl one, play-by-play lists periods, the first one open. */
    @Test
    public void playByPlayPeriods() throws Exception {
        steps = GameSteps.launch(false);
        steps.send("POST", "game/game_info", "{\"type\": \"nhl\"}");
        GameSteps.until(() -> "nhl".equals(Game.getInstance().getGameInfo().getEventType()));
        openGameCenter();
        steps.scrollTo("Play-by-play");
        steps.tap("Play-by-play");
        steps.waitFor(GameCenterPeriodicPanel.class);
        steps.waitShows("1st Period", "7 PLAYS", "K. Ames up the middle for 6 yards");
        steps.scrollTo("2nd Period");
        steps.waitShows("2nd Period", "4 PLAYS");
        steps.tap(steps.find(ImageView.class, icon -> icon.getTag() instanceof Game.Period && "2nd Period".equals(((Game.Period) icon.getTag()).getTitle())));
        steps.waitShows("R. Dale pass incomplete deep right");
        assertTrue(steps.requests("GET /game/period/period-2") > 0);
    }
}
