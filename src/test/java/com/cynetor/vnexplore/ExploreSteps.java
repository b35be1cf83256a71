/*
 * Test helper for part D: the start with the device at a spot of the indoor maps (or nowhere), the UI config's
 * explore actions as the main panel runs them, what the screen shows and taps on it, and the server's records.
 */
package com.cynetor.vnexplore;

import static com.cynetor.stadium.AppStart.walk;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynetor.stadium.AppStart;
import com.cynetor.stadium.ShellSteps;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.location.MeridianLocationManager;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

class ExploreSteps {
    final AppStart start = new AppStart();

    /** Starts the app with the device at (x, y) of map mapId, or with no indoor fix when mapId is null. */
    static ExploreSteps launch(String mapId, float x, float y) throws Exception {
        MeridianLocationManager.setDeviceLocation(mapId, x, y);
        ExploreSteps steps = new ExploreSteps();
        try {
            steps.start.launch();
            steps.waitUntil(() -> Meridian.getInstance().getMaps() != null && (mapId == null || Meridian.getInstance().getLocation() != null));
        } catch (Throwable e) {
            MeridianLocationManager.setDeviceLocation(null, 0, 0);
            steps.start.stop();
            throw e;
        }
        return steps;
    }

    /** Lets the app finish what it asked of the server (nothing of it answers into the next run), then closes it. */
    void stop() throws InterruptedException {
        start.settle();
        MeridianLocationManager.setDeviceLocation(null, 0, 0);
        start.stop();
    }

    MainPanel main() {
        return start.main();
    }

    ContentPanel top() {
        return start.top();
    }

    /** Runs a UI config action (with its JSON param) as the config's entry does, and waits for its panel. */
    <T extends ContentPanel> T open(String action, String param, Class<T> panel) throws Exception {
        main().processCommandAction(action, param != null ? new JSONObject(param) : null, null);
        return waitFor(panel);
    }

    <T extends ContentPanel> T waitFor(Class<T> type) {
        try {
            waitUntil(() -> type.isInstance(top()) && !main().getContentPanelStack().animating());
        } catch (AssertionError e) {
            throw new AssertionError("no " + type.getSimpleName() + "; on top " + top() + " " + texts(), e);
        }
        return type.cast(top());
    }

    /** The visible texts of the top panel. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        walk(top(), view -> {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        });
        return texts;
    }

    boolean shows(String text) {
        return texts().stream().anyMatch(t -> t.contains(text));
    }

    void waitShows(String... texts) {
        try {
            waitUntil(() -> {
                for (String text : texts) if (!shows(text)) return false;
                return true;
            });
        } catch (AssertionError e) {
            throw new AssertionError("not all of " + List.of(texts) + " on screen: " + texts() + "; requests " + start.server.log(), e);
        }
    }

    /** Taps the innermost clickable view under the visible text: an ancestor, or a clickable layer laid over it. */
    void tapText(String text) {
        List<View> found = new ArrayList<>();
        walk(top(), view -> {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add(view);
        });
        if (found.isEmpty()) throw new AssertionError("no '" + text + "' on screen: " + texts());
        View view = found.get(found.size() - 1);
        while (!view.hasOnClickListeners() && view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View layer = parent.getChildAt(i);
                if (layer != view && layer.hasOnClickListeners() && layer.getLeft() <= view.getLeft() && layer.getRight() >= view.getRight()
                        && layer.getTop() <= view.getTop() && layer.getBottom() >= view.getBottom()) view = layer;
            }
            if (!view.hasOnClickListeners()) view = parent;
        }
        view.performClick();
        waitUntil(() -> true);
    }

    /** Taps the UI config widget (a row of the explore home, say) that shows this title. */
    void tapWidget(String title) {
        Widget widget = find(Widget.class, w -> {
            List<String> texts = new ArrayList<>();
            walk(w, v -> { if (v instanceof TextView) texts.add(((TextView) v).getText().toString()); });
            return texts.contains(title) && w.getActions() != null && !w.getActions().isEmpty();
        });
        widget.getActions().get(0).getClickableAreaView().performClick();
        waitUntil(() -> true);
    }

    /** Taps the map where the placemark of this name is drawn: the map view fits the whole level into itself. */
    void tapPlacemark(String name) {
        MapView view = find(MapView.class, v -> true);
        JsonObject placemark = null;
        for (JsonElement p : data("placemarks").getAsJsonArray())
            if (p.getAsJsonObject().get("name").getAsString().equals(name)) placemark = p.getAsJsonObject();
        JsonObject level = null;
        for (JsonElement m : data("maps").getAsJsonArray())
            if (m.getAsJsonObject().get("id").equals(placemark.get("map_id"))) level = m.getAsJsonObject();
        float width = level.get("width").getAsFloat(), height = level.get("height").getAsFloat();
        float scale = Math.min(view.getWidth() / width, view.getHeight() / height);
        float x = (view.getWidth() - width * scale) / 2 + placemark.get("x").getAsFloat() * scale;
        float y = (view.getHeight() - height * scale) / 2 + placemark.get("y").getAsFloat() * scale;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        waitUntil(() -> true);
    }

    /** The first visible view under the top panel that passes the test. */
    <T extends View> T find(Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        walk(top(), view -> {
            if (type.isInstance(view) && test.test(type.cast(view))) found.add(type.cast(view));
        });
        if (found.isEmpty()) throw new AssertionError("no such " + type.getSimpleName() + " on screen: " + texts());
        return found.get(0);
    }

    /** Runs the main looper in step with the clock (delayed posts too, as on a device) until the condition holds. */
    void waitUntil(BooleanSupplier condition) {
        ShellSteps.until(condition);
    }

    /** The requests the server took whose "METHOD path" starts with the prefix. */
    List<String> requests(String prefix) {
        List<String> found = new ArrayList<>();
        for (String request : start.server.log()) if (request.startsWith(prefix)) found.add(request);
        return found;
    }

    /** What another user's phone sends: a request to the server signed with that user's token. */
    int send(String method, String path, String asUser, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(start.server.base() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "OAuth oauth_token=\"token-" + asUser + "\"");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return connection.getResponseCode();
    }

    JsonElement data(String name) {
        return start.server.data(name);
    }
}
