/*
 * Builds Game's parsed types straight from JSON strings and checks the values they report,
 * including the defaults for absent fields. It also feeds the Game singleton raw socket message
 * text to check which messages change its data and reach its listeners. No server or UI is
 * involved.
 */
package com.cynetor.vncore.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules of the game data: summary and timeouts state, socket messages, drives and plays, the roster. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Test
    public void summaryKeepsMissingAndAbsentApart() throws Exception {
        // Phase -3 reads as HalfTime and clock "5" is padded to " :05"; a home section without
        // timeouts gives -1 and an absent visiting section gives 0, while home possession reads
        // true with no possession field.
        Game.GameSummary summary = new Game.GameSummary(new JSONObject("{\"phase\": -3, \"clock\": \"5\", \"home\": {\"score\": 7}}"));
        assertEquals(7, summary.getHomeScore());
        assertEquals(-1, summary.getHomeTimeouts());
        assertEquals(0, summary.getVisitingTimeouts());
        assertEquals(Game.Phase.HalfTime, summary.getPhase());
        assertTrue(summary.getHomePosession());
        assertEquals(" :05", summary.getGameClock());
        // A clock already in minutes and seconds comes back unchanged.
        assertEquals("7:42", Game.formatClock("7:42"));

        // With only a home score, or a visiting score that is an empty string, there is no data;
        // the third, with a title and both scores, has data.
        assertFalse(new Game.GameSummary2(new JSONObject("{\"home\": {\"score\": \"6\"}}")).hasData());
        assertFalse(new Game.GameSummary2(new JSONObject("{\"home\": {\"score\": \"6\"}, \"visiting\": {\"score\": \"\"}}")).hasData());
        Game.GameSummary2 summary2 = new Game.GameSummary2(new JSONObject(
                "{\"title\": \"Final\", \"home\": {\"score\": \"6\", \"show_icon\": true}, \"visiting\": {\"score\": \"3\", \"timeouts\": 2}}"));
        assertTrue(summary2.hasData());
        // show_icon marks possession, and the home side has no timeouts field, so it reports -1.
        assertTrue(summary2.getHomeTeamSummary().isPossession());
        assertEquals(-1, summary2.getHomeTeamSummary().getTimeouts());
        assertEquals(2, summary2.getVisitingTeamSummary().getTimeouts());
    }

    @Test
    public void socketMessagesGoToTheirLoaders() {
        Game game = Game.initInstance(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        game.addListener(new Game.Listener() {
            @Override public void onGameChanged() { heard.add("game"); }
            @Override public void onRecentPlaysChanged() { heard.add("plays"); }
        });

        // The summary message fires onGameChanged and the plays message onRecentPlaysChanged; the
        // non-JSON text and the update naming unknown game data fire nothing, so heard holds
        // exactly two entries.
        game.onMessage("{\"game_summary2\": {\"title\": \"2nd Quarter\", \"home\": {\"score\": \"14\"}, \"visiting\": {\"score\": \"3\"}}}");
        game.onMessage("{\"Plays\": [{\"guid\": \"p1\"}, {\"guid\": \"p2\"}]}");
        game.onMessage("not json");
        game.onMessage("{\"update\": {\"game_data\": \"no_such_data\"}}");
        assertEquals("14", game.getSummary2().getHomeTeamSummary().getScore());
        assertEquals(2, game.getRecentPlays().size());
        assertEquals("[game, plays]", heard.toString());

        // A reset sets the summary and plays back to null and the phase back to Pregame.
        game.onMessage("{\"reset\": {}}");
        assertNull(game.getSummary2());
        assertNull(game.getRecentPlays());
        assertEquals(Game.Phase.Pregame, game.getPhase());
    }

    @Test
    public void drivesAndPlays() throws Exception {
        // Drives and plays parse both when wrapped in a "Drive" or "Play" key and when bare.
        Game.Drives drives = new Game.Drives(new JSONObject("{\"drives\": [{\"Drive\": {\"guid\": \"d1\", \"end_quarter\": 2}}, "
                + "{\"guid\": \"d2\", \"plays\": [{\"guid\": \"P1\", \"yards_gained\": 0}, {\"Play\": {\"guid\": \"p2\", \"yards_gained\": null}}]}]}"));
        assertEquals(2, drives.size());
        assertEquals(2, drives.get(0).getEndQuarter());
        // A drive without plays gives null rather than an empty list, and reads as home possession
        // when no possession field is given.
        assertTrue(drives.get(0).getHomePosession());
        assertNull(drives.get(0).getPlays());
        Game.Plays plays = drives.get(1).getPlays();
        // A yards_gained of 0 stays 0, while a JSON null gives null.
        assertEquals(Integer.valueOf(0), plays.get(0).getYardsGained());
        assertNull(plays.get(1).getYardsGained());
        // "P1" and "p1" compare equal, so the guid match ignores case; a null play never matches.
        assertTrue(Game.Play.isEqual(plays.get(0), new Game.Play(new JSONObject("{\"guid\": \"p1\"}"))));
        assertFalse(Game.Play.isEqual(plays.get(0), null));

        // A "multi" feed without links gets the other feeds (by camera guid, else name), at most 4.
        JSONArray video = new JSONArray("[{\"name\": \"multi\"}, {\"name\": \"main\", \"camera_guid\": \"c1\", \"url\": \"u1\", \"video_url\": \"u2\"}, "
                + "{\"name\": \"endzone\"}, {}, {\"name\": \"a\"}, {\"name\": \"b\"}, {\"name\": \"c\"}]");
        Game.Play play = new Game.Play(new JSONObject().put("guid", "p3").put("video", video));
        // Trace of the links: main gives its camera guid c1, endzone has none so gives its name,
        // the empty entry adds no link, then a and b fill the four and c is left out.
        Game.VideoLinks links = play.getVideos().get(0).getVideoLinks();
        assertTrue(play.getVideos().get(0).isMulti());
        assertEquals(4, links.size());
        assertEquals("c1", links.get(0).getGuid());
        assertEquals("endzone", links.get(1).getGuid());
        assertEquals("b", links.get(3).getGuid());
        // The second feed's video URL comes from its url field, u1, not from video_url.
        assertEquals("u1", play.getVideos().get(1).getVideoUrl());
    }

    @Test
    public void liveAndRedzoneFeedsAreFoundPastAFeedWithoutName() throws Exception {
        // The first feed, having no name, is passed over for the one named Live; with no redzone
        // feed the redzone URL is null.
        Game.GameInfo info = new Game.GameInfo(new JSONObject("{\"live_video\": [{\"url\": \"u0\"}, {\"name\": \"Live\", \"url\": \"u1\"}]}"));
        assertEquals("u1", info.getLiveVideoUrl());
        assertNull(info.getRedzoneVideoUrl());
    }

    @Test
    public void rosterSortsByNumberAndTypesPositions() throws Exception {
        Game.initInstance(RuntimeEnvironment.getApplication());
        Game.Roster roster = new Game.Roster(new JSONObject("{\"home_players\": [{\"number\": \"12A\"}, {\"number\": \"12\"}, {\"number\": \"A\"}, "
                + "{\"number\": \"3\", \"position\": \"QB/K\", \"status\": \"Injured\", \"last\": \"Cole\", \"lastName\": \"Coleman\"}]}"));
        List<String> numbers = new ArrayList<>();
        for (Game.Player player : roster.getHomeTeam()) numbers.add(player.getNumber());
        // Numbers sort by their numeric part, with the non-numeric "A" first and "12" before
        // "12A"; a missing visiting list gives an empty team rather than null.
        assertEquals("[A, 3, 12, 12A]", numbers.toString());
        assertEquals(0, roster.getVisitingTeam().size());

        Game.Player qb = roster.getHomeTeam().get(1);
        assertEquals(Game.PlayerStatus.Injured, qb.getStatus());
        // lastName wins over last when both are present.
        assertEquals("Coleman", qb.getLastName());
        // The two-part position QB/K counts as both offence and special teams, but not defence.
        assertTrue(qb.isPlayerType(Game.PlayerType.Offence));
        assertTrue(qb.isPlayerType(Game.PlayerType.SpecialTeams));
        assertFalse(qb.isPlayerType(Game.PlayerType.Defence));
        Game.Player none = roster.getHomeTeam().get(0);
        // A player with no position counts as special teams only, and with no status field reports
        // Unknown.
        assertTrue(none.isPlayerType(Game.PlayerType.SpecialTeams));
        assertFalse(none.isPlayerType(Game.PlayerType.Offence));
        assertEquals(Game.PlayerStatus.Unknown, none.getStatus());
    }
}
