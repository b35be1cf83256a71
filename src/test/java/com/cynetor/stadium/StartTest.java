/*
 * The start: the program launches against the venue server stand-in, the user picks the environment,
 * and the home screen shows what the server sent (the UI config's home panel and the next game event).
 */
package com.cynetor.stadium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynetor.stadium.flavors.ui.SuperBowlMainPanel;
import com.cynetor.vncore.data.Environments;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class StartTest {
    /**
     * Its own AppStart, with no ShellSteps, since only the start and the screen's texts are
     * checked.
     */
    private final AppStart m_Start = new AppStart();

    @After
    public void tearDown() {
        m_Start.stop();
    }

    @Test
    public void theProgramStartsAndShowsTheHomeScreenTheServerSent() throws Exception {
        m_Start.launch();

        assertEquals("production", Environments.getInstance().getEnvironmentName());
        assertTrue(m_Start.activity.getMainFrame().getMainPanel() instanceof SuperBowlMainPanel);
        // Each expected text must match a whole text on screen, and a failure message lists
        // everything that was shown.
        List<String> texts = m_Start.texts();
        for (String text : new String[] {"Harbor Field", "Get your tickets", "Link loyalty account", "GAME DAY CARDS", "Harbor Hawks vs Bay Mariners"})
            assertTrue(text + " in " + texts, texts.contains(text));

        // The log entries are matched exactly, query string included, and their order is not
        // checked.
        List<String> requests = m_Start.server.log();
        for (String request : new String[] {"GET /superbowl/environments_list.json", "GET /superbowl/production/environment.json",
                "GET /superbowl/production/keys/android_keys.json.enc", "POST /api/v2/access_tokens.json",
                "GET /v4/android/location/unknown/ui_config.json?special_mode=sb50_menu", "GET /es/events/_search?type=game"})
            assertTrue(request + " in " + requests, requests.contains(request));
    }
}
