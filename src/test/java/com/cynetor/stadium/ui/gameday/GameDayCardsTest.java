/*
 * From the start: the game-day card drawer with its loyalty, order, ticket and parking cards, the
 * order cards' actions going to the stand-in's stored orders, each order card's back view; and the
 * full-screen order card reached from the user's orders, with its back.
 */
package com.cynetor.stadium.ui.gameday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.cynetor.stadium.AppStart;
import com.cynetor.stadium.ShellSteps;
import com.cynetor.stadium.ui.cardpanels.DeliveryCardWidgetsPanel;
import com.cynetor.vncore.data.stadium.Stadium;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each test gets a freshly launched shell from setUp with two orders already placed through it,
 * and tearDown stops that shell.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class GameDayCardsTest {
    /**
     * m_Steps drives the launched app and its server; m_Pickup and m_Delivery hold the server's
     * answers to the two order posts, and only their uuid is read later.
     */
    private ShellSteps m_Steps;
    private JsonObject m_Pickup;
    private JsonObject m_Delivery;

    @Before
    public void setUp() throws Exception {
        // The launch must come first, since the order posts go through the launched shell's send.
        m_Steps = ShellSteps.launch();
        // Orders the user placed earlier: a pickup order (paid, at the stand) and a delivery order to submit later.
        m_Pickup = m_Steps.send("POST", "v2/orders.json", "{\"stand_menu_uuid\":\"menu-burger\",\"order_menu_items\":[{\"menu_item_uuid\":\"item-cheeseburger\",\"quantity\":1}],\"payment_type\":\"credit_card\"}");
        m_Delivery = m_Steps.send("POST", "v2/orders.json", "{\"stand_menu_uuid\":\"menu-seats\",\"order_menu_items\":[{\"menu_item_uuid\":\"item-hotdog\",\"quantity\":2}],"
                + "\"payment_type\":\"credit_card\",\"seat\":{\"section\":\"118\",\"row\":\"A\",\"seat\":\"3\"}}");
        // The drawer and the orders list show orders from the Stadium data, so setUp waits until
        // that data holds both orders by uuid.
        ShellSteps.until(() -> Stadium.getInstance().getOrder(m_Delivery.get("uuid").getAsString()) != null
                && Stadium.getInstance().getOrder(m_Pickup.get("uuid").getAsString()) != null);
    }

    @After
    public void tearDown() {
        m_Steps.stop();
    }

    @Test
    public void theCardDrawerShowsEachCardAndTheOrderCardsActOnTheStoredOrders() throws Exception {
        m_Steps.tap("GAME DAY CARDS");
        // card() times out in waitShows when a title is on no page, so each of these three cards
        // must exist.
        for (String title : new String[] {"HARBOR ACCESS PASS", "MY TICKETS", "MY PARKING"}) card(title);

        card("PICKUP ORDER");
        m_Steps.waitShows("Burger Barn", "Order #1001", "SUBMITTED");
        details("Cheeseburger", "Authorized", "$10.26");

        // card() only waits when the title is already on screen, so calling it again after details
        // closes the back costs nothing when the card is still shown.
        card("PICKUP ORDER");
        m_Steps.tap("Cancel order");
        m_Steps.answer(AlertDialog.BUTTON_POSITIVE);
        // The cancel is checked on the server's stored copy of the order, not on the screen.
        ShellSteps.until(() -> "cancelled".equals(stored(m_Pickup).get("state").getAsString()));

        card("IN-SEAT DELIVERY");
        m_Steps.waitShows("SEAT EATS", "In-Seat Delivery", "Submit order", "Switch to pickup");
        details("Hot Dog", "$14.20");
        card("IN-SEAT DELIVERY");
        m_Steps.tap("Submit order");
        ShellSteps.until(() -> "submitted".equals(stored(m_Delivery).get("state").getAsString()));
        // Submitted after the pickup's #1001, the delivery gets the next number, #1002.
        m_Steps.waitShows("Order #1002");
        m_Steps.tap("Switch to pickup");
        assertEquals("Are you sure that you want to switch to Concessions?", shadowOf(m_Steps.dialog()).getMessage().toString());
        m_Steps.answer(AlertDialog.BUTTON_POSITIVE);
        ShellSteps.until(() -> "Concessions".equals(stored(m_Delivery).get("service_type").getAsString()));
        // The server log shows the submit reached the order's submission route.
        assertTrue(m_Steps.start.server.log().contains("POST /v2/orders/" + m_Delivery.get("uuid").getAsString() + "/submission.json"));
    }

    @Test
    public void anOrderOfTheOrdersListOpensAsAFullScreenCardThatCancelsIt() throws Exception {
        m_Steps.menu("My orders");
        m_Steps.tap("In-Seat Delivery");
        DeliveryCardWidgetsPanel card = m_Steps.waitFor(DeliveryCardWidgetsPanel.class);
        m_Steps.waitShows("IN-SEAT DELIVERY", "Cancel order");
        details("Hot Dog", "$14.20");
        // Waits for the delivery card panel again once the back has closed, before tapping its
        // Cancel order.
        m_Steps.waitFor(DeliveryCardWidgetsPanel.class);
        m_Steps.tap("Cancel order");
        m_Steps.answer(AlertDialog.BUTTON_POSITIVE);
        ShellSteps.until(() -> "cancelled".equals(stored(m_Delivery).get("state").getAsString()));
        // The cancelled order's card closes.
        ShellSteps.until(() -> m_Steps.top() != card);
    }

    /** The shown card's Details: its back, with the order's lines and payment, then closed. */
    private void details(String... lines) {
        m_Steps.tap("Details");
        m_Steps.waitShows(lines);
        m_Steps.waitShows("Payment Status");
        // The back panel is found by walking the window's views; the close tap waits until its
        // panel stack stops animating.
        CardBackContentPanel back = find(m_Steps.start.activity.getWindow().getDecorView(), CardBackContentPanel.class);
        ShellSteps.until(() -> !back.getContentPanelStack().animating());
        m_Steps.tap(back.m_CloseButton);
        // Returning only once Payment Status is gone lets the next step start from the card's
        // front.
        ShellSteps.until(() -> !m_Steps.start.texts().contains("Payment Status"));
    }

    /** Swipes the drawer to the card with the title, as a finger would. */
    private void card(String title) {
        // Pages are set one index at a time from 0 without smooth scrolling, stopping at the first
        // page whose texts include the title; for a title on page 2 it sets pages 0, 1 and 2 and
        // exits at the check for i = 3.
        ViewPager pager = pager(m_Steps.start.activity.getWindow().getDecorView());
        for (int i = 0; i < pager.getAdapter().getCount() && !m_Steps.start.texts().contains(title); i++) {
            pager.setCurrentItem(i, false);
            // Five calls to until with a condition that already holds give queued main-thread work
            // a turn before the page's texts are checked.
            for (int settle = 0; settle < 5; settle++) ShellSteps.until(() -> true);
        }
        m_Steps.waitShows(title);
    }

    private static ViewPager pager(View view) {
        return find(view, ViewPager.class);
    }

    /**
     * Searches depth-first in child order, returning the view itself when it matches and null when
     * nothing in the tree does; pager() passes that null on.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private JsonObject stored(JsonObject order) {
        // Reads the server's order data under the server's own lock and compares uuids as
        // JsonElements; a missing order throws AssertionError instead of returning null.
        synchronized (m_Steps.start.server) {
            for (JsonElement o : m_Steps.start.server.data("food_orders").getAsJsonObject().getAsJsonArray("orders"))
                if (o.getAsJsonObject().get("uuid").equals(order.get("uuid"))) return o.getAsJsonObject();
        }
        throw new AssertionError("no stored order " + order.get("uuid"));
    }
}
