/*
 * Test helper (a rule) for part F: the start up to the profile tab, what a user does on screen (tap a widget's action or a button by its
 * text, type in a field), what the system does for the app (hand back a picker's result, open a
 * sign-in redirect as a launch uri), and the venue server stand-in's records.
 */
package com.cynetor.vnprofile;

import static com.cynetor.stadium.AppStart.walk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.stadium.AppStart;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.ShellSteps;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.venue.Wait;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vnprofile.ui.profile.ProfileHomeWidgetsPanel;
import com.google.gson.JsonObject;

import org.junit.rules.ExternalResource;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ProfileSteps extends ExternalResource {
    public AppStart start;

    /** Before each test: the start, then the profile tab, where the profile's jobs begin. */
    @Override
    protected void before() throws Exception {
        start = new AppStart().launch();
        // The sign-in services' hosts (settings the code reads) point at the stand-in.
        String base = start.server.base().replaceAll("/$", "");
        PreferenceManager.getDefaultSharedPreferences(start.activity).edit().putString("instagram_host", base)
                .putString("instagram_api_host", base).putString("flickr_host", base).commit();
        tap("profile");
        waitFor(ProfileHomeWidgetsPanel.class);
    }

    @Override
    protected void after() {
        start.stop();
    }

    public MainActivity activity() {
        return start.activity;
    }

    public MainPanel mainPanel() {
        return start.main();
    }

    /** The panel on top of the main panel's stack, or its popup. */
    public ContentPanel top() {
        ContentPanel framePopup = start.activity.getMainFrame().getPopupPanel();
        return framePopup != null ? framePopup : start.top();
    }

    /** Lets the looper's time pass until the panels' slide animations have ended (their end comes from a timer thread). */
    public void settle() {
        ShellSteps.until(() -> !start.activity.getMainFrame().animating() && (mainPanel() == null || !mainPanel().getContentPanelStack().animating()));
    }

    public <T extends ContentPanel> T waitFor(Class<T> type) {
        try {
            Wait.until(() -> type.isInstance(top()));
        } catch (AssertionError e) {
            throw new AssertionError("no " + type.getSimpleName() + "; on top: " + top() + " " + start.texts() + "; requests " + start.server.log(), e);
        }
        settle();
        return type.cast(top());
    }

    /** Taps the visible widget area of the action (or tab) with this name, the last one on screen. */
    public void tap(String actionName) {
        tap(actionName, -1);
    }

    /** Taps the index-th visible widget area of the action (or tab) with this name (-1: the last). */
    public void tap(String actionName, int index) {
        List<View> areas = new ArrayList<>();
        walk(start.activity.getWindow().getDecorView(), view -> {
            if (view instanceof Widget) {
                Widget widget = (Widget) view;
                Widget.WidgetAction action = widget.getAction(actionName);
                if (action == null && widget.getActions() != null)
                    for (Widget.WidgetAction a : widget.getActions()) if (actionName.equals(a.m_Tab)) action = a;
                if (action != null && action.getClickableAreaView() != null) areas.add(action.getClickableAreaView());
            }
        });
        if (areas.isEmpty()) throw new AssertionError("no action " + actionName + " on screen: " + start.texts());
        areas.get(index < 0 ? areas.size() - 1 : index).performClick();
        settle();
    }

    /** Taps the visible view showing this text (a button or a row), the innermost clickable one. */
    public void tapText(String text) {
        List<View> found = new ArrayList<>();
        walk(start.activity.getWindow().getDecorView(), view -> {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add(view);
        });
        if (found.isEmpty()) throw new AssertionError("no '" + text + "' on screen: " + start.texts());
        View view = found.get(found.size() - 1);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** Types into the panel's index-th edit field. */
    public void type(View panel, int index, String text) {
        List<EditText> edits = new ArrayList<>();
        walk(panel, view -> {
            if (view instanceof EditText) edits.add((EditText) view);
        });
        edits.get(index).setText(text);
    }

    /** The first visible view of this type on screen, or null. */
    public <T extends View> T find(Class<T> type) {
        List<View> found = new ArrayList<>();
        walk(start.activity.getWindow().getDecorView(), view -> {
            if (type.isInstance(view)) found.add(view);
        });
        return found.isEmpty() ? null : type.cast(found.get(0));
    }

    /** Scrolls the top panel's content to its end, as a user's swipe would. */
    public void scrollDown() {
        walk(top(), view -> {
            if (view instanceof ScrollView) view.scrollTo(0, ((ScrollView) view).getChildAt(0).getHeight());
        });
        settle();
    }

    public boolean shows(String text) {
        return start.texts().stream().anyMatch(t -> t.contains(text));
    }

    public void waitShows(String text) {
        try {
            Wait.until(() -> shows(text));
        } catch (AssertionError e) {
            throw new AssertionError("'" + text + "' not on screen: " + start.texts() + "; requests " + start.server.log(), e);
        }
    }

    public ShadowActivity shadow() {
        return Shadows.shadowOf((Activity) start.activity);
    }

    /** The browser's part in a sign-in: opens the page the app started and returns where it redirects. */
    public String follow(Intent browser) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 302) throw new AssertionError("no redirect from " + browser.getDataString() + ": " + connection.getResponseCode());
            return connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
        }
    }

    /** The system's part: the redirect to the app's scheme reaches the running activity as a new intent. */
    public void open(String uri) {
        start.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        settle();
    }

    /** The app user's record on the stand-in. */
    public JsonObject serverUser() {
        String uuid = com.cynetor.vncore.data.User.getInstance().getUserUUID();
        return start.server.data("profile_users").getAsJsonObject().getAsJsonObject(uuid);
    }
}
