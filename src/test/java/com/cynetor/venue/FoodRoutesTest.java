/*
 * The food stand-in's rules: totals from the menu prices (modifiers per unit, discount, tax, service
 * charge), the carts it refuses, and how an order's state moves with each action.
 */
package com.cynetor.venue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Calls the venue server over real HTTP; JUnit makes a new instance per test, so each test starts
 * and stops its own VenueServer.
 */
public class FoodRoutesTest {
    private final VenueServer server = new VenueServer();
    /**
     * Response code of the latest call; call() sets it and refusal() and the tests read it.
     */
    private int status;

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private JsonObject call(String method, String path, String body, String user) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.base() + path).openConnection();
        connection.setRequestMethod(method);
        // The oauth_token carries the user name passed in, which is how the server tells u1 from
        // u2.
        connection.setRequestProperty("Authorization", "OAuth realm=\"\",oauth_token=\"" + user + "\",oauth_nonce=\"1\"");
        // With a null body nothing is written, so the request carries only its method and headers.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = connection.getResponseCode();
        // HttpURLConnection's getInputStream throws on 4xx and 5xx codes, so error answers are
        // read from the error stream; either way the body must parse as a JSON object.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Builds an order body from raw item JSON fragments; it always ends in "}}", which the tests'
     * replace and replaceFirst calls rely on to add fields at the top level.
     */
    private static String cart(String menu, String items, boolean seasonTicketHolder) {
        return "{\"stand_menu_uuid\":\"" + menu + "\",\"order_menu_items\":[" + items + "],\"email\":\"fan@example.com\","
                + "\"user_attributes\":{\"season_ticket_holder\":" + seasonTicketHolder + "}}";
    }

    private String refusal(JsonObject answer) {
        // Each refusal must be a 422; the message returned is the first entry under whichever
        // error field comes first.
        assertEquals(422, status);
        JsonObject errors = answer.getAsJsonObject("errors");
        return errors.getAsJsonArray(errors.keySet().iterator().next()).get(0).getAsString();
    }

    @Test
    public void totalsPriceEachUnitWithItsModifiersThenDiscountTaxAndServiceCharge() throws Exception {
        // 2 cheeseburgers (9.50), the second with bacon (1.50) and onions (0.50), and a soda (4.50): 25.50, tax 8%.
        JsonObject total = call("POST", "v2/orders/total.json", cart("menu-burger",
                "{\"menu_item_uuid\":\"item-cheeseburger\",\"quantity\":2,\"modifiers\":[{},[{\"menu_item_uuid\":\"mod-bacon\"},{\"menu_item_uuid\":\"mod-onion\"}]]},"
                        + "{\"menu_item_uuid\":\"item-soda\",\"quantity\":1}", false), "u1");
        // Modifiers are listed per unit, the empty object for the first burger and the array for
        // the second: 950 + 950 + 150 + 50 + 450 = 2550, and 8% of that is 204.
        assertEquals(2550, total.get("subtotal_amount_in_cents").getAsInt());
        assertEquals(204, total.get("tax_amount_in_cents").getAsInt());
        assertEquals(2754, total.get("total_amount_in_cents").getAsInt());

        // Delivery: 2 hot dogs and the fee (12 + 3); a season ticket holder gets 10% off (1.50), tax 10% on the
        // rest (1.35), and the 1.00 service charge is added.
        total = call("POST", "v2/orders/total.json", cart("menu-seats",
                "{\"menu_item_uuid\":\"item-hotdog\",\"quantity\":2},{\"menu_item_uuid\":\"item-delivery-fee\",\"quantity\":1}", true), "u1");
        assertEquals(150, total.get("discount_amount_in_cents").getAsInt());
        assertEquals(135, total.get("tax_amount_in_cents").getAsInt());
        assertEquals(100, total.get("service_charge_in_cents").getAsInt());
        // 1500 - 150 + 135 + 100 = 1585, with the tax taken after the discount as 10% of 1350.
        assertEquals(1585, total.get("total_amount_in_cents").getAsInt());
    }

    @Test
    public void refusesCartsTheMenuCannotServe() throws Exception {
        assertTrue(refusal(call("POST", "v2/orders/total.json", cart("menu-burger", "{\"menu_item_uuid\":\"item-tacos\",\"quantity\":1}", false), "u1"))
                .contains("not on the menu"));
        // The soda is given a modifier it does not offer.
        assertTrue(refusal(call("POST", "v2/orders/total.json", cart("menu-burger",
                "{\"menu_item_uuid\":\"item-soda\",\"quantity\":1,\"modifiers\":[[{\"menu_item_uuid\":\"mod-bacon\"}]]}", false), "u1"))
                .contains("not a choice"));
        assertTrue(refusal(call("POST", "v2/orders/total.json", cart("menu-burger", "{\"menu_item_uuid\":\"item-veggie\",\"quantity\":1}", false), "u1"))
                .contains("sold out"));
        assertTrue(refusal(call("POST", "v2/orders/total.json", cart("menu-taco", "{\"menu_item_uuid\":\"item-beer\",\"quantity\":3}", false), "u1"))
                .contains("alcohol limit"));
        // The app shows its own message for this wording.
        assertTrue(refusal(call("POST", "v3/orders.json", cart("menu-pennants", "{\"menu_item_uuid\":\"item-pennant\",\"quantity\":1}", false), "u1"))
                .contains("not currently accepting"));
        // Payments must cover the total (11.50 + 8% = 12.42), and a wallet payment without a nonce is unpaid.
        String burger = cart("menu-burger", "{\"menu_item_uuid\":\"item-cheeseburger\",\"quantity\":1,\"modifiers\":[[{\"menu_item_uuid\":\"mod-bacon\"},{\"menu_item_uuid\":\"mod-onion\"}]]}", false);
        // 9.50 + 1.50 + 0.50 = 11.50 plus 0.92 tax makes 1242 cents, so a 1000-cent payment is
        // refused.
        assertTrue(refusal(call("POST", "v3/orders.json", burger.replace("}}", "},\"payments\":[{\"payment_type\":\"credit_card\",\"amount_in_cents\":1000}]}"), "u1"))
                .contains("don't match"));
        assertTrue(refusal(call("POST", "v2/orders.json", burger.replace("}}", "},\"payment_type\":\"android_pay\"}"), "u1"))
                .contains("authorization failed"));
        // None of the refused posts, the two order posts included, stored an order.
        assertEquals(0, orderCount("u1"));
    }

    /**
     * Lists the user's orders with a plain GET; the body is a JSON array, and only a success code
     * is expected because getInputStream throws otherwise.
     */
    private int orderCount(String user) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.base() + "v2/orders").openConnection();
        connection.setRequestProperty("Authorization", "OAuth oauth_token=\"" + user + "\"");
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray().size();
        }
    }

    @Test
    public void orderStateFollowsEachAction() throws Exception {
        // AMOUNT is replaced with the order's total in cents, and the result replaces the cart's
        // closing brace.
        String pay = ",\"payments\":[{\"payment_type\":\"credit_card\",\"amount_in_cents\":AMOUNT}]}";
        // Two sodas: 900 plus 8% tax is 972, which the payment matches exactly.
        JsonObject order = call("POST", "v3/orders.json", cart("menu-burger", "{\"menu_item_uuid\":\"item-soda\",\"quantity\":2}", false)
                .replaceFirst("}$", pay.replace("AMOUNT", "972")), "u1");
        assertEquals(201, status);
        assertEquals("submitted", order.get("state").getAsString());
        // A fresh server gives its first submitted order the number 1001.
        assertEquals("1001", order.getAsJsonObject("order_submission_result").get("order_number").getAsString());
        String uuid = order.get("uuid").getAsString();

        // Another user neither sees nor changes it.
        assertEquals(0, orderCount("u2"));
        // u2's list is empty and u2's cancel is refused with 422.
        call("POST", "v2/orders/" + uuid + "/cancel.json", "{}", "u2");
        assertEquals(422, status);

        // Modified while the kitchen hasn't started: re-priced from the new cart.
        order = call("PUT", "v2/orders/" + uuid + ".json", cart("menu-burger", "{\"menu_item_uuid\":\"item-soda\",\"quantity\":3}", false), "u1");
        // Three sodas: 13.50 plus 1.08 tax; this "total" field is in dollars, compared within
        // 0.001.
        assertEquals(14.58, order.get("total").getAsDouble(), 0.001);
        // Sets the state on the server directly, without an HTTP call, since no route used here
        // moves an order to processing.
        FoodRoutes.setOrderState(server, uuid, "processing");
        assertTrue(refusal(call("PUT", "v2/orders/" + uuid + ".json", cart("menu-burger", "{\"menu_item_uuid\":\"item-soda\",\"quantity\":1}", false), "u1"))
                .contains("no longer be modified"));

        // A problem report closes it and the stand remakes the reported items at no charge.
        JsonObject remake = call("POST", "v2/orders/" + uuid + "/rush.json",
                "{\"reason\":\"Cold\",\"stand_menu_uuid\":\"menu-burger\",\"order_menu_items\":[{\"menu_item_uuid\":\"item-soda\",\"quantity\":1}]}", "u1");
        assertEquals(201, status);
        // The remake costs nothing and points back at the original, which can then no longer be
        // cancelled.
        assertEquals(0, remake.get("total").getAsDouble(), 0);
        assertEquals(uuid, remake.get("replaces_order_uuid").getAsString());
        assertTrue(refusal(call("POST", "v2/orders/" + uuid + "/cancel.json", "{}", "u1")).contains("no longer be cancelled"));

        // A delivery order placed ahead waits for the user to submit it, and may switch to pickup.
        JsonObject delivery = call("POST", "v3/orders.json", cart("menu-seats", "{\"menu_item_uuid\":\"item-pretzel\",\"quantity\":1}", false)
                .replaceFirst("}$", pay.replace("AMOUNT", "650")), "u1");
        String deliveryUuid = delivery.get("uuid").getAsString();
        // The same pay template on the seats menu leaves the order incomplete and open for the
        // user to submit.
        assertEquals("incomplete", delivery.get("state").getAsString());
        assertTrue(delivery.get("user_can_submit").getAsBoolean());
        delivery = call("PUT", "v2/orders/" + deliveryUuid + "/service_type.json", "{\"service_type\":\"Concessions\"}", "u1");
        assertEquals("Concessions", delivery.get("service_type").getAsString());
        // The switch records the previous service type.
        assertEquals("Delivery", delivery.getAsJsonArray("service_type_switches").get(0).getAsString());
        delivery = call("POST", "v2/orders/" + deliveryUuid + "/submission.json", "{}", "u1");
        assertEquals("submitted", delivery.get("state").getAsString());
        assertFalse(delivery.get("user_can_submit").getAsBoolean());
        // A second submit of the same order is refused.
        call("POST", "v2/orders/" + deliveryUuid + "/submission.json", "{}", "u1");
        assertEquals(422, status);
        delivery = call("POST", "v2/orders/" + deliveryUuid + "/cancel.json", "{}", "u1");
        assertEquals("cancelled", delivery.get("state").getAsString());
        // A submitted delivery order can still be cancelled, and afterwards it is no longer
        // cancellable.
        assertFalse(delivery.get("cancellable").getAsBoolean());
    }
}
