/*
 * From the start: the home widgets, the side menu, the tab bar, the promo page, the settings and
 * UI-config states, all from the stand-in's UI config; then the command mapping the config's
 * action names go through.
 */
package com.cynetor.stadium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.home.HomePromoPanel;
import com.cynetor.stadium.ui.settings.SettingsPanel;
import com.cynetor.stadium.ui.settings.UIConfigStatesPanel;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.panels.CreditCardPanel;
import com.cynetor.vnprofile.ui.loyalty.LoyaltyHomePanel;
import com.cynetor.vnprofile.ui.loyalty.LoyaltyLinkSF49Panel;
import com.cynetor.vntickets.ui.TicketsHomePanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test launches the app from scratch through ShellSteps and stops it afterwards, so no screen
 * state carries from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class ShellHomeTest {
    /**
     * Set anew in setUp for each test; the tests reach the app start, the main panel and the
     * server log through it.
     */
    private ShellSteps m_Steps;

    @Before
    public void setUp() throws Exception {
        m_Steps = ShellSteps.launch();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the app and the server are always shut down.
        m_Steps.stop();
    }

    @Test
    public void theHomeWidgetsShowTheGameAndTheChecklistAndOpenTheirActions() throws Exception {
        // All seven texts must be on screen before any tap.
        m_Steps.waitShows("Harbor Hawks vs Bay Mariners", "GAME DAY CHECKLIST", "Get your tickets", "Get a parking pass",
                "Add a payment card", "Fill in my info", "Link loyalty account");
        m_Steps.tap("Add a payment card");
        m_Steps.waitFor(CreditCardPanel.class);
        // Leaves the card screen and waits until the home panel is on top and the stack has
        // stopped animating, so the next tap lands on the home screen and not on the panel that is
        // leaving.
        m_Steps.main().onBackPressed();
        ShellSteps.until(() -> m_Steps.top() == m_Steps.main().m_HomePanel && !m_Steps.main().getContentPanelStack().animating());
        m_Steps.tap("Get a parking pass");
        m_Steps.waitFor(TicketsHomePanel.class);
    }

    @Test
    public void theLoyaltyRowFollowsTheAccountLinkedFromIt() throws Exception {
        m_Steps.tap("Link loyalty account");
        m_Steps.waitFor(LoyaltyHomePanel.class);
        m_Steps.click("Sign In");
        LoyaltyLinkSF49Panel link = m_Steps.waitFor(LoyaltyLinkSF49Panel.class);
        // Gathers the EditTexts of the link screen in view-tree order; the first is filled as the
        // email and the second as the password.
        List<EditText> fields = new ArrayList<>();
        AppStart.walk(link, view -> {
            if (view instanceof EditText) fields.add((EditText) view);
        });
        fields.get(0).setText("tester@mail.example");
        fields.get(1).setText("TEST_PASSWORD");
        // The seed's loyalty member signs in; the checklist under the loyalty screen follows.
        m_Steps.click("Sign In");
        m_Steps.waitFor(LoyaltyHomePanel.class);
        m_Steps.main().onBackPressed();
        ShellSteps.until(() -> m_Steps.top() == m_Steps.main().m_HomePanel && !m_Steps.main().getContentPanelStack().animating());
        m_Steps.waitShows("Loyalty linked");
    }

    @Test
    public void theSideMenuOpensItsEntries() throws Exception {
        m_Steps.openMenu();
        m_Steps.waitShows("Home", "Game day cards", "Food & drink");
        m_Steps.scrollTo("Settings");
        m_Steps.tap("Settings");
        m_Steps.waitFor(SettingsPanel.class);
    }

    @Test
    public void theTabBarReplacesTheMenuAndOpensItsTabs() throws Exception {
        m_Steps.menu("Use the tab bar");
        // Switching to the tab bar sets the special mode and requests the UI config again with
        // that mode as a query parameter, which the server log shows.
        ShellSteps.until(() -> Configs.getInstance().getConfig().isHasTabBar());
        assertEquals("sb50", Settings.getInstance().UIConfigSpecialModeValue());
        assertTrue(m_Steps.start.server.log().contains("GET /v4/android/location/unknown/ui_config.json?special_mode=sb50"));
        m_Steps.tap("Tickets");
        // Each tab replaces the root panel of the content stack, and the panel id names the tab.
        ShellSteps.until(() -> "tickets_tab".equals(m_Steps.main().getContentPanelStack().getRootPanel().getPanelId()));
        m_Steps.tap("Food");
        ShellSteps.until(() -> "food".equals(m_Steps.main().getContentPanelStack().getRootPanel().getPanelId()));
    }

    @Test
    public void thePromoPageShowsTheConfiguredContent() throws Exception {
        m_Steps.scrollTo("Fan Fest promo");
        m_Steps.tap("Fan Fest promo");
        m_Steps.waitFor(HomePromoPanel.class);
        m_Steps.waitShows("Fan Fest");
        // The promo image is requested only after the page shows, so the test waits for it, while
        // the promo.json request has already happened and is checked directly.
        ShellSteps.until(() -> m_Steps.start.server.log().contains("GET /content/promo_fanfest.png"));
        assertTrue(m_Steps.start.server.log().contains("GET /content/promo.json"));
    }

    @Test
    public void theSettingsShowTheSessionAndChangeTestDataGameDayStatusAndUiConfigState() throws Exception {
        m_Steps.menu("Settings");
        SettingsPanel settings = m_Steps.waitFor(SettingsPanel.class);
        // The user line shows the current user's UUID, read live instead of written out.
        m_Steps.waitShows("Environment:", "production", "User:", com.cynetor.vncore.data.User.getInstance().getUserUUID());

        CheckBox testData = find(settings, CheckBox.class, "Use Test In App data");
        // The check is a flip from whatever the setting was before, so it does not depend on the
        // stored default.
        boolean before = Settings.getInstance().isUsingTestData();
        testData.performClick();
        assertEquals(!before, Settings.getInstance().isUsingTestData());

        m_Steps.tap("BeforeEvent / Unknown");
        // The dropdown is the latest PopupWindow the app opened; its rows may appear later, hence
        // the wait for one.
        PopupWindow dropdown = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ShellSteps.until(() -> find(dropdown.getContentView(), TextView.class, "BeforeEvent / Stadium") != null);
        // The row's text view may have no listener itself, so the click goes to its nearest
        // ancestor that has one.
        clickable(find(dropdown.getContentView(), TextView.class, "BeforeEvent / Stadium")).performClick();
        m_Steps.waitShows("BeforeEvent / Stadium");

        m_Steps.main().onBackPressed();
        ShellSteps.until(() -> m_Steps.top() == m_Steps.main().m_HomePanel && !m_Steps.main().getContentPanelStack().animating());
        m_Steps.menu("UI config states");
        UIConfigStatesPanel states = m_Steps.waitFor(UIConfigStatesPanel.class);
        // Requests up to this index are ignored; only a UI config request after it counts as the
        // one the radio button caused.
        int configs = m_Steps.start.server.log().size();
        find(states, RadioButton.class, "Pre-Show").performClick();
        assertEquals("pre_show", Settings.getInstance().getUIConfig());
        ShellSteps.until(() -> m_Steps.start.server.log().subList(configs, m_Steps.start.server.log().size()).stream().anyMatch(r -> r.contains("/ui_config.json")));
    }

    @Test
    public void everyConfigActionNameMapsToItsOwnCommand() throws Exception {
        MainPanel main = m_Steps.main();
        // getCommandEntry turns a config action name into an int id; unmapped names and null give
        // Unknown.
        assertEquals(MainPanel.CommandEntry.Restart, main.getCommandEntry("restart"));
        assertEquals(MainPanel.CommandEntry.GameCenterPlayVideo, main.getCommandEntry("game_center_play_video"));
        assertNotEquals(MainPanel.CommandEntry.Restart, MainPanel.CommandEntry.GameCenterPlayVideo);
        // The last command entry is GameCenterPlayVideo, and the list below ends with it too.
        assertEquals(MainPanel.CommandEntry.GameCenterPlayVideo, MainPanel.CommandEntry.getLastCommandEntry());
        assertEquals(MainPanel.CommandEntry.StadiumOrders, main.getCommandEntry("orders"));
        assertEquals(MainPanel.CommandEntry.ToggleMenu, main.getCommandEntry("menu"));
        assertEquals(MainPanel.CommandEntry.Unknown, main.getCommandEntry("no_such_action"));
        assertEquals(MainPanel.CommandEntry.Unknown, main.getCommandEntry(null));
        // No two names lead to one id, but for the aliases the code gives.
        java.util.Map<Integer, String> seen = new java.util.HashMap<>();
        for (String name : List.of("home", "cards", "game", "game_playbyplay", "game_stats", "game_roster", "game_updates", "around_nfl", "videos",
                "explore", "explore_top_picks", "explore_stadium_maps", "explore_poi", "explore_user", "explore_parking_lots", "explore_parking_lot",
                "explore_around_me", "explore_navigation", "meetup", "meetup_accept", "food_and_drink", "food_and_drink_pickup", "food_and_drink_delivery",
                "merchandise", "merchandise_pickup", "merchandise_delivery", "stadium_vendors", "stadium_orders", "stadium_order", "stand_menu", "tickets",
                "parking", "tickets_list", "loyalty", "profile", "guest_services", "navigation", "navigation_seat", "play_video", "credit_card",
                "profile_picture", "profile_info", "profile_orders", "profile_accounts", "profile_credit_card", "profile_seat", "promo", "browser",
                "widgets_panel", "web_panel", "ticket", "news", "settings", "experience", "dial_phone", "send_text", "send_email", "launchapp", "track_me",
                "locate_user", "report_problem", "switch_mode", "special_mode", "first_launch_intro_complete", "toggle_menu", "ui_config_states",
                "location_services", "bluetooth", "widget_panel", "back", "media_list", "photos_grid", "play_audio", "lightshow_start", "react_panel",
                "restart", "game_center_play_video")) {
            int id = main.getCommandEntry(name);
            assertNotEquals(name, MainPanel.CommandEntry.Unknown, id);
            // put returns the name already stored for this id, so a second name mapping to the
            // same id fails with both names in the message, for example "cards and home".
            assertEquals(name + " and " + seen.get(id), null, seen.put(id, name));
        }
    }

    /**
     * Depth-first search, root first, for the first view of the given type whose text equals text;
     * unlike AppStart.walk it also looks inside hidden views, and it returns null when nothing
     * matches.
     */
    private static <T extends TextView> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && text.contentEquals(((TextView) root).getText())) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    private static View clickable(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // The view itself is returned when it has a click listener; otherwise the loop climbs the
        // parents up to the first one that has a listener.
        return view;
    }
}
