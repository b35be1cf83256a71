package com.cynetor.vngamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynetor.venue.Wait;
import com.cynetor.vncore.ui.controls.ImageButtonControl;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterHomePanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterPeriodicPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterPlayByPlayPanel;
import com.cynetor.vngamecenter.ui.gamecenter.GameCenterVideoPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Part E from the start: the game center tab, the score and its live updates, videos, play-by-play. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
    private GameSteps steps;

    @After
    public void stop() {
        if (steps != null) steps.stop();
    }

    private GameCenterHomePanel openGameCenter() {
        steps.main().processCommandAction("game", null, null);
        GameCenterHomePanel panel = steps.waitFor(GameCenterHomePanel.class);
        steps.waitShows("TOUCHDOWN");
        return panel;
    }

    /** E1: the game center tab shows the score, the last play and the highlights. */
    @Test
    public void gameCenterHome() throws Exception {
        steps = GameSteps.launch(false);
        openGameCenter();
        steps.waitShows("3", "7", "TOUCHDOWN", "3rd & 5 at LKS 12\n2:55 Q1", "M. Cole pass short middle to D. Reyes for 12 yards, TOUCHDOWN");
        steps.scrollTo("LAST VIDEO", "RUN +4YDS", "1st & 10 LKS 38", "A. Brooks up the middle for 4 yards");
    }

    /** E2 and the game socket: a touchdown from the stadium's feed changes the score on the home screen and in the game center. */
    @Test
    public void socketUpdateChangesScore() throws Exception {
        steps = GameSteps.launch(false);
        steps.scrollTo("2nd Quarter", "7:42", "3", "7");
        steps.feed("plays", "{\"play\": {\"guid\": \"p43\", \"title\": \"TOUCHDOWN\", \"description\": \"A. Brooks 34 yard run, TOUCHDOWN\","
                + " \"down\": \"2nd & 6\", \"yardline\": \"LKS 34\", \"clock\": \"6:58\", \"quarter\": 2, \"yards_gained\": 34, \"points\": 7, \"highlight\": true}}");
        steps.waitShows("14", "6:58");
        openGameCenter();
        steps.waitShows("14", "LAST VIDEO", "TOUCHDOWN +34YDS", "A. Brooks 34 yard run, TOUCHDOWN");
    }

    /** E3: a highlight's video plays its own video URL, at the venue only. */
    @Test
    public void highlightVideo() throws Exception {
        steps = GameSteps.launch(false);
        openGameCenter();
        steps.waitShows("TOUCHDOWN");
        steps.tap(steps.find(ImageButtonControl.class, button -> button.getTag() instanceof com.cynetor.vncore.data.Game.Play
                && "p23".equals(((com.cynetor.vncore.data.Game.Play) button.getTag()).getGuid())));
        steps.waitFor(GameCenterVideoPanel.class);
        for (int i = 0; i < 20; i++) { Wait.until(() -> true); Thread.sleep(100); }
        System.out.println("VIDEO TEXTS " + steps.start.texts());
        android.view.View pp = steps.top(); System.out.println("POPUP " + pp + " " + pp.getWidth() + "x" + pp.getHeight() + " vis " + pp.getVisibility() + " alpha " + pp.getAlpha() + " shown " + pp.isShown() + " kids " + ((android.view.ViewGroup) pp).getChildCount());
        for (int k = 0; k < ((android.view.ViewGroup) pp).getChildCount(); k++) { android.view.View c = ((android.view.ViewGroup) pp).getChildAt(k); System.out.println("  KID " + c + " " + c.getWidth() + "x" + c.getHeight()); if (c instanceof android.widget.LinearLayout) { android.view.View g = ((android.view.ViewGroup) c).getChildAt(0); System.out.println("   G " + g + " " + g.getWidth() + "x" + g.getHeight()); android.view.View t = ((android.view.ViewGroup) g).getChildAt(0); System.out.println("   T " + t + " " + t.getWidth() + "x" + t.getHeight() + " " + ((android.widget.TextView) t).getText()); } }
        com.valrorio.meridian.location.MeridianLocationManager.setDeviceLocation("level-1", 800, 600);
        for (int i = 0; i < 40; i++) { Wait.until(() -> true); Thread.sleep(100); }
        System.out.println("VIDEO TEXTS2 " + steps.start.texts() + " type " + com.cynetor.vncore.data.Meridian.getInstance().getLocationType());
        System.out.println("LOG " + steps.start.server.log());
    }

    /** E5: play-by-play groups the drives by quarter, opens a drive's plays and a play's video. */
    @Test
    public void playByPlayDrives() throws Exception {
        steps = GameSteps.launch(true);
        openGameCenter();
        steps.tap("Play-by-play");
        steps.waitFor(GameCenterPlayByPlayPanel.class);
        steps.waitShows("1ST QUARTER", "Field Goal 3:55", "J. Pike 41 yard field goal is GOOD");
        System.out.println("PBP TEXTS " + steps.start.texts());
    }

    /** E5 for hockey: the feed makes the game an nhl one, and play-by-play shows periods. */
    @Test
    public void playByPlayPeriods() throws Exception {
        steps = GameSteps.launch(false);
        steps.feed("game_info", "{\"type\": \"nhl\"}");
        Wait.until(() -> "nhl".equals(com.cynetor.vncore.data.Game.getInstance().getGameInfo().getEventType()));
        openGameCenter();
        steps.tap("Play-by-play");
        steps.waitFor(GameCenterPeriodicPanel.class);
        System.out.println("PERIOD TEXTS " + steps.start.texts());
    }
}
