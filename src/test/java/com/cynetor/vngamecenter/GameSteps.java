/*
 * Test helper for part E: the shell's steps with the device in the stadium or nowhere, the live game
 * loaded, taps on tagged views, the back key and the server's records.
 */
package com.cynetor.vngamecenter;

import android.graphics.Rect;
import android.view.View;

import com.cynetor.stadium.AppStart;
import com.cynetor.stadium.ShellSteps;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.valrorio.meridian.location.MeridianLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

class GameSteps extends ShellSteps {
    /** Starts the app, with the device in the stadium (level 1 of the indoor maps) or nowhere, and waits for the live game. */
    static GameSteps launch(boolean inStadium) throws Exception {
        MeridianLocationManager.setDeviceLocation(inStadium ? "level-1" : null, 800, 600);
        GameSteps steps = new GameSteps();
        steps.start.launch();
        until(() -> Game.getInstance().getSocketStatus() == Game.SocketStatus.Connected && Game.getInstance().getSummary2() != null);
        return steps;
    }

    @Override
    public void stop() {
        MeridianLocationManager.setDeviceLocation(null, 0, 0);
        super.stop();
    }

    /** The device's back key, until the panel under has come back. */
    void back() {
        ContentPanel panel = top();
        start.activity.onBackPressed();
        until(() -> top() != panel && !main().getContentPanelStack().animating());
    }

    /** Waits for a text on screen that holds the part. */
    void waitShowsPart(String part) {
        try {
            until(() -> start.texts().stream().anyMatch(text -> text.contains(part)));
        } catch (AssertionError e) {
            throw new AssertionError("no '" + part + "' on screen: " + start.texts(), e);
        }
    }

    /** Taps the view of the top panel tagged with the value. */
    void tapTagged(Object tag) {
        tap(find(View.class, view -> tag.equals(view.getTag())));
    }

    /** The first view of the top panel on screen of the type that passes the test, waiting for it to show. */
    <T extends View> T find(Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        try {
            until(() -> {
                found.clear();
                collect(top(), type, test, found);
                return !found.isEmpty();
            });
        } catch (AssertionError e) {
            throw new AssertionError("no such " + type.getSimpleName() + " on screen: " + start.texts(), e);
        }
        return found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, Predicate<T> test, List<T> found) {
        AppStart.walk(view, v -> {
            if (type.isInstance(v) && v.getGlobalVisibleRect(new Rect()) && test.test(type.cast(v))) found.add(type.cast(v));
        });
    }

    /** How many requests the server took whose "METHOD path" starts with the prefix. */
    long requests(String prefix) {
        return start.server.log().stream().filter(request -> request.startsWith(prefix)).count();
    }
}
