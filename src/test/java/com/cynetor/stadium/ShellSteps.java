/*
 * Test helper for part A (the shell): the start, a finger on what the screen shows, the top panel of
 * the main panel, dialogs, and requests made to the venue server as the user's other devices would.
 */
package com.cynetor.stadium;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.MenuWidgetsPanel;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class ShellSteps {
    public final AppStart start = new AppStart();

    public static ShellSteps launch() throws Exception {
        ShellSteps steps = new ShellSteps();
        steps.start.launch();
        return steps;
    }

    public void stop() {
        start.stop();
    }

    public MainPanel main() {
        return start.main();
    }

    public ContentPanel top() {
        return start.top();
    }

    public <T> T waitFor(Class<T> type) {
        try {
            until(() -> type.isInstance(top()) && !main().getContentPanelStack().animating());
        } catch (AssertionError e) {
            throw new AssertionError("no " + type.getSimpleName() + "; on top " + top() + " " + start.texts(), e);
        }
        until(() -> true);
        return type.cast(top());
    }

    public void waitShows(String... texts) {
        try {
            until(() -> start.texts().containsAll(List.of(texts)));
        } catch (AssertionError e) {
            throw new AssertionError("not all of " + List.of(texts) + " on screen: " + start.texts() + "; requests " + start.server.log(), e);
        }
    }

    /** Taps the middle of the text shown on screen (the last one drawn, i.e. the topmost). */
    public void tap(String text) {
        waitShows(text);
        List<View> found = new ArrayList<>();
        collect(start.activity.getWindow().getDecorView(), found, text);
        tap(found.get(found.size() - 1));
    }

    /** Clicks the button that shows the text (its nearest clickable ancestor). */
    public void click(String text) {
        waitShows(text);
        List<View> found = new ArrayList<>();
        collect(start.activity.getWindow().getDecorView(), found, text);
        View button = found.get(found.size() - 1);
        while (!button.hasOnClickListeners()) button = (View) button.getParent();
        button.performClick();
        until(() -> true);
    }

    /** A finger down and up on the middle of the view, through the window. */
    public void tap(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        View window = start.activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, rect.exactCenterX(), rect.exactCenterY(), 0));
        until(() -> true);
    }

    /** Scrolls the lists on screen down, half a list at a time as a finger would, until the text shows. */
    public void scrollTo(String text) {
        scrollIn(start.activity.getWindow().getDecorView(), text);
    }

    /** Scrolls the lists inside the view until the text shows there; the text's views, in tree order. */
    private List<View> scrollIn(View root, String text) {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            collect(root, found, text);
            if (!found.isEmpty()) break;
            scroll(root);
            until(() -> true);
        }
        return found;
    }

    private static void scroll(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof AbsListView) ((AbsListView) view).scrollListBy(view.getHeight() / 2);
        if (view instanceof ScrollView) view.scrollBy(0, view.getHeight() / 2);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) scroll(((ViewGroup) view).getChildAt(i));
    }

    /**
     * Runs the main looper with the clock moving (animations and delayed posts play out as on a device)
     * until the condition holds, for at most 20 seconds.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting");
    }

    private static View menuPanel(View view) {
        if (view instanceof MenuWidgetsPanel) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View menu = menuPanel(((ViewGroup) view).getChildAt(i));
                if (menu != null) return menu;
            }
        return null;
    }

    private static void collect(View view, List<View> found, String text) {
        AppStart.walk(view, v -> {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.getGlobalVisibleRect(new Rect())) found.add(v);
        });
    }

    /** The dialog on screen, waiting for it. */
    public AlertDialog dialog() {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the dialog on screen with one of its buttons. */
    public void answer(int button) {
        AlertDialog dialog = dialog();
        dialog.getButton(button).performClick();
        until(() -> !dialog.isShowing());
    }

    /** The entry under the key of the server's data (as it stores it, read in step with its routes), or null. */
    public JsonObject stored(String data, String key) {
        synchronized (start.server) {
            JsonElement entry = start.server.data(data).getAsJsonObject().get(key);
            return entry == null ? null : entry.getAsJsonObject().deepCopy();
        }
    }

    /** A request to the venue server with the user's token, as another of the user's devices makes it. */
    public JsonObject send(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(start.server.base() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "OAuth oauth_token=\"" + User.getInstance().getUserAuthProvider().getToken() + "\"");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public void openMenu() {
        ContentPanel.WidgetHeaderBar header = (ContentPanel.WidgetHeaderBar) main().m_HomePanel.getHeaderBar();
        tap(header.menuButton);
        // The menu slides in (it keeps the place it was scrolled to).
        until(() -> start.texts().contains("FOOD & MERCHANDISE") || start.texts().contains("Settings"));
    }

    /** Opens the side menu and taps its entry, scrolling the menu to it. */
    public void menu(String entry) {
        openMenu();
        // The entry of the menu (the screen beside it may show the same words).
        List<View> found = scrollIn(menuPanel(start.activity.getWindow().getDecorView()), entry);
        if (found.isEmpty()) throw new AssertionError("no " + entry + " in the menu: " + start.texts());
        tap(found.get(0));
        // The menu slides away, uncovering the screen the entry opened.
        int[] at = new int[2];
        try {
            until(() -> {
                main().getContentPanelStack().getLocationOnScreen(at);
                return at[0] == 0;
            });
        } catch (AssertionError e) {
            throw new AssertionError("the menu stays open, the screen at " + at[0] + "; on top " + top(), e);
        }
    }
}
