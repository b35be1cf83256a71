/*
 * Test helper for part E: the start, taps where a finger would land on a text, tag or view of the
 * screen, what the screen shows, the stadium's play feed and the server's records.
 */
package com.cynetor.vngamecenter;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.stadium.AppStart;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.venue.Wait;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.valrorio.meridian.location.MeridianLocationManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

class GameSteps {
    final AppStart start = new AppStart();

    /** Starts the app, with the device in the stadium (level 1 of the indoor maps) or nowhere, and waits for the live game. */
    static GameSteps launch(boolean inStadium) throws Exception {
        MeridianLocationManager.setDeviceLocation(inStadium ? "level-1" : null, 800, 600);
        GameSteps steps = new GameSteps();
        steps.start.launch();
        Wait.until(() -> Game.getInstance().getSocketStatus() == Game.SocketStatus.Connected && Game.getInstance().getSummary2() != null);
        return steps;
    }

    void stop() {
        MeridianLocationManager.setDeviceLocation(null, 0, 0);
        start.stop();
    }

    MainPanel main() {
        return start.activity.getMainFrame().getMainPanel();
    }

    /** The popup over the main panel's stack, or its top panel. */
    ContentPanel top() {
        ContentPanel popup = main().getContentPanelStack().getPopupPanel();
        return popup != null ? popup : main().getContentPanelStack().getTopPanel();
    }

    <T extends ContentPanel> T waitFor(Class<T> type) {
        try {
            Wait.until(() -> type.isInstance(top()) && !main().getContentPanelStack().animating());
        } catch (AssertionError e) {
            throw new AssertionError("no " + type.getSimpleName() + "; on top " + top() + " " + start.texts(), e);
        }
        return type.cast(top());
    }

    void waitShows(String... texts) {
        try {
            Wait.until(() -> start.texts().containsAll(List.of(texts)));
        } catch (AssertionError e) {
            throw new AssertionError("not all of " + List.of(texts) + " on screen: " + start.texts() + "; requests " + start.server.log(), e);
        }
    }

    /** Waits for a text on screen that holds the part. */
    void waitShowsPart(String part) {
        try {
            Wait.until(() -> start.texts().stream().anyMatch(text -> text.contains(part)));
        } catch (AssertionError e) {
            throw new AssertionError("no '" + part + "' on screen: " + start.texts(), e);
        }
    }

    /** Scrolls the lists of the top panel half a list at a time, as a finger would, down and then up, until the texts show. */
    void scrollTo(String... texts) {
        for (int i = 0; i < 40 && !start.texts().containsAll(List.of(texts)); i++) {
            int direction = i < 20 ? 1 : -1;
            walk(top(), view -> {
                if (view instanceof AbsListView) ((AbsListView) view).scrollListBy(direction * view.getHeight() / 2);
                if (view instanceof ScrollView) view.scrollBy(0, direction * view.getHeight() / 2);
            });
            Wait.until(() -> true);
        }
        waitShows(texts);
    }

    /** Taps the middle of the visible text. */
    void tap(String text) {
        tap(find(TextView.class, view -> text.contentEquals(view.getText())));
    }

    /** Taps the middle of the visible view tagged with the value. */
    void tapTagged(Object tag) {
        tap(find(View.class, view -> tag.equals(view.getTag())));
    }

    /** A finger down and up on the middle of the view, through the window. */
    void tap(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        View window = start.activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, rect.exactCenterX(), rect.exactCenterY(), 0));
        Wait.until(() -> true);
    }

    /** The first view of the top panel on screen of the type that passes the test, waiting for it to show. */
    <T extends View> T find(Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        try {
            Wait.until(() -> {
                found.clear();
                walk(top(), view -> {
                    if (type.isInstance(view) && view.getGlobalVisibleRect(new Rect()) && test.test(type.cast(view))) found.add(type.cast(view));
                });
                return !found.isEmpty();
            });
        } catch (AssertionError e) {
            throw new AssertionError("no such " + type.getSimpleName() + " on screen: " + start.texts(), e);
        }
        return found.get(0);
    }

    private static void walk(View view, java.util.function.Consumer<View> visit) {
        if (view.getVisibility() != View.VISIBLE) return;
        visit.accept(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), visit);
    }

    /** The stadium's play feed (or game info): POST game/PATH with a JSON body, as the league's data service does. */
    void feed(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(start.server.base() + "game/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() >= 300) throw new AssertionError("feed refused: " + connection.getResponseCode());
    }

    /** Whether the server took a request whose "METHOD path" starts with the prefix. */
    boolean requested(String prefix) {
        return start.server.log().stream().anyMatch(request -> request.startsWith(prefix));
    }
}
