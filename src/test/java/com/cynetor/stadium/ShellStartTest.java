/*
 * From the start: the environment chosen on the first run, the required and the newer version
 * screens (versions from the stand-in's environment.json), a push message delivered through the
 * GCM stand-in, a deep link given at launch and a config that turns the game-day cards on after
 * the start.
 */
package com.cynetor.stadium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import com.cynetor.stadium.ui.MainFrame;
import com.cynetor.stadium.ui.settings.SettingsPanel;
import com.cynetor.stadium.ui.startup.StatusPanel;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Connectivity;
import com.cynetor.vncore.data.DataActivities;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vnfoodmerchandise.ui.FoodOrdersPanel;
import com.cynetor.vntickets.ui.TicketsHomePanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Each test drives the app on the phone qualifiers that AppStart.PHONE names, and each makes its
 * own AppStart through a fresh ShellSteps, so no test inherits another's server, activity or
 * request log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class ShellStartTest {
    /**
     * The step helpers (dialog, waitFor, menu, top) read the activity through ShellSteps.start, so
     * they only see the screen this test drives because m_Start below is that same object.
     */
    private final ShellSteps m_Steps = new ShellSteps();
    private final AppStart m_Start = m_Steps.start;

    @After
    public void tearDown() {
        m_Start.stop();
    }

    @Test
    public void theFirstRunAsksForTheEnvironmentAndTheNextRunKeepsIt() throws Exception {
        // The server is started and the screen opened as separate steps so the first run goes
        // through the environment choice that waitHome ends after.
        m_Start.serve();
        MainFrame frame = m_Start.open();
        m_Start.waitHome(frame);

        // The app is closed and started again: no question this time, straight to the home screen.
        m_Start.controller.pause().stop().destroy();
        // setup() takes the new activity through create, start and resume, as a second launch of
        // the app would, while the data singletons from the first run stay in memory.
        m_Start.controller = Robolectric.buildActivity(com.cynetor.stadium.flavors.SuperBowlMainActivity.class).setup();
        m_Start.activity = m_Start.controller.get();
        MainFrame again = m_Start.activity.getMainFrame();
        // The main panel is waited for because the lambda below and waitHome need it; again is
        // effectively final, so the lambda can capture it.
        ShellSteps.until(() -> again.getMainPanel() != null);
        m_Start.waitHome(again);
        assertEquals("production", Environments.getInstance().getEnvironmentName());
        // Exactly one request for the environments list across both runs: the first run asked for
        // it and the second reused the stored choice.
        assertEquals(1, m_Start.server.log().stream().filter(r -> r.endsWith("/environments_list.json")).count());
    }

    @Test
    public void aRunAfterTheProcessEndedLogsInWithTheStoredTokensAndRegistersThePushId() throws Exception {
        m_Start.launch();

        // The app is closed and its process ends, taking the data layer with it; the user's tokens stay stored.
        m_Start.controller.pause().stop().destroy();
        // Clearing the data activities stands in for the ended process; the second open must
        // rebuild the data layer from what was stored.
        DataActivities.clearInstance();
        m_Start.waitHome(m_Start.open());
        ShellSteps.until(() -> User.getInstance().getStatus() == DataActivity.Status.Succeeded);
        // Two device registrations in all, one from the first launch and one from the reopened
        // run, which shows the push id is sent again after a restart.
        ShellSteps.until(() -> m_Start.server.log().stream().filter(r -> r.startsWith("PUT /api/devices/")).count() == 2);
        // Only the first launch's token request is in the log, so the second run logged in with
        // the stored tokens instead of asking for new ones.
        assertEquals(1, m_Start.server.log().stream().filter(r -> r.endsWith("/access_tokens.json")).count());
    }

    @Test
    public void theAppStaysOnlineWhenWifiDropsWhileMobileDataIsConnected() throws Exception {
        m_Start.launch();
        Context app = RuntimeEnvironment.getApplication();
        // Mobile data is the connected network when the system reports the Wi-Fi connection lost.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast reports Wi-Fi as disconnected, while the active network set just above is
        // mobile data; online status must follow the active network, not the lost one.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)));
        // A condition that is already true makes until run the main looper once for 50 ms, which
        // is enough to deliver the broadcast before the check.
        ShellSteps.until(() -> true);
        assertTrue(Connectivity.getInstance().isOnline());
    }

    @Test
    public void aRequiredVersionOffersOnlyTheUpgrade() throws Exception {
        m_Start.serve();
        // 1.5 is above the app's 1.4.12, so the start must stop on the required-upgrade screen;
        // the value is set between serve and open so it is in place before the screen opens.
        m_Start.server.data("environment").getAsJsonObject().addProperty("sb50_playstoreRequiredVersion", "1.5");
        StatusPanel status = statusPanel(m_Start.open());

        m_Steps.waitShows("This Stadium app version 1.4.12 requires an upgrade to Version 1.5 or later.");
        assertEquals(View.VISIBLE, status.m_UpgradeBtn.getVisibility());
        // A required version leaves no way past it: the skip button is gone and only the upgrade
        // is offered.
        assertEquals(View.GONE, status.skipBtn.getVisibility());
        status.m_UpgradeBtn.performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(m_Start.server.base() + "store/", store.getDataString());
        // The status panel stays on top after the click, so the app does not go on to the home
        // screen behind the store.
        assertTrue(m_Start.activity.getMainFrame().getTopPanel() instanceof StatusPanel);
    }

    @Test
    public void aNewerVersionIsOfferedAndSkippingItLeadsHome() throws Exception {
        m_Start.serve();
        m_Start.server.data("environment").getAsJsonObject().addProperty("sb50_playstoreLatestVersion", "1.5.0");
        MainFrame frame = m_Start.open();
        StatusPanel status = statusPanel(frame);

        m_Steps.waitShows("This Stadium app version 1.4.12 has newer version 1.5.0 available.");
        assertEquals(View.VISIBLE, status.skipBtn.getVisibility());
        status.skipBtn.performClick();
        m_Start.waitHome(frame);
        // Skipping stores the offered version 1.5.0 as the reported available version.
        assertEquals("1.5.0", Settings.getInstance().getReportedAvailAppVersion());
    }

    @Test
    public void aPushMessageBecomesANotificationWhoseOpeningRunsItsAction() throws Exception {
        m_Start.launch();
        Context app = RuntimeEnvironment.getApplication();
        String message = "{\"message\":\"Your order is ready\",\"button_name\":\"Show\",\"is_foreground\":false,\"action\":{\"name\":\"stadium_orders\"}}";

        // The push service delivers the message to the app's receiver, which hands it to the intent service.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.cynetor.stadium")
                .setPackage("com.cynetor.stadium").putExtra("message_detail", message));
        ShellSteps.until(() -> true);
        // Robolectric records a started service instead of running it, so the test reads the
        // intent the receiver started and checks that it names GcmIntentService.
        Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
        // The service is then built from that same intent and its handleIntent is called directly,
        // on this thread.
        Robolectric.buildIntentService(GcmIntentService.class, work).create().handleIntent();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertNotNull(notification);
        assertEquals("Your order is ready", shadowOf(notification).getContentText().toString());
        // The pending intent must be immutable, so the message it carries cannot be changed by
        // whoever fires it.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());

        // Opening the notification brings the app forward with the message; its button runs the action.
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent is handed to the running activity as a new intent, as when a notification
        // brings an existing screen forward, instead of building a second activity.
        m_Start.controller.newIntent(opened);
        showOrdersFromTheOrderReadyAlert();
    }

    @Test
    public void aPushMessageForAProcessWithoutTheAppOnScreenStillBecomesANotification() throws Exception {
        // Only the server runs and no activity is opened, so the service must build the
        // notification with no screen of the app in existence.
        m_Start.serve();
        Context app = RuntimeEnvironment.getApplication();
        // The push service starts the process for the message alone; no screen of the app exists.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_detail", "{\"message\":\"Gates open at 5\",\"is_foreground\":false}");
        Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertNotNull(notification);
        assertEquals("Gates open at 5", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void aPushMessageNeedsItsTextAnEventOutranksTheActionAndAnActionWithoutButtonOnlyInforms() throws Exception {
        m_Start.launch();
        com.cynetor.stadium.ui.MainPanel main = m_Start.activity.getMainFrame().getMainPanel();
        // Counts ui_config requests in the log; the baseline taken after launch lets each message
        // be judged by whether it caused a new load.
        java.util.function.Supplier<Long> configLoads = () -> m_Start.server.log().stream().filter(r -> r.contains("/ui_config.json")).count();
        long loads = configLoads.get();

        // An event without message text is ignored: the count must not grow.
        main.setGCMMessage("{\"event\": {\"name\": \"ui_config\"}}");
        ShellSteps.until(() -> true);
        assertEquals(loads, (long) configLoads.get());

        // A message that has text, an event and an action runs the event (a config reload) and
        // shows no alert; the null check below holds only if no alert dialog has been shown up to
        // here.
        main.setGCMMessage("{\"message\": \"New menu\", \"event\": {\"name\": \"ui_config\"}, \"action\": {\"name\": \"settings\"}, \"button_name\": \"Open\"}");
        ShellSteps.until(() -> configLoads.get() > loads);
        assertEquals(null, org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());

        // With an action but no button_name, the alert only informs: its positive button is
        // hidden.
        main.setGCMMessage("{\"message\": \"Gates open at 5\", \"action\": {\"name\": \"settings\"}}");
        AlertDialog dialog = m_Steps.dialog();
        assertEquals("Gates open at 5", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void aPushMessageWhoseActionNeedsDataStillLoadingShowsOnceTheDataIsIn() throws Exception {
        m_Start.launch();
        // The first orders load must reach status 3 before the refresh, so that the refresh can be
        // seen moving the status to 2 and the message arrives during the reload.
        ShellSteps.until(() -> Stadium.getInstance().getOrdersStatus() == 3);
        // The orders reload while the message arrives; its alert waits for them instead of being dropped.
        Stadium.getInstance().refreshOrders();
        assertEquals(2, Stadium.getInstance().getOrdersStatus());
        m_Start.activity.getMainFrame().getMainPanel().setGCMMessage(
                "{\"message\": \"Your order is ready\", \"button_name\": \"Show\", \"action\": {\"name\": \"stadium_orders\", \"requires\": [\"stadium_orders\"]}}");
        showOrdersFromTheOrderReadyAlert();
    }

    @Test
    public void aConfigThatTurnsTheGameDayCardsOnAfterTheStartLeavesHomeWorking() throws Exception {
        m_Start.serve();
        // The cards are turned off before the screen opens, so home is first built without them
        // and the later refresh switches them on.
        m_Start.server.data("ui_config").getAsJsonObject().addProperty("has_gameday_panel", false);
        m_Start.waitHome(m_Start.open());
        m_Start.server.data("ui_config").getAsJsonObject().addProperty("has_gameday_panel", true);
        Configs.getInstance().refresh();
        // Waits for the refreshed config to be applied, and settle lets the main looper finish
        // laying out the changed home before the menu is used.
        ShellSteps.until(() -> Configs.getInstance().getConfig().isHasGameDayPanel());
        m_Start.settle();
        // Opening Settings from the side menu, and the settings panel then coming to the top,
        // shows home still works after the cards appear.
        m_Steps.menu("Settings");
        m_Steps.waitFor(SettingsPanel.class);
    }

    @Test
    public void aDeepLinkGivenAtLaunchOpensItsScreen() throws Exception {
        m_Start.serve();
        // The deep link is the launch intent itself, given to open before the start screens run,
        // not an intent sent after home is shown.
        MainFrame frame = m_Start.open(new Intent(Intent.ACTION_VIEW, Uri.parse("stadium://parking")));
        m_Start.waitHome(frame);
        // The parking link opens a TicketsHomePanel, and that panel must be the top one, not home.
        TicketsHomePanel parking = m_Steps.waitFor(TicketsHomePanel.class);
        assertFalse(m_Start.texts().isEmpty());
        assertEquals(parking, m_Steps.top());
    }

    /**
     * Both version tests wait for the status panel with its upgrade button visible, since the
     * required and the newer screens both show that button.
     */
    private StatusPanel statusPanel(MainFrame frame) {
        ShellSteps.until(() -> frame.getTopPanel() instanceof StatusPanel && ((StatusPanel) frame.getTopPanel()).m_UpgradeBtn.getVisibility() == View.VISIBLE);
        return (StatusPanel) frame.getTopPanel();
    }

    /**
     * Shared by the two push-message tests: the alert's text is checked, its positive button runs
     * the stadium_orders action, and the food orders panel must come to the top.
     */
    private void showOrdersFromTheOrderReadyAlert() {
        AlertDialog dialog = m_Steps.dialog();
        assertEquals("Your order is ready", shadowOf(dialog).getMessage().toString());
        m_Steps.answer(AlertDialog.BUTTON_POSITIVE);
        m_Steps.waitFor(FoodOrdersPanel.class);
    }
}
