/*
 * Test helper for part C (a rule: the start before each test, its end after): the UI config's
 * tickets and parking entries, what the screen and its dialogs show and taps on them, another
 * device's calls to the venue server stand-in, and the server's ticket accounts.
 */
package com.cynetor.vntickets.ui;

import static com.cynetor.stadium.AppStart.walk;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.cynetor.stadium.AppStart;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.venue.Wait;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.ui.camera.CameraManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class TicketsSteps extends ExternalResource {
    final AppStart start = new AppStart();

    @Override
    protected void before() throws Exception {
        // The device's part: location allowed (the lot map is reached through directions).
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start.launch();
    }

    @Override
    protected void after() {
        CameraManager.setFrame(null);
        Braintree.setTestPaymentResult(false);
        start.stop();
    }

    MainPanel main() {
        return start.main();
    }

    /** The popup over the whole frame, or the start's top panel. */
    ContentPanel top() {
        ContentPanel popup = start.activity.getMainFrame().getPopupPanel();
        return popup != null ? popup : start.top();
    }

    <T extends ContentPanel> T waitFor(Class<T> type) {
        try {
            Wait.until(() -> type.isInstance(top()) && !main().getContentPanelStack().animating());
        } catch (AssertionError e) {
            throw new AssertionError("no " + type.getSimpleName() + "; on top " + top() + " " + texts(), e);
        }
        return type.cast(top());
    }

    /** Runs a UI config action (the tickets tab's and the menu's entries) as the entry does, and waits for its panel. */
    <T extends ContentPanel> T open(String action, Class<T> panel) {
        Wait.until(() -> !main().getContentPanelStack().animating());
        main().processCommandAction(action, null, null);
        return waitFor(panel);
    }

    /** Signs in to a ticket account from the tickets (or parking) home. */
    void signIn(String email, String pin) {
        tapText("Sign In");
        waitFor(TicketsAuthPanel.class);
        type("Email Address or Account ID", email);
        type("Password", pin);
        tapText("Sign In");
    }

    /** Creates a ticket account where the tickets home offers it to a signed-out user: adding a paper ticket. */
    void createAccount(String name, String email, String password) {
        open("tickets", TicketsHomePanel.class);
        tapText("Add Your Paper Tickets");
        answerDialog(null, "Continue");
        tapText("Create a new account");
        waitFor(TicketsAuthPanel.class);
        type("Name", name);
        type("Email Address or Account ID", email);
        type("New Password", password);
        type("Confirm Password", password);
        tapText("Create Account");
    }

    /** Opens a link (a mailed one) in the app, as the system hands it over. */
    void openLink(String link) {
        Wait.until(() -> !main().getContentPanelStack().animating());
        start.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** The texts on screen in the top panel: shown, and inside the window. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : textViews(top())) if (view.getGlobalVisibleRect(new Rect())) texts.add(view.getText().toString());
        return texts;
    }

    boolean shows(String text) {
        return texts().stream().anyMatch(t -> t.contains(text));
    }

    /** Waits until the text is on screen, scrolling the lists to it as a user would. */
    void waitShows(String text) {
        try {
            Wait.until(() -> reveal(text, false) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no '" + text + "' on screen: " + texts() + "; requests " + start.server.log(), e);
        }
    }

    /** Waits for the text to show and take touches, scrolling the top panel's lists to it as a user would, and taps it. */
    void tapText(String text) {
        TextView[] found = new TextView[1];
        try {
            Wait.until(() -> !main().getContentPanelStack().animating() && (found[0] = reveal(text, true)) != null && enabled(found[0]));
        } catch (AssertionError e) {
            throw new AssertionError("no '" + text + "' on screen: " + texts(), e);
        }
        tap(found[0]);
    }

    /** Touches the middle of the view's shown part, as a finger does, once the screen is still (it takes no touch while panels slide). */
    void tap(View view) {
        Wait.until(() -> !main().getContentPanelStack().animating());
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
        Wait.until(() -> true);
    }

    private static boolean enabled(View view) {
        return view.isEnabled() && (!(view.getParent() instanceof View) || enabled((View) view.getParent()));
    }

    /** Scrolls the top panel's lists until a text that is (or holds) this one is on screen; null if none. */
    private TextView reveal(String text, boolean exact) {
        TextView view = onScreen(text, exact);
        List<View> scrollers = new ArrayList<>();
        walk(top(), v -> { if (v instanceof ListView || v instanceof ScrollView) scrollers.add(v); });
        for (View scroller : scrollers) {
            if (scroller instanceof ScrollView) {
                for (TextView t : textViews(scroller))
                    if (view == null && (exact ? text.contentEquals(t.getText()) : t.getText().toString().contains(text))) {
                        Rect rect = new Rect(0, 0, t.getWidth(), t.getHeight());
                        ((ScrollView) scroller).offsetDescendantRectToMyCoords(t, rect);
                        scroller.scrollTo(0, Math.max(rect.top - scroller.getHeight() / 3, 0));
                        view = onScreen(text, exact);
                    }
            } else {
                ListView list = (ListView) scroller;
                while (view == null && list.canScrollList(-1)) list.scrollListBy(-list.getHeight());
                for (int i = 0; view == null && i < 20; i++) {
                    view = onScreen(text, exact);
                    if (view == null && !list.canScrollList(1)) break;
                    if (view == null) list.scrollListBy(list.getHeight() / 3);
                }
            }
        }
        return view;
    }

    private TextView onScreen(String text, boolean exact) {
        for (TextView view : textViews(top()))
            if ((exact ? text.contentEquals(view.getText()) : view.getText().toString().contains(text)) && view.getGlobalVisibleRect(new Rect())) return view;
        return null;
    }

    /** The views of a type in the top panel, shown or not. */
    <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        walk(top(), v -> { if (type.isInstance(v)) found.add(type.cast(v)); });
        return found;
    }

    /** Types into the top panel's field with this hint. */
    void type(String hint, String text) {
        for (TextView view : textViews(top()))
            if (view instanceof EditText && hint.contentEquals(view.getHint())) {
                view.setText(text);
                return;
            }
        throw new AssertionError("no field '" + hint + "'");
    }

    /** The dialog on screen: waits for it and gives its title and message, or its texts. */
    String dialog() {
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        for (TextView view : textViews(dialog.getWindow().getDecorView()))
            if (!(view instanceof EditText) && view.getText().length() > 0) text.append(view.getText()).append('\n');
        return text.toString();
    }

    /** Types into the dialog's field, if it has one, and taps its button with this title. */
    void answerDialog(String field, String button) {
        dialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (TextView view : textViews(dialog.getWindow().getDecorView())) if (view instanceof EditText && field != null) view.setText(field);
        View tap = null;
        for (TextView view : textViews(dialog.getWindow().getDecorView())) if (button.contentEquals(view.getText())) tap = view;
        if (tap == null) throw new AssertionError("no button '" + button + "' in " + dialog());
        tap.performClick();
        Wait.until(() -> true);
    }

    /** A ticket account the server keeps, by email. */
    JsonObject account(String email) {
        for (JsonElement account : start.server.data("tickets_accounts").getAsJsonObject().getAsJsonArray("accounts"))
            if (account.getAsJsonObject().get("email").getAsString().equals(email)) return account.getAsJsonObject();
        return null;
    }

    JsonObject ticket(String email, String barcode) {
        for (JsonElement ticket : account(email).getAsJsonArray("tickets"))
            if (ticket.getAsJsonObject().get("barcode").getAsString().equals(barcode)) return ticket.getAsJsonObject();
        return null;
    }

    /** The last link the server mailed to this address. */
    String mailedLink(String to) {
        String link = null;
        JsonObject accounts = start.server.data("tickets_accounts").getAsJsonObject();
        if (accounts.has("mail"))
            for (JsonElement mail : accounts.getAsJsonArray("mail"))
                if (mail.getAsJsonObject().get("to").getAsString().equals(to)) link = mail.getAsJsonObject().get("link").getAsString();
        return link;
    }

    /** Another device's call to the server, as its own signed-in app user. */
    void call(String device, String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(start.server.base() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "OAuth oauth_token=\"token-" + device + "\"");
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        connection.getResponseCode();
        connection.disconnect();
    }

    private static List<TextView> textViews(View root) {
        List<TextView> views = new ArrayList<>();
        walk(root, v -> { if (v instanceof TextView) views.add((TextView) v); });
        return views;
    }
}
