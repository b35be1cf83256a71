/*
 * Food and merchandise from the program's start, after an order: modify it, the orders list as it
 * is polled, an order placed in the cart ending on its card, and a delivery order's card whose
 * report-a-problem opens the order's ticket, report a problem, cancel (no problem report after),
 * and food sent to a friend.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.cynetor.stadium.ui.cardpanels.DeliveryCardWidgetsPanel;
import com.cynetor.stadium.ui.cardpanels.PickupCardWidgetsPanel;
import com.cynetor.venue.FoodRoutes;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Every test gets a 360dp by 1800dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1800dp")
public class FoodOrdersTest {
    /**
     * These two line items, the friend hot dog and the friend fee, each of quantity 1, are spliced
     * into the items array by order(). The totals worked out below come from them: (6.00 + 3.00) ×
     * 1.10 = 9.90.
     */
    private static final String FRIEND_HOT_DOG = "{\"menu_item_uuid\":\"item-friend-hotdog\",\"quantity\":1},{\"menu_item_uuid\":\"item-friend-fee\",\"quantity\":1}";
    private FoodApp app;

    @Before
    public void launch() throws Exception {
        app = new FoodApp().launch();
        // A saved seat and a stored card are set before each test, so checkout can pay with the
        // card.
        FoodApp.sitAt("112");
        FoodApp.storedCard();
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * My orders, then the friend delivery order's row: its delivery card, whose report-a-problem opens
     * the order's ticket; the problem's first step, closed, leaves the ticket.
     */
    private FoodOrderTicketPanel ticket() {
        app.menu("My orders");
        app.await(FoodOrdersPanel.class);
        app.awaitText("Friend Delivery");
        FoodApp.tap(app.top(), "Friend Delivery");
        app.await(DeliveryCardWidgetsPanel.class);
        app.awaitText("Report a problem");
        FoodApp.tap(app.top(), "Report a problem");
        app.await(FoodOrderProblemPrePanel.class);
        app.start.activity.onBackPressed();
        // await also waits for the back animation to end, so the panel returned is ready for taps.
        return app.await(FoodOrderTicketPanel.class);
    }

    /** One more of the menu's product with the title, then the header's cart button. */
    private void addAndOpenTheCart(MenuPanel menu, String title) {
        // The title is awaited first; otherwise find returns null, and the click below would throw
        // a NullPointerException.
        app.awaitText(title);
        View product = FoodApp.find(menu, v -> v instanceof MenuPanel.FoodProductListItemView
                && title.contentEquals(((MenuPanel.FoodProductListItemView) v).m_TitleView.getText()));
        ((MenuPanel.FoodProductListItemView) product).m_CartIncButton.performClick();
        menu.m_HeaderBar.cartButton.performClick();
    }

    /**
     * Merchandise brings its suggestions on a product group panel; No Thanks and Continue then
     * lead to the cart, which is returned.
     */
    private CartPanel capToCart(MenuPanel menu) {
        addAndOpenTheCart(menu, "Cap");
        app.await(com.cynetor.vnfoodmerchandise.ui.recommendations.RecommendationProductGroupPanel.class);
        FoodApp.tap(app.top(), "No Thanks");
        app.await(FoodExpressPickupInfoPanel.class);
        FoodApp.tap(app.top(), "Continue");
        return app.await(CartPanel.class);
    }

    /** The problem's first step, items missing or damaged, then the hot dog ticked on the problem form. */
    private FoodOrderProblemPanel missingHotDog() {
        app.await(FoodOrderProblemPrePanel.class);
        FoodApp.tap(app.top(), "Items Missing or Damaged");
        FoodOrderProblemPanel problem = app.await(FoodOrderProblemPanel.class);
        app.awaitText("Hot Dog");
        // The Hot Dog row is found first, then the checkbox inside it, so that only this row's
        // checkbox is clicked.
        View row = FoodApp.find(problem, v -> v instanceof FoodOrderProblemPanel.ProductListItemView && FoodApp.texts(v).contains("Hot Dog"));
        FoodApp.find(row, v -> v instanceof CheckBox).performClick();
        return problem;
    }

    /**
     * Clicks the positive button of the most recent dialog. Callers run it right after the tap
     * that raises the dialog, with no wait in between.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void ordersListFollowsTheKitchen() throws Exception {
        // The order goes straight to the test server over HTTP, so the orders list can only learn
        // of it by polling.
        JsonObject order = app.order("menu-burger", "{\"menu_item_uuid\":\"item-soda\",\"quantity\":2}");
        app.menu("My orders");
        app.await(FoodOrdersPanel.class);
        app.awaitText("Burger Barn");
        List<String> texts = FoodApp.texts(app.top());
        // The order shows as submitted among the open orders, with its two sodas shown as a 2.
        assertTrue(texts.contains("OPEN ORDERS") && texts.contains("Submitted") && texts.contains("2"));
        // The stand hands it over; the next poll moves it to the completed orders.
        FoodRoutes.setOrderState(app.start.server, order.get("uuid").getAsString(), "completed");
        app.awaitText("COMPLETED ORDERS");
        assertTrue(FoodApp.texts(app.top()).contains("Complete"));
    }

    @Test
    public void aPickupOrderEndsOnItsCardAndADeliveryOrdersTicketShowsNumberStateItemsTotalAndQrCode() throws Exception {
        app.menu("Vendors");
        app.await(VendorsWidgetsPanel.class);
        app.awaitText("Team Store");
        FoodApp.tap(app.top(), "Team Store");
        CartPanel cart = capToCart(app.await(MenuPanel.class));
        app.awaitText("$26.75");
        cart.infoView.emailInfoView.editValueView.setText("fan@example.com");
        FoodApp.tap(cart, "Buy with Credit Card");
        // Paid once, the cart gives way to the order's card: picked up at the stand, which the orders list names.
        app.await(PickupCardWidgetsPanel.class);
        app.awaitText("Team Store");
        // Paying once stored exactly one order.
        assertEquals(1, app.start.server.data("food_orders").getAsJsonObject().getAsJsonArray("orders").size());
        app.menu("My orders");
        app.await(FoodOrdersPanel.class);
        app.awaitText("Team Store");
        // A delivery order's card opens its ticket.
        app.order("menu-seats-friend", FRIEND_HOT_DOG);
        FoodOrderTicketPanel ticket = ticket();
        List<String> texts = FoodApp.texts(ticket);
        assertTrue(texts.contains("ORDER #1002"));
        assertTrue(texts.contains("Status: Submitted"));
        assertTrue(texts.contains("Hot Dog"));
        // 6.00, the 3.00 fee and 10% tax.
        assertTrue(texts.contains("$9.90"));
        // The QR code is checked only as an image view whose drawable is a bitmap.
        assertNotNull(FoodApp.find(ticket, v -> v instanceof android.widget.ImageView
                && ((android.widget.ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
    }

    @Test
    public void cancelAnOrderWhichThenTakesNoProblemReport() throws Exception {
        JsonObject order = app.order("menu-seats-friend", FRIEND_HOT_DOG);
        FoodOrderTicketPanel ticket = ticket();
        FoodApp.tap(ticket, "Cancel Order");
        // confirm answers the confirmation dialog that Cancel Order raises.
        confirm();
        app.awaitText("Status: Order Canceled");
        // The server spells the state "cancelled", while the ticket shows "Order Canceled".
        assertEquals("cancelled", app.stored(order.get("uuid").getAsString()).get("state").getAsString());
        // The ticket still offers a problem report; the server refuses it and remakes nothing.
        FoodApp.tap(ticket, "Report a Problem");
        FoodOrderProblemPanel problem = missingHotDog();
        FoodApp.type(problem, "Describe Problem Here", "Never got it");
        FoodApp.tap(problem, "Send");
        app.awaitText("Sorry, unable to place rush order. Please check your connection.");
        // The app did try the rush request, even though the server refused it.
        assertTrue(app.start.server.log().contains("POST /v2/orders/" + order.get("uuid").getAsString() + "/rush.json"));
        assertEquals("cancelled", app.stored(order.get("uuid").getAsString()).get("state").getAsString());
        // The count of stored orders is still one.
        assertEquals(1, app.start.server.data("food_orders").getAsJsonObject().getAsJsonArray("orders").size());
    }

    @Test
    public void modifyAnOrder() throws Exception {
        JsonObject order = app.order("menu-seats-friend", FRIEND_HOT_DOG);
        FoodOrderTicketPanel ticket = ticket();
        FoodApp.tap(ticket, "Modify Order");
        MenuPanel menu = app.await(MenuPanel.class);
        // Modify Order loads the order's items into the cart; waiting for them means the hot dog
        // added next brings its quantity to two.
        FoodApp.until(() -> menu.cart.getTotalQuantity() > 0);
        addAndOpenTheCart(menu, "Hot Dog");
        CartPanel cart = app.await(CartPanel.class);
        FoodApp.tap(cart, "Update Order");
        // The update is a PUT on the order's own path.
        FoodApp.until(() -> app.start.server.log().contains("PUT /v2/orders/" + order.get("uuid").getAsString() + ".json"));
        // The wait ends once the server's first line item, the hot dog, has a quantity of 2.
        FoodApp.until(() -> app.stored(order.get("uuid").getAsString()).getAsJsonArray("line_items").get(0).getAsJsonObject().get("quantity").getAsInt() == 2);
        // 12.00, the 3.00 fee once and 10% tax.
        assertEquals(1650, app.stored(order.get("uuid").getAsString()).get("total_amount_in_cents").getAsInt());
    }

    @Test
    public void theOrderBeingModifiedShowsItsTotal() throws Exception {
        app.order("menu-seats-friend", FRIEND_HOT_DOG);
        FoodApp.tap(ticket(), "Modify Order");
        MenuPanel menu = app.await(MenuPanel.class);
        FoodApp.until(() -> menu.cart.getTotalQuantity() > 0);
        // The cart is opened with nothing added, so it shows the order's own total.
        menu.m_HeaderBar.cartButton.performClick();
        app.await(CartPanel.class);
        // 6.00, the 3.00 fee and 10% tax.
        app.awaitText("$9.90");
    }

    @Test
    public void anOrderNotReceivedIsRushed() throws Exception {
        JsonObject order = app.order("menu-seats-friend", FRIEND_HOT_DOG);
        FoodApp.tap(ticket(), "Report a Problem");
        FoodOrderProblemPrePanel problem = app.await(FoodOrderProblemPrePanel.class);
        FoodApp.tap(problem, "Order Not Received");
        app.awaitText("Was this the correct location?");
        // The first Yes confirms the location; the second accepts the rush offer.
        FoodApp.tap(problem, "Yes");
        app.awaitText("Would you like us to rush a delivery of this missing order to you?");
        FoodApp.tap(problem, "Yes");
        String uuid = order.get("uuid").getAsString();
        // The state turns to problem_reported only on the server's copy, so the wait reads it from
        // there.
        FoodApp.until(() -> "problem_reported".equals(app.stored(uuid).get("state").getAsString()));
        assertEquals("Order not received", app.stored(uuid).getAsJsonObject("problem_report").get("reason").getAsString());
    }

    @Test
    public void reportAProblemWithADelivery() throws Exception {
        // This order is In-Seat Delivery from menu-seats, with mustard on the hot dog and a
        // delivery fee line.
        JsonObject order = app.order("menu-seats", "{\"menu_item_uuid\":\"item-hotdog\",\"quantity\":1,\"modifiers\":[[{\"menu_item_uuid\":\"mod-mustard\"}]]},"
                + "{\"menu_item_uuid\":\"item-delivery-fee\",\"quantity\":1}");
        app.menu("My orders");
        app.await(FoodOrdersPanel.class);
        app.awaitText("In-Seat Delivery");
        FoodApp.tap(app.top(), "In-Seat Delivery");
        app.awaitText("Report a problem");
        // Here the card is reached from the orders list; the ticket() helper is not used.
        FoodApp.tap(app.top(), "Report a problem");
        FoodOrderProblemPanel problem = missingHotDog();
        FoodApp.tap(problem, "Modify");
        FoodOrderProblemModifiersPanel modifiers = app.await(FoodOrderProblemModifiersPanel.class);
        app.awaitText("Relish");
        View relish = FoodApp.find(modifiers, v -> v instanceof FoodOrderProblemModifiersPanel.ModifierListItemView && FoodApp.texts(v).contains("Relish"));
        FoodApp.find(relish, v -> v instanceof CheckBox).performClick();
        // Back leaves the modifiers screen, and the relish choice goes with the report.
        app.start.activity.onBackPressed();
        app.await(FoodOrderProblemPanel.class);
        // The prompt is awaited before typing, because type fails when no field with that hint is
        // on screen.
        app.awaitText("Please enter a short description of the problem:");
        FoodApp.type(problem, "Describe Problem Here", "Cold and no relish");
        FoodApp.tap(problem, "Send");
        String uuid = order.get("uuid").getAsString();
        FoodApp.until(() -> "problem_reported".equals(app.stored(uuid).get("state").getAsString()));
        JsonObject report = app.stored(uuid).getAsJsonObject("problem_report");
        assertEquals("Cold and no relish", report.get("reason").getAsString());
        // The relish modifier is checked as a substring of the JSON text of the report's items.
        assertTrue(report.get("order_menu_items").toString().contains("mod-relish"));
        // Once the report is sent, the app returns to the order's ticket.
        app.await(FoodOrderTicketPanel.class);
    }

    @Test
    public void sendFoodToAFriend() throws Exception {
        app.menu("Send food to a friend");
        FoodDeliveryFriendDetailsPanel details = app.await(FoodDeliveryFriendDetailsPanel.class);
        FoodApp.type(details, "Friend's Name", "Sam");
        FoodApp.type(details, "Friend's Mobile Number", "415-555-0134");
        FoodApp.tap(details, "Continue");
        com.cynetor.vncore.ui.panels.SeatPanel seat = app.await(com.cynetor.vncore.ui.panels.SeatPanel.class);
        // The seat panel asks for a location for the friend, naming them.
        app.awaitText("Please select a seat location for Sam");
        FoodApp.type(seat, "Section or Suite", "130");
        // Entering a section brings up the row field.
        app.awaitText("ROW");
        FoodApp.tap(seat, "Send Order to this Location");
        // The delivering stand's menu for friends.
        MenuPanel menu = app.await(MenuPanel.class);
        FoodApp.until(() -> menu.cart.getMenu() != null);
        // The menu belongs to the stand that delivers to friends, stand-seats.
        assertEquals("stand-seats", menu.cart.getStand().getStandUuid());
        addAndOpenTheCart(menu, "Hot Dog");
        CartPanel cart = app.await(CartPanel.class);
        // 6.00 and the 3.00 fee, 10% tax.
        app.awaitText("$9.90");
        cart.infoView.emailInfoView.editValueView.setText("fan@example.com");
        FoodApp.tap(cart, "Buy with Credit Card");
        FoodApp.until(() -> app.start.server.log().contains("POST /v3/orders.json"));
        // The wait ends once the server holds exactly one order, so get(0) below reads that order.
        FoodApp.until(() -> app.start.server.data("food_orders").getAsJsonObject().getAsJsonArray("orders").size() == 1);
        JsonObject order = app.start.server.data("food_orders").getAsJsonObject().getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals("Sam", order.get("friend_name").getAsString());
        assertEquals("415-555-0134", order.get("friend_phone").getAsString());
        assertEquals("130", order.getAsJsonObject("seat").get("section").getAsString());
        // The order stores the friend's name, phone and seat, and is marked as a friend delivery.
        assertEquals("Friend Delivery", order.get("service_type").getAsString());
    }
}
