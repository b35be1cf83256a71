/*
 * The start, shared by Launch and StartTest: the venue server stand-in on loopback, the app's config
 * host setting and the indoor-maps base pointed at it, then SuperBowlMainActivity with the real App
 * under Robolectric, run until the home screen shows.
 */
package com.cynetor.stadium;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynetor.stadium.flavors.SuperBowlMainActivity;
import com.cynetor.stadium.ui.MainFrame;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.startup.EnvironmentsPanel;
import com.cynetor.venue.StartRoutes;
import com.cynetor.venue.VenueServer;
import com.cynetor.venue.Wait;
import com.cynetor.vncore.data.DataActivities;
import com.cynetor.vncore.data.Navigation;
import com.cynetor.vncore.ui.core.ContentPanel;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class AppStart {
    /** The device the start runs on: a phone screen. */
    public static final String PHONE = "w360dp-h640dp-xhdpi";

    public final VenueServer server = new VenueServer();
    public ActivityController<SuperBowlMainActivity> controller;
    public SuperBowlMainActivity activity;

    /** Starts the server and the app, picks the first environment as a user would, waits for home. */
    public AppStart launch() throws IOException, InterruptedException {
        serve();
        MainFrame frame = open();
        waitHome(frame);
        return this;
    }

    /** Starts the venue server stand-in and points the app's settings at it (the device's part too). */
    public void serve() throws IOException {
        server.start();
        StartRoutes.keysPassphrase = MainActivity.KEYS_PASSPHRASE;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("config_host", server.base().replaceAll("/$", ""))
                .putString("directions_host", server.base().replaceAll("/$", "")).commit();
        com.valrorio.meridian.Meridian.setAPIBaseUri(server.base());
        // The device's part: an Android id, and the sticky battery broadcast the system keeps.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a9b7d1e4c60");
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Launches the app (with the intent, if given) and, on its first run, picks the first environment as a user would. */
    public MainFrame open(Intent... intent) {
        controller = (intent.length > 0 ? Robolectric.buildActivity(SuperBowlMainActivity.class, intent[0]) : Robolectric.buildActivity(SuperBowlMainActivity.class)).setup();
        activity = controller.get();
        MainFrame frame = activity.getMainFrame();

        // First run: the app asks the user to choose an environment; tap the first row, as a user would.
        Wait.until(() -> frame.getMainPanel() != null || frame.getRootPanel() instanceof EnvironmentsPanel && firstRow(frame.getRootPanel()) != null);
        if (frame.getMainPanel() == null) firstRow(frame.getRootPanel()).performClick();
        return frame;
    }

    /** Waits for the home screen. */
    public void waitHome(MainFrame frame) throws InterruptedException {
        try {
            Wait.until(() -> frame.getMainPanel() != null && frame.getTopPanel() == frame.getMainPanel() && texts().size() > 3);
        } catch (AssertionError e) {
            throw new AssertionError("no home screen; on screen: " + frame.getTopPanel() + " " + texts() + "; requests: " + server.log(), e);
        }
        settle();
    }

    /** Closes the app (and, as the end of its process would, drops the data layer it set up) and the server. */
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        DataActivities.clearInstance();
        server.stop();
    }

    /**
     * Runs the main looper in step with the clock, delayed posts included as on a device (images arrive that
     * way), until the app has asked nothing more of the server for a second.
     */
    public void settle() throws InterruptedException {
        int seen = -1;
        long quietSince = 0, end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            if (server.log().size() != seen) {
                seen = server.log().size();
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1000) {
                return;
            }
        }
    }

    private static View firstRow(View panel) {
        List<View> rows = new ArrayList<>();
        walk(panel, view -> {
            if (view.getClass().getSimpleName().equals("EnvironmentListEntryView")) rows.add(view);
        });
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The texts of the TextViews shown on screen (visible and inside the window), in view-tree order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        walk(activity.getWindow().getDecorView(), view -> {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect()))
                texts.add(((TextView) view).getText().toString());
        });
        return texts;
    }

    /** Visits the view and, in tree order, each descendant whose views up to it are all visible. */
    public static void walk(View view, Consumer<View> visit) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        visit.accept(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), visit);
    }

    public MainPanel main() {
        return activity.getMainFrame().getMainPanel();
    }

    /** The popup over the main panel's stack, or its top panel. */
    public ContentPanel top() {
        ContentPanel popup = main().getContentPanelStack().getPopupPanel();
        return popup != null ? popup : main().getContentPanelStack().getTopPanel();
    }

    /** The device's part: a location fix a few blocks from the stadium, waited for until the app has it. */
    public static void fixNearTheStadium() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.3990);
        here.setLongitude(-121.9750);
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Wait.until(() -> Navigation.Data.getInstance().getLocation() != null);
    }

    /** Draws the window into a PNG. */
    public File screenshot(String path) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
