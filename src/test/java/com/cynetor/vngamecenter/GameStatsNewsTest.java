package com.cynetor.vngamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.cynetor.vngamecenter.ui.aroundnfl.AroundNFLHomePanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterHomePanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterPlayerBioPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterPlayerDetailPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterRosterPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterStatsPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterUpdateDetailPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterUpdatesPanel;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the start: game and player stats, roster, player cards, news and league scores. */
@RunWith(RobolectricTestRunner.class)
public class GameStatsNewsTest {
    private GameSteps steps;

    @Before
    public void launch() throws Exception {
        steps = GameSteps.launch(false);
    }

    @After
    public void stop() {
        steps.stop();
    }

    /** A game center entry (the side menu's "Game center", then the entry's title). */
    private void openFromGameCenter(String entry) {
        steps.main().processCommandAction("game", null, null);
        steps.waitFor(GameCenterHomePanel.class);
        steps.scrollTo(entry);
        steps.tap(entry);
    }

    /** A team's player stats, a player's card and bio; the box score with its score lines and scoring summary. */
    @Test
    public void statsToPlayerCardAndBio() {
        openFromGameCenter("Team stats");
        steps.waitFor(GameCenterStatsPanel.class);
        steps.waitShows("Box Score", "Player Stats", "Total Plays", "8", "6", "Total Yards", "111", "46");
        steps.tapTagged(GameCenterStatsPanel.Tag.Players);
        steps.waitShows("M. Cole", "A. Brooks");
        steps.tap("M. Cole");
        steps.waitFor(GameCenterPlayerDetailPanel.class);
        steps.waitShows("QB", "12", "Fourth season as the Hawks' starter; 31 touchdown passes last year.");
        steps.waitShowsPart("Read More >");
        steps.tapTagged(GameCenterPlayerDetailPanel.Tag.bio);
        steps.waitFor(GameCenterPlayerBioPanel.class);
        steps.waitShowsPart("Marcus Cole joined the Hawks as a third-round pick");

        steps.back();
        steps.back();
        steps.tapTagged(GameCenterStatsPanel.Tag.Boxscore);
        steps.scrollTo("Hawks 3-7 2:55");
        steps.waitShows("Q1-SCORING", "Lynx 3-0 8:15", "J. Pike 41 yard field goal is GOOD", "Hawks 3-7 2:55");
    }

    /** Both teams' rosters by unit, and a player's card. */
    @Test
    public void rosterToPlayerCard() {
        openFromGameCenter("Roster");
        steps.waitFor(GameCenterRosterPanel.class);
        steps.waitShows("OFFENSE", "Marcus Cole", "QB", "6-3", "221");
        steps.tapTagged(GameCenterRosterPanel.Tag.Visiting);
        steps.waitShows("Ryan Dale", "Kyle Ames");
        steps.scrollTo("Jay Pike");
        steps.waitShows("SPECIAL TEAMS", "Jay Pike");
        steps.tap("Ryan Dale");
        steps.waitFor(GameCenterPlayerDetailPanel.class);
        steps.waitShows("QB", "9", "Veteran passer in his second season with the Lynx.");
        assertTrue(steps.requests("GET /es/nfl/player_cards/lks-dale") > 0);
    }

    /** The news cards, newest first, and one card's story; the "news" action opens the newest story. */
    @Test
    public void newsListAndDetail() {
        steps.main().processCommandAction("news", null, null);
        steps.waitFor(GameCenterUpdateDetailPanel.class);
        steps.waitShows("Hawks strike first", "Reyes hauls in a 12-yard touchdown");
        steps.back();

        openFromGameCenter("News");
        steps.waitFor(GameCenterUpdatesPanel.class);
        steps.waitShows("Hawks strike first", "Lynx open with a field goal", "Injury report");
        steps.tap("Lynx open with a field goal");
        steps.waitFor(GameCenterUpdateDetailPanel.class);
        steps.waitShows("Pike good from 41", "A 38-yard catch by Troy Moss set up Jay Pike's field goal on the Lynx's opening drive.");
    }

    /** The news cards show once each when the list is fetched again as the app comes back to the front. */
    @Test
    public void newsCardsShowOnceAfterResume() throws Exception {
        openFromGameCenter("News");
        steps.waitFor(GameCenterUpdatesPanel.class);
        steps.waitShows("Hawks strike first", "Lynx open with a field goal", "Injury report");
        ListView list = steps.find(ListView.class, view -> true);
        int rows = list.getAdapter().getCount();
        long fetched = steps.requests("GET /es/news_card/");

        steps.start.controller.pause().resume();
        GameSteps.until(() -> steps.requests("GET /es/news_card/") > fetched);
        steps.start.settle();
        assertEquals(rows, list.getAdapter().getCount());
    }

    /** The side menu's league scores: the week's games by kick-off with their quarter scores and state. */
    @Test
    public void leagueScores() {
        steps.main().processCommandAction("around_nfl", null, null);
        steps.waitFor(AroundNFLHomePanel.class);
        steps.waitShows("Bay Lightning @ Canyon Rangers", "17", "24", "FINAL");
        steps.scrollTo("Lakeside Lynx @ Harbor Hawks");
        steps.waitShows("Lakeside Lynx @ Harbor Hawks");
        steps.scrollTo("Mountain Goats @ Northshore Foxes");
        steps.waitShows("Mountain Goats @ Northshore Foxes");
    }

    /** A live game's strip names the team with the ball; a game whose score has no phase still shows. */
    @Test
    public void leagueScoresNameTheTeamWithTheBall() {
        // g-702 (the first by kick-off) without its phase
        JsonObject score = steps.start.server.data("game_scores").getAsJsonArray().get(1).getAsJsonObject().getAsJsonObject("game").getAsJsonObject("score");
        score.remove("phase");
        steps.main().processCommandAction("around_nfl", null, null);
        steps.waitFor(AroundNFLHomePanel.class);
        steps.waitShows("Bay Lightning @ Canyon Rangers", "17", "24");
        steps.waitShowsPart("CGR");
        // g-701: the visitors (LKS) have the ball
        steps.scrollTo("Q2 07:42 LKS 2nd Down and 6 at the LKS 34 Yard Line");
        steps.waitShows("Q2 07:42 LKS 2nd Down and 6 at the LKS 34 Yard Line");
    }
}
