/*
 * The cart's prices and the body it sends, and how an order from the server is read: its state,
 * its counts, and when it expires or may have a problem reported. Menus are the stand-in's seed.
 */
package com.cynetor.vncore.data.stadium;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CartOrderRulesTest {
    /**
     * Builds a cart for the stand with this uuid from the food_stands.json resource, using the
     * stand's first menu. An unknown uuid fails the test with the uuid as the message.
     */
    private static Cart cart(String standUuid) throws Exception {
        try (InputStream in = CartOrderRulesTest.class.getResourceAsStream("/venue/food_stands.json")) {
            JSONArray stands = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < stands.length(); i++) {
                if (stands.getJSONObject(i).getString("uuid").equals(standUuid)) {
                    Cart cart = new Cart();
                    cart.setStand(Stand.fromJSON(stands.getJSONObject(i)));
                    cart.setMenu(Menu.List.fromJSON(stands.getJSONObject(i)).get(0));
                    return cart;
                }
            }
        }
        throw new AssertionError(standUuid);
    }

    /**
     * Formats now plus the offset as a UTC timestamp ending in Z; the US locale keeps the digits
     * ASCII.
     */
    private static String iso(long offsetMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    @Test
    public void eachUnitPaysItsOwnModifiersAndADeliveryMenuAddsItsFeeOnce() throws Exception {
        Cart cart = cart("stand-burger");
        Product burger = cart.getMenu().getProduct("item-cheeseburger");
        // One unit at a time, as the + button adds them.
        cart.setProductQuantity(burger, 1);
        // Two calls raise the count one unit at a time, so the burger has units 0 and 1 for the
        // modifier calls below.
        cart.setProductQuantity(burger, 2);
        cart.toggleModifier("mod-bacon", burger, 1, false);
        cart.toggleModifier("mod-onion", burger, 1, false);
        // Toggling onion a second time on unit 1 takes it off again, leaving only bacon there.
        cart.toggleModifier("mod-onion", burger, 1, false);
        cart.setProductQuantity(cart.getMenu().getProduct("item-soda"), 1);
        assertEquals(3, cart.getTotalQuantity());
        // Three units: two burgers and a soda. The next test gets 20.5 for two burgers with bacon,
        // so the soda accounts for 25.0 − 20.5 = 4.5.
        assertEquals(25.0f, cart.getTotalPrice(), 0.001f);
        JSONObject body = cart.toJSON();
        assertEquals("menu-burger", body.getString("stand_menu_uuid"));
        JSONObject burgers = body.getJSONArray("order_menu_items").getJSONObject(0);
        assertEquals(2, burgers.getInt("quantity"));
        // Modifiers are sent per unit: position 0 for the first burger, which has none, and
        // position 1 for the second with its bacon.
        assertEquals("[{},[{\"menu_item_uuid\":\"mod-bacon\"}]]", burgers.getJSONArray("modifiers").toString());
        // The soda line has no modifiers, so it carries no modifiers key at all.
        assertFalse(body.getJSONArray("order_menu_items").getJSONObject(1).has("modifiers"));

        Cart delivery = cart("stand-seats");
        delivery.setProductQuantity(delivery.getMenu().getProduct("item-hotdog"), 1);
        delivery.setProductQuantity(delivery.getMenu().getProduct("item-hotdog"), 2);
        // Two hot dogs, with the menu's delivery fee included in the total.
        assertEquals(15.0f, delivery.getTotalPrice(), 0.001f);
        JSONArray items = delivery.toJSON().getJSONArray("order_menu_items");
        assertEquals(2, items.length());
        // The fee is its own order item after the hot dogs, with quantity 1 whatever the number of
        // units.
        assertEquals("item-delivery-fee", items.getJSONObject(1).getString("menu_item_uuid"));
        assertEquals(1, items.getJSONObject(1).getInt("quantity"));

        // A menu not taking orders leaves the cart as it is.
        Cart closed = cart("stand-pennants");
        closed.setProductQuantity(closed.getMenu().getProduct("item-pennant"), 1);
        assertTrue(closed.isEmpty());
    }

    @Test
    public void unitsSetAtOnceKeepTheirOwnModifiers() throws Exception {
        Cart cart = cart("stand-burger");
        Product burger = cart.getMenu().getProduct("item-cheeseburger");
        // Setting two at once still gives two units, 0 and 1, each with its own modifiers.
        cart.setProductQuantity(burger, 2);
        cart.toggleModifier("mod-bacon", burger, 1, false);
        assertFalse(cart.hasModifier("mod-bacon", burger, 0));
        // The same two burgers and bacon as the first test, without the soda.
        assertEquals(20.5f, cart.getTotalPrice(), 0.001f);
    }

    @Test
    public void anItemWithoutVariantsLeavesTheMenuUsableAndTheTotalIsChargedToTheCent() throws Exception {
        // Water has no item_variants and so no product; Pretzel has one variant priced in cents.
        JSONObject stand = new JSONObject("{\"uuid\":\"stand-pretzels\",\"stand_menus\":[{\"stand_menu_uuid\":\"menu-pretzels\","
                + "\"orders_enabled\":true,\"items\":[{\"name\":\"Water\"},"
                + "{\"name\":\"Pretzel\",\"item_variants\":[{\"menu_item_uuid\":\"item-pretzel\",\"price_in_cents\":499}]}]}]}");
        Cart cart = new Cart();
        cart.setStand(Stand.fromJSON(stand));
        cart.setMenu(Menu.List.fromJSON(stand).get(0));
        ProductGroup water = cart.getMenu().getProductGroups().get(0);
        // A group without variants gives a null price label and no available inventory state,
        // instead of making the menu fail to load.
        assertNull(water.getPriceLabel());
        assertFalse(water.isInventoryStateAvailable());
        cart.setProductQuantity(cart.getMenu().getProduct("item-pretzel"), 1);
        // The 499 cents come back as exactly 499 in the cents total.
        assertEquals(499, cart.getTotalPriceInCents());
    }

    @Test
    public void anOrderBeingModifiedRefillsTheCartWithItsUnitsAndModifiers() throws Exception {
        Cart cart = cart("stand-burger");
        // The four sodas set here show that setOrderContent replaces what the cart held.
        cart.setProductQuantity(cart.getMenu().getProduct("item-soda"), 4);
        Order order = Order.fromJSON(new JSONObject("{\"uuid\":\"o1\",\"line_items\":["
                + "{\"menu_item_uuid\":\"item-cheeseburger\",\"quantity\":2,\"modifiers\":[[],[{\"menu_item_uuid\":\"mod-onion\"}]]},"
                + "{\"menu_item_uuid\":\"item-tacos\",\"quantity\":1}]}"));
        cart.setOrderContent(order);
        Product burger = cart.getMenu().getProduct("item-cheeseburger");
        // Two units, both burgers: the sodas are gone and the taco line adds nothing.
        assertEquals(2, cart.getTotalQuantity());
        assertFalse(cart.hasModifier("mod-onion", burger, 0));
        // Unit indexes follow the order's modifiers list, whose position 1 holds the onion.
        assertTrue(cart.hasModifier("mod-onion", burger, 1));
        // Two burgers with onion on one come to 19.5, which is 1.0 under the 20.5 for two burgers
        // with bacon.
        assertEquals(19.5f, cart.getTotalPrice(), 0.001f);
    }

    @Test
    public void anOrderListingAnItemTwiceRefillsTheCartAndEmptyingItTellsTheListeners() throws Exception {
        Cart cart = cart("stand-burger");
        // The burger appears on two lines, one plain and one with bacon, and both end as units of
        // one product.
        cart.setOrderContent(Order.fromJSON(new JSONObject("{\"uuid\":\"o1\",\"line_items\":["
                + "{\"menu_item_uuid\":\"item-soda\",\"quantity\":1},{\"menu_item_uuid\":\"item-cheeseburger\",\"quantity\":1},"
                + "{\"menu_item_uuid\":\"item-cheeseburger\",\"quantity\":1,\"modifiers\":[[{\"menu_item_uuid\":\"mod-bacon\"}]]}]}")));
        assertEquals(1, cart.getQuantityForProduct(cart.getMenu().getProduct("item-soda")));
        // The cart sends one line per product, soda and burger, rather than the order's three
        // lines.
        assertEquals(2, cart.toJSON().getJSONArray("order_menu_items").length());

        final List<Product> emptied = new ArrayList<>();
        Cart.Listener listener = new Cart.Listener() {
            @Override
            public void onProductQuantityChanged(Product product) {
                emptied.add(product);
            }
        };
        cart.addListener(listener);
        // clearAll calls onProductQuantityChanged once for each product the cart held: soda and
        // burger.
        cart.clearAll();
        assertEquals(2, emptied.size());
        assertTrue(cart.isEmpty());
    }

    @Test
    public void anOrderIsReadWithItsStateCountsAndNumbers() throws Exception {
        Order order = Order.fromJSON(new JSONObject("{\"uuid\":\"o1\",\"state\":\"settlement_failed\",\"service_type\":\"Delivery\","
                + "\"product_type\":\"Food\",\"total\":15.85,\"order_submission_result\":{\"order_number\":\"1001\",\"confirmation_number\":\"VN1001\"},"
                + "\"line_items\":[{\"menu_item_uuid\":\"item-hotdog\",\"quantity\":2,\"price\":6},"
                + "{\"menu_item_uuid\":\"item-delivery-fee\",\"item_special_type\":\"delivery_fee\",\"quantity\":1,\"price\":3},"
                + "{\"item_special_type\":\"discount\",\"quantity\":1,\"price\":-1.5},{\"item_special_type\":\"tax\",\"quantity\":1,\"price\":1.35},"
                + "{\"item_special_type\":\"service_charge\",\"quantity\":1,\"price\":1}]}"));
        assertEquals(Stand.Type.Delivery, order.getVendorType());
        // Only the hot dog line counts toward the quantity; lines with an item_special_type (fee,
        // discount, tax, service charge) add nothing.
        assertEquals(2, order.getTotalQuantity());
        // The tax is taken from the line whose item_special_type is tax.
        assertEquals(1.35f, order.getTax(), 0.001f);
        // The client name is the part of the confirmation number ahead of the order number: VN1001
        // less 1001 leaves VN.
        assertEquals("VN", order.getSubmissionResult().getClientName());
        // settlement_failed counts as both completed and failed, so the order is not open.
        assertTrue(order.isCompleted() && order.isFailed() && !order.isOpen());
        assertEquals("Payment Failed", Order.State.toDisplayString(order.getOrderState(), order.getVendorType(), order.getProductType()));

        Order pickup = Order.fromJSON(new JSONObject("{\"uuid\":\"o2\",\"state\":\"assigned\",\"service_type\":\"Concessions\",\"product_type\":\"Merchandise\"}"));
        // An assigned Concessions order counts as open, yet isAssigned is false.
        assertTrue(pickup.isOpen() && !pickup.isAssigned());
        assertEquals("En Route", Order.State.toDisplayString(pickup.getOrderState(), pickup.getVendorType(), pickup.getProductType()));
        // Some combinations have no display text: a reported problem on a pickup food order gives
        // null.
        assertNull(Order.State.toDisplayString(Order.State.ProblemReported, Stand.Type.Pickup, Product.Type.Food));
    }

    @Test
    public void ordersExpireAfterTheirVisibleTimeAndProblemsMayBeReportedOnceFromTheirTime() throws Exception {
        // Offsets from now: old stopped being visible a minute ago. new stays visible for an hour
        // and its report window opened a second ago. later's report window opens in ten minutes.
        JSONArray list = new JSONArray()
                .put(new JSONObject("{\"uuid\":\"old\",\"service_type\":\"Delivery\",\"order_visible_until\":\"" + iso(-60000) + "\"}"))
                .put(new JSONObject("{\"uuid\":\"new\",\"service_type\":\"Delivery\",\"state\":\"completed\",\"order_visible_until\":\""
                        + iso(3600000) + "\",\"report_problem_visible_at\":\"" + iso(-1000) + "\"}"))
                .put(new JSONObject("{\"uuid\":\"later\",\"service_type\":\"Concessions\",\"report_problem_visible_at\":\"" + iso(600000) + "\"}"));
        Order.List orders = Order.List.fromJSON(list);
        assertTrue(orders.getOrder("old").isExpired());
        // The delivery orders are old and new; old is expired, which leaves one card.
        assertEquals(1, orders.getDeliveryCardOrders().size());
        // The cards are new and later; the expired old order is not counted, so 2 of the 3.
        assertEquals(2, orders.getCardOrdersCount());

        Order done = orders.getOrder("new");
        assertTrue(done.canReportProblem());
        // Marking the problem reported closes the window that the visible-at time opened.
        done.setOrderProblemReported();
        assertFalse(done.canReportProblem());
        assertFalse(orders.getOrder("later").canReportProblem());
    }
}
