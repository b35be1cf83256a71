/*
 * Test helper for part B: the app from its start, the side menu's entries, taps on what the screen
 * shows, and the looper run (with time passing, so panel animations end) until a condition holds.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cynetor.stadium.AppStart;
import com.cynetor.stadium.ShellSteps;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.core.ContentPanel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

class FoodApp {
    final AppStart start = new AppStart();

    FoodApp launch() throws Exception {
        start.launch();
        return this;
    }

    void stop() {
        start.stop();
    }

    MainPanel main() {
        return start.main();
    }

    ContentPanel top() {
        return start.top();
    }

    /** The user's saved seat (as the seat panel saves it), near the Taco Town end of level 1. */
    static void sitAt(String section) throws Exception {
        Stadium.getInstance().setSeat(new Seat(new JSONObject("{\"level\":\"Main Concourse\",\"section\":\"" + section
                + "\",\"row\":\"C\",\"seat\":\"7\",\"aisle\":\"" + section + "\",\"map_id\":\"level-1\",\"map_x\":1150,\"map_y\":880}")));
    }

    /** The user's stored card (as the card panel stores it). */
    static void storedCard() throws Exception {
        User.getInstance().setCreditCard(User.CreditCard.fromJSON(new JSONObject("{\"card_type\":\"Visa\",\"last_4\":\"1111\"}")));
    }

    /**
     * An order the user placed earlier (priced and paid at the server's total with the stored card),
     * once the app's polling has brought it in.
     */
    JsonObject order(String menu, String items) throws Exception {
        String cart = "{\"stand_menu_uuid\":\"" + menu + "\",\"order_menu_items\":[" + items + "],\"email\":\"fan@example.com\"}";
        int total = post("v2/orders/total.json", cart).get("total_amount_in_cents").getAsInt();
        JsonObject order = post("v3/orders.json", cart.replaceFirst("}$", ",\"payments\":[{\"payment_type\":\"credit_card\",\"amount_in_cents\":" + total + "}]}"));
        try {
            until(() -> Stadium.getInstance().getOrder(order.get("uuid").getAsString()) != null);
        } catch (AssertionError e) {
            throw new AssertionError("the app did not get the order; requests: " + start.server.log(), e);
        }
        return order;
    }

    private JsonObject post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(start.server.base() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "OAuth oauth_token=\"" + User.getInstance().getUserAuthProvider().getToken() + "\"");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The server's copy of an order. */
    JsonObject stored(String uuid) {
        for (JsonElement order : start.server.data("food_orders").getAsJsonObject().getAsJsonArray("orders"))
            if (order.getAsJsonObject().get("uuid").getAsString().equals(uuid)) return order.getAsJsonObject();
        return null;
    }

    /** The looper run with the clock moving (so panel animations end), as the shell's steps run it. */
    static void until(BooleanSupplier condition) {
        ShellSteps.until(condition);
    }

    /** Waits for a panel of this class on top of the stack. */
    @SuppressWarnings("unchecked")
    <T extends ContentPanel> T await(Class<T> type) {
        try {
            until(() -> type.isInstance(top()) && !main().getContentPanelStack().animating());
        } catch (AssertionError e) {
            throw new AssertionError("expected " + type.getSimpleName() + ", on screen " + top().getClass().getSimpleName() + " " + texts(top()), e);
        }
        return (T) top();
    }

    /** Waits until the top panel shows this text. */
    void awaitText(String text) {
        try {
            until(() -> texts(top()).contains(text) && !main().getContentPanelStack().animating());
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" on " + top().getClass().getSimpleName() + ": " + texts(top()), e);
        }
    }

    /** Opens a side-menu entry, as a tap on it does. */
    void menu(String title) {
        View menu = find(start.activity.getWindow().getDecorView(), v -> v.getClass().getSimpleName().equals("MenuWidgetsPanel"));
        tap(menu, title);
    }

    /** Taps the (visible) text, through the nearest view that takes clicks. */
    static void tap(View root, String text) {
        View view = find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        // A config widget takes its clicks on an action layer laid over it, a child of the widget.
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
            if (view instanceof Widget) {
                View layer = find(view, v -> v.hasOnClickListeners());
                if (layer != null) {
                    layer.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("\"" + text + "\" takes no taps");
    }

    static void type(View root, String hint, String text) {
        EditText edit = (EditText) find(root, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
        edit.setText(text);
    }

    static View find(View view, Predicate<View> test) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (test.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    static List<View> all(View view, Predicate<View> test) {
        List<View> out = new ArrayList<>();
        AppStart.walk(view, v -> {
            if (test.test(v)) out.add(v);
        });
        return out;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : all(root, v -> v instanceof TextView && ((TextView) v).getText().length() > 0)) out.add(((TextView) v).getText().toString());
        return out;
    }
}
