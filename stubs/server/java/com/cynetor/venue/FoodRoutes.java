/*
 * Venue server stand-in, part B, food and merchandise: stands and their menus (seed food_stands), cart
 * totals from the menu prices, orders stored per user (by the OAuth token) with their state, and the
 * order actions (modify, cancel, submit, switch service type, report a problem, suggestions).
 */
package com.cynetor.venue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.cynetor.venue.VenueServer.Reply;

public class FoodRoutes {
    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
    private static final List<String> MODIFIABLE = List.of("incomplete", "queued", "submitted");
    private static final List<String> CLOSED = List.of("completed", "delivered_without_alcohol", "closed_without_alcohol",
            "delivery_failed", "submission_failed", "authorization_failed", "cancelled", "closed_by_admin", "problem_reported");
    // Closed orders never handed over, or already reported: no problem report is taken for them.
    private static final List<String> UNFULFILLED = List.of("submission_failed", "authorization_failed", "cancelled", "closed_by_admin", "problem_reported");
    // Service types the app folds into pickup (Stand.UsageType): where a menu has no uses_qr_code, their orders use one.
    private static final List<String> PICKUP = List.of("concessions", "orderahead", "deliverforpickup");

    /** A refused cart or action: answered 422 with {"errors":{field:[message]}}. */
    static class Refused extends Exception {
        final String field;

        Refused(String field, String message) {
            super(message);
            this.field = field;
        }
    }

    static void register(VenueServer server) {
        server.on("GET", "/v[34]/stands\\.json", call -> Reply.json(stands(server, call)));
        server.on("GET", "/v3/stands/([^/]+)/stand_menus\\.json", call -> {
            JsonObject stand = stand(server, call.group(1));
            if (stand == null) return Reply.error(404, "no such stand");
            JsonObject copy = stand.deepCopy();
            copy.remove("aisles");
            return Reply.json(copy);
        });
        // The seat prompts of the food flows: sections by level, and a section's rows of seats (aisle = section).
        server.on("GET", "/(v2/)?sections\\.json", call -> {
            JsonArray levels = new JsonArray();
            for (JsonElement level : server.data("food_seating").getAsJsonObject().getAsJsonArray("levels")) {
                JsonObject entry = new JsonObject();
                entry.add("level", level.getAsJsonObject().get("level"));
                JsonArray sections = new JsonArray();
                level.getAsJsonObject().getAsJsonObject("sections").keySet().forEach(sections::add);
                entry.add("sections", sections);
                levels.add(entry);
            }
            return Reply.json(levels);
        });
        server.on("GET", "/(v2/)?seats\\.json", call -> Reply.json(seats(server, call.param("section"))));
        server.on("POST", "/v3/orders/suggest", call -> refusing(null, () -> Reply.json(suggest(server, call.json()))));
        server.on("POST", "/v2/orders/total\\.json", call -> refusing(null, () -> Reply.json(total(server, call.json()))));
        server.on("POST", "/v[23]/orders\\.json", call -> refusing(server, () -> Reply.json(201, create(server, call))));
        server.on("GET", "/v2/orders", call -> {
            JsonArray mine = new JsonArray();
            for (JsonElement order : orders(server)) {
                if (user(call).equals(order.getAsJsonObject().get("user").getAsString())) mine.add(view(order.getAsJsonObject()));
            }
            return Reply.json(mine);
        });
        server.on("PUT", "/v2/orders/([^/]+)\\.json", call -> refusing(server, () -> {
            JsonObject order = order(server, call);
            if (!MODIFIABLE.contains(state(order))) throw new Refused("base", "This order can no longer be modified.");
            JsonObject body = call.json();
            body.addProperty("stand_menu_uuid", order.get("stand_menu_uuid").getAsString());
            price(order, body, server);
            order.addProperty("updated_at", now(0));
            return Reply.json(view(order));
        }));
        server.on("POST", "/v2/orders/([^/]+)/cancel\\.json", call -> refusing(server, () -> {
            JsonObject order = order(server, call);
            if (CLOSED.contains(state(order))) throw new Refused("base", "This order can no longer be cancelled.");
            return Reply.json(view(setState(order, "cancelled")));
        }));
        server.on("POST", "/v2/orders/([^/]+)/submission\\.json", call -> refusing(server, () -> {
            JsonObject order = order(server, call);
            if (!order.get("user_can_submit").getAsBoolean()) throw new Refused("base", "This order is already submitted.");
            order.addProperty("user_can_submit", false);
            return Reply.json(view(submit(server, order)));
        }));
        server.on("PUT", "/v2/orders/([^/]+)/service_type\\.json", call -> refusing(server, () -> {
            JsonObject order = order(server, call);
            String wanted = call.json().has("service_type") ? call.json().get("service_type").getAsString() : "";
            JsonArray switches = order.getAsJsonArray("service_type_switches");
            if (!switches.contains(new com.google.gson.JsonPrimitive(wanted)) || CLOSED.contains(state(order)))
                throw new Refused("service_type", "This order can't be switched to " + wanted + ".");
            switches.remove(new com.google.gson.JsonPrimitive(wanted));
            switches.add(order.get("service_type").getAsString());
            order.addProperty("service_type", wanted);
            order.addProperty("service_type_display_name", displayName(wanted));
            return Reply.json(view(order));
        }));
        server.on("POST", "/v2/orders/([^/]+)/rush\\.json", call -> refusing(server, () -> {
            JsonObject order = order(server, call);
            if (UNFULFILLED.contains(state(order))
                    || OffsetDateTime.parse(order.get("report_problem_visible_at").getAsString()).isAfter(OffsetDateTime.now()))
                throw new Refused("base", "A problem can't be reported for this order.");
            JsonObject report = call.json();
            setState(order, "problem_reported").add("problem_report", report);
            // The stand remakes the reported items at no charge, as a new order.
            report.addProperty("stand_menu_uuid", order.get("stand_menu_uuid").getAsString());
            JsonObject remake = newOrder(server, call, report);
            remake.addProperty("replaces_order_uuid", order.get("uuid").getAsString());
            for (JsonElement line : remake.getAsJsonArray("line_items")) line.getAsJsonObject().addProperty("price", 0);
            remake.addProperty("total", 0);
            remake.addProperty("total_amount_in_cents", 0);
            return Reply.json(201, view(submit(server, remake)));
        }));
    }

    /** The kitchen's side: moves an order to a new state (as the stand's point of sale does), and tells the apps. */
    public static void setOrderState(VenueServer server, String orderUuid, String state) {
        synchronized (server) {
            for (JsonElement order : orders(server))
                if (order.getAsJsonObject().get("uuid").getAsString().equals(orderUuid)) setState(order.getAsJsonObject(), state);
        }
        changed(server);
    }

    static void changed(VenueServer server) {
        JsonObject update = new JsonObject();
        update.addProperty("resource", "orders");
        JsonObject message = new JsonObject();
        message.add("update", update);
        GameRoutes.push(server, message);
    }

    interface Action {
        Reply run() throws Exception;
    }

    /** Runs an action: a refusal is answered 422; an order change (server given) is pushed to the apps as a game socket "orders" update. */
    static Reply refusing(VenueServer server, Action action) throws Exception {
        try {
            Reply reply = action.run();
            if (server != null) changed(server);
            return reply;
        } catch (Refused refused) {
            JsonArray messages = new JsonArray();
            messages.add(refused.getMessage());
            JsonObject errors = new JsonObject();
            errors.add(refused.field, messages);
            JsonObject body = new JsonObject();
            body.add("errors", errors);
            return Reply.json(422, body);
        }
    }

    static JsonArray orders(VenueServer server) {
        JsonObject all = server.data("food_orders").getAsJsonObject();
        if (!all.has("orders")) all.add("orders", new JsonArray());
        return all.getAsJsonArray("orders");
    }

    static String user(VenueServer.Call call) {
        List<String> auth = call.headers.get("Authorization");
        Matcher matcher = TOKEN.matcher(auth != null && !auth.isEmpty() ? auth.get(0) : "");
        return matcher.find() ? matcher.group(1) : "";
    }

    static String displayName(String serviceType) {
        return serviceType.equals("Concessions") ? "Express Pickup" : serviceType.equals("Delivery") ? "In-Seat Delivery" : serviceType;
    }

    static String state(JsonObject order) {
        return order.get("state").getAsString();
    }

    static String now(long minutes) {
        return OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(minutes).withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    static JsonObject setState(JsonObject order, String state) {
        order.addProperty("state", state);
        order.addProperty("updated_at", now(0));
        return order;
    }

    /** The order as the app sees it: without the owner, with what may be done with it now. */
    static JsonObject view(JsonObject order) {
        JsonObject copy = order.deepCopy();
        copy.remove("user");
        boolean closed = CLOSED.contains(state(order));
        copy.addProperty("cancellable", !closed);
        copy.addProperty("can_modify", MODIFIABLE.contains(state(order)));
        return copy;
    }

    /** The caller's order named by the path, or 404 as a refusal. */
    static JsonObject order(VenueServer server, VenueServer.Call call) throws Refused {
        for (JsonElement order : orders(server)) {
            JsonObject o = order.getAsJsonObject();
            if (o.get("uuid").getAsString().equals(call.group(1)) && o.get("user").getAsString().equals(user(call))) return o;
        }
        throw new Refused("base", "No such order.");
    }

    static JsonObject stand(VenueServer server, String uuid) {
        for (JsonElement stand : server.data("food_stands").getAsJsonArray())
            if (stand.getAsJsonObject().get("uuid").getAsString().equals(uuid)) return stand.getAsJsonObject();
        return null;
    }

    /** Stands of the asked product type that offer the service type (and serve the aisle, when one is given). */
    static JsonArray stands(VenueServer server, VenueServer.Call call) {
        JsonArray result = new JsonArray();
        for (JsonElement element : server.data("food_stands").getAsJsonArray()) {
            JsonObject stand = element.getAsJsonObject();
            if (!matches(call.param("product_type"), stand.get("product_type"))) continue;
            if (!matches(call.param("venue_uuid"), stand.get("venue_uuid"))) continue;
            if (call.param("service_type") != null && !contains(stand.getAsJsonArray("service_types"), call.param("service_type"))) continue;
            if (call.param("aisle") != null && !contains(stand.getAsJsonArray("aisles"), call.param("aisle"))) continue;
            JsonObject copy = stand.deepCopy();
            copy.remove("aisles");
            if ("true".equals(call.param("exclude_menu"))) copy.remove("stand_menus");
            result.add(copy);
        }
        return result;
    }

    static boolean matches(String wanted, JsonElement value) {
        return wanted == null || (value != null && value.getAsString().equalsIgnoreCase(wanted));
    }

    static boolean contains(JsonArray values, String wanted) {
        if (values != null) for (JsonElement value : values) if (value.getAsString().equalsIgnoreCase(wanted)) return true;
        return false;
    }

    /** The stand and menu a cart names by its stand_menu_uuid. */
    static JsonObject[] menu(VenueServer server, JsonObject cart) throws Refused {
        String uuid = cart.has("stand_menu_uuid") ? cart.get("stand_menu_uuid").getAsString() : "";
        for (JsonElement stand : server.data("food_stands").getAsJsonArray())
            for (JsonElement menu : stand.getAsJsonObject().getAsJsonArray("stand_menus"))
                if (menu.getAsJsonObject().get("stand_menu_uuid").getAsString().equals(uuid))
                    return new JsonObject[]{stand.getAsJsonObject(), menu.getAsJsonObject()};
        throw new Refused("stand_menu_uuid", "No such menu.");
    }

    /** The menu item group holding this variant or modifier, and the variant itself. */
    static JsonObject[] item(JsonObject menu, String menuItemUuid) {
        for (JsonElement group : menu.getAsJsonArray("items"))
            for (JsonElement variant : group.getAsJsonObject().getAsJsonArray("item_variants"))
                if (variant.getAsJsonObject().get("menu_item_uuid").getAsString().equals(menuItemUuid))
                    return new JsonObject[]{group.getAsJsonObject(), variant.getAsJsonObject()};
        return null;
    }

    static boolean flag(JsonObject object, String key) {
        return object.has(key) && object.get(key).getAsBoolean();
    }

    static int cents(JsonObject variant) {
        return variant.has("price_in_cents") ? variant.get("price_in_cents").getAsInt() : 0;
    }

    /**
     * Prices the cart against its menu and writes the order's lines and amounts into target:
     * each unit pays its variant's price plus its modifiers; a season ticket holder's discount
     * comes off the subtotal, tax is on the rest, and the menu's service charge is added.
     */
    static JsonObject price(JsonObject target, JsonObject cart, VenueServer server) throws Refused {
        JsonObject[] standAndMenu = menu(server, cart);
        JsonObject menu = standAndMenu[1];
        if (!flag(menu, "orders_enabled")) throw new Refused("base", standAndMenu[0].get("name").getAsString() + " is not currently accepting orders.");
        JsonArray lines = new JsonArray();
        int subtotal = 0;
        int alcohol = 0;
        JsonArray items = cart.has("order_menu_items") ? cart.getAsJsonArray("order_menu_items") : new JsonArray();
        if (items.size() == 0) throw new Refused("order_menu_items", "The order has no items.");
        for (JsonElement element : items) {
            JsonObject entry = element.getAsJsonObject();
            String uuid = entry.has("menu_item_uuid") ? entry.get("menu_item_uuid").getAsString() : "";
            JsonObject[] found = item(menu, uuid);
            if (found == null || flag(found[1], "modifier")) throw new Refused("order_menu_items", uuid + " is not on the menu.");
            if (found[1].has("inventory_state") && !found[1].get("inventory_state").getAsString().equals("available"))
                throw new Refused("order_menu_items", found[1].get("name").getAsString() + " is sold out.");
            int quantity = entry.has("quantity") ? entry.get("quantity").getAsInt() : 0;
            if (quantity <= 0) throw new Refused("order_menu_items", "Each item needs a quantity.");
            if (flag(found[0], "alcohol")) alcohol += quantity;
            JsonArray units = entry.has("modifiers") ? entry.getAsJsonArray("modifiers") : new JsonArray();
            JsonArray modifierLines = new JsonArray();
            int price = 0;
            for (int unit = 0; unit < quantity; unit++) {
                price += cents(found[1]);
                JsonArray unitLines = new JsonArray();
                JsonElement chosen = unit < units.size() ? units.get(unit) : null;
                // A unit without modifiers is sent as an empty object rather than an array.
                if (chosen != null && chosen.isJsonArray()) {
                    for (JsonElement modifier : chosen.getAsJsonArray()) {
                        String modifierUuid = modifier.getAsJsonObject().get("menu_item_uuid").getAsString();
                        JsonObject[] mod = item(menu, modifierUuid);
                        if (mod == null || mod[0] != found[0] || !flag(mod[1], "modifier"))
                            throw new Refused("modifiers", modifierUuid + " is not a choice for " + found[1].get("name").getAsString() + ".");
                        price += cents(mod[1]);
                        JsonObject line = new JsonObject();
                        line.addProperty("menu_item_uuid", modifierUuid);
                        line.addProperty("name", mod[1].get("name").getAsString());
                        line.addProperty("price", cents(mod[1]) / 100.0);
                        line.addProperty("quantity", 1);
                        unitLines.add(line);
                    }
                }
                modifierLines.add(unitLines);
            }
            subtotal += price;
            JsonObject line = new JsonObject();
            line.addProperty("item_uuid", UUID.randomUUID().toString());
            line.addProperty("menu_item_uuid", uuid);
            line.addProperty("name", found[1].get("name").getAsString());
            line.addProperty("quantity", quantity);
            line.addProperty("price", cents(found[1]) / 100.0);
            if (flag(found[0], "delivery_fee")) line.addProperty("item_special_type", "delivery_fee");
            line.add("modifiers", modifierLines);
            lines.add(line);
        }
        int limit = menu.has("alcohol_limit") ? menu.get("alcohol_limit").getAsInt() : 0;
        if (alcohol > 0 && (!flag(menu, "alcohol_enabled") || (limit > 0 && alcohol > limit)))
            throw new Refused("order_menu_items", "The order is over the alcohol limit.");

        boolean holder = cart.has("user_attributes") && flag(cart.getAsJsonObject("user_attributes"), "season_ticket_holder");
        double discountRate = holder && menu.has("season_ticket_holder_discount_rate") ? menu.get("season_ticket_holder_discount_rate").getAsDouble() : 0;
        int discount = (int) Math.round(subtotal * discountRate);
        double taxRate = menu.has("tax_rate") ? menu.get("tax_rate").getAsDouble() : 0;
        int tax = (int) Math.round((subtotal - discount) * taxRate);
        int serviceCharge = menu.has("service_charge_in_cents") ? menu.get("service_charge_in_cents").getAsInt() : 0;
        int total = subtotal - discount + tax + serviceCharge;
        addLine(lines, "discount", "Discount", -discount);
        addLine(lines, "tax", "Tax", tax);
        addLine(lines, "service_charge", "Service Charge", serviceCharge);

        target.addProperty("subtotal_amount_in_cents", subtotal);
        target.addProperty("discount_amount_in_cents", discount);
        target.addProperty("discount_rate", discountRate);
        target.addProperty("tax_amount_in_cents", tax);
        target.addProperty("tax_rate", taxRate);
        target.addProperty("service_charge_in_cents", serviceCharge);
        target.addProperty("total_amount_in_cents", total);
        if (target.has("uuid")) {
            target.addProperty("total", total / 100.0);
            target.add("line_items", lines);
        } else {
            target.add("lines", lines);
        }
        return target;
    }

    static void addLine(JsonArray lines, String type, String name, int cents) {
        if (cents == 0) return;
        JsonObject line = new JsonObject();
        line.addProperty("item_special_type", type);
        line.addProperty("name", name);
        line.addProperty("quantity", 1);
        line.addProperty("price", cents / 100.0);
        lines.add(line);
    }

    static JsonObject total(VenueServer server, JsonObject cart) throws Refused {
        JsonObject total = price(new JsonObject(), cart, server);
        total.remove("lines");
        return total;
    }

    /** A new stored order for the cart, priced from its menu. */
    static JsonObject newOrder(VenueServer server, VenueServer.Call call, JsonObject cart) throws Refused {
        JsonObject[] standAndMenu = menu(server, cart);
        JsonObject stand = standAndMenu[0], menu = standAndMenu[1];
        JsonObject order = new JsonObject();
        order.addProperty("uuid", UUID.randomUUID().toString());
        order.addProperty("user", user(call));
        order.addProperty("created_at", now(0));
        order.addProperty("updated_at", now(0));
        order.addProperty("stand_uuid", stand.get("uuid").getAsString());
        order.addProperty("stand_name", stand.get("name").getAsString());
        order.addProperty("stand_menu_uuid", menu.get("stand_menu_uuid").getAsString());
        order.addProperty("service_type", menu.get("service_type").getAsString());
        order.addProperty("service_type_display_name", displayName(menu.get("service_type").getAsString()));
        order.addProperty("product_type", stand.get("product_type").getAsString());
        order.addProperty("uses_qr_code", menu.has("uses_qr_code") ? flag(menu, "uses_qr_code")
                : PICKUP.contains(menu.get("service_type").getAsString().toLowerCase()));
        order.addProperty("order_visible_until", now(6 * 60));
        order.addProperty("report_problem_visible_at", now(menu.has("report_problem_after_minutes") ? menu.get("report_problem_after_minutes").getAsLong() : 30));
        order.addProperty("state", "queued");
        order.addProperty("user_can_submit", false);
        order.add("service_type_switches", menu.has("service_type_switches") ? menu.get("service_type_switches").deepCopy() : new JsonArray());
        for (String key : new String[]{"email", "friend_name", "friend_phone"})
            if (cart.has(key) && !cart.get(key).isJsonNull()) order.addProperty(key, cart.get(key).getAsString());
        if (cart.has("seat")) order.add("seat", cart.get("seat"));
        JsonObject standInfo = stand.deepCopy();
        standInfo.remove("stand_menus");
        standInfo.remove("aisles");
        order.add("stand", standInfo);
        price(order, cart, server);
        orders(server).add(order);
        return order;
    }

    /** Sends the order to the stand: it gets its number and confirmation, and its QR code data. */
    static JsonObject submit(VenueServer server, JsonObject order) {
        JsonObject counter = server.data("food_orders").getAsJsonObject();
        int number = (counter.has("next_number") ? counter.get("next_number").getAsInt() : 1001);
        counter.addProperty("next_number", number + 1);
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("order_number", String.valueOf(number));
        result.addProperty("confirmation_number", "VN" + number);
        order.add("order_submission_result", result);
        order.addProperty("qr_code_data", "order:" + order.get("uuid").getAsString() + ":" + number);
        return setState(order, "submitted");
    }

    /**
     * Places an order: the cart is priced as total.json does, and the payments must cover that
     * total (v3: a payments list; v2: one payment_type for the whole). Menus that let the user
     * submit later (an order placed ahead) keep it incomplete until submission.json.
     */
    static JsonObject create(VenueServer server, VenueServer.Call call) throws Refused {
        JsonObject cart = call.json();
        JsonObject order = newOrder(server, call, cart);
        try {
            int total = order.get("total_amount_in_cents").getAsInt();
            if (call.path.startsWith("/v3/")) {
                int paid = 0;
                for (JsonElement payment : cart.has("payments") ? cart.getAsJsonArray("payments") : new JsonArray()) {
                    JsonObject p = payment.getAsJsonObject();
                    checkPayment(p.get("payment_type").getAsString(), cart);
                    paid += p.get("amount_in_cents").getAsInt();
                }
                if (paid != total) throw new Refused("payment_authorization", "The payments don't match the order total.");
            } else {
                checkPayment(cart.has("payment_type") ? cart.get("payment_type").getAsString() : "", cart);
            }
        } catch (Refused refused) {
            orders(server).remove(order);
            throw refused;
        }
        order.addProperty("payment_authorized_at", now(0));
        if (flag(menu(server, cart)[1], "user_can_submit")) {
            order.addProperty("user_can_submit", true);
            return view(setState(order, "incomplete"));
        }
        return view(submit(server, order));
    }

    /** The user's stored card pays; a wallet payment needs a nonce from the billing service, which the stand-in never issues. */
    static void checkPayment(String type, JsonObject cart) throws Refused {
        if (type.equals("credit_card")) return;
        if (type.equals("android_pay") && cart.has("payment_method_nonce")) return;
        throw new Refused("payment_authorization", "Payment authorization failed.");
    }

    static JsonArray seats(VenueServer server, String section) {
        JsonObject seating = server.data("food_seating").getAsJsonObject();
        JsonArray rows = new JsonArray();
        for (JsonElement level : seating.getAsJsonArray("levels")) {
            JsonArray at = level.getAsJsonObject().getAsJsonObject("sections").getAsJsonArray(section);
            if (at == null) continue;
            for (JsonElement row : seating.getAsJsonArray("rows")) {
                JsonArray seats = new JsonArray();
                for (int n = 1; n <= seating.get("seats_per_row").getAsInt(); n++) {
                    JsonObject seat = new JsonObject();
                    seat.add("level", level.getAsJsonObject().get("level"));
                    seat.addProperty("section", section);
                    seat.add("row", row);
                    seat.addProperty("seat", String.valueOf(n));
                    seat.addProperty("aisle", section);
                    seat.addProperty("seat_uuid", "seat-" + section + "-" + row.getAsString() + "-" + n);
                    seat.add("map_id", level.getAsJsonObject().get("map_id"));
                    seat.addProperty("map_x", at.get(0).getAsInt() + n * 4);
                    seat.add("map_y", at.get(1));
                    seats.add(seat);
                }
                JsonObject entry = new JsonObject();
                entry.add("row", row);
                entry.add("seats", seats);
                rows.add(entry);
            }
        }
        return rows;
    }

    /** Items of the cart's menu that the cart lacks: one variant of each available group, at most two. */
    static JsonObject suggest(VenueServer server, JsonObject cart) throws Refused {
        JsonObject menu = menu(server, cart)[1];
        String inCart = cart.has("order_menu_items") ? cart.get("order_menu_items").toString() : "";
        JsonArray items = new JsonArray();
        for (JsonElement element : menu.getAsJsonArray("items")) {
            JsonObject group = element.getAsJsonObject();
            if (items.size() == 2 || flag(group, "delivery_fee") || (flag(group, "alcohol") && !flag(menu, "alcohol_enabled"))) continue;
            String pick = null;
            boolean taken = false;
            for (JsonElement v : group.getAsJsonArray("item_variants")) {
                JsonObject variant = v.getAsJsonObject();
                String uuid = variant.get("menu_item_uuid").getAsString();
                taken |= inCart.contains("\"" + uuid + "\"");
                boolean available = !variant.has("inventory_state") || variant.get("inventory_state").getAsString().equals("available");
                if (pick == null && !flag(variant, "modifier") && available) pick = uuid;
            }
            if (!taken && pick != null) items.add(pick);
        }
        JsonObject suggestion = new JsonObject();
        suggestion.addProperty("request_id", UUID.randomUUID().toString());
        suggestion.addProperty("status", items.size() > 0 ? 1 : 0);
        suggestion.addProperty("message", items.size() > 0 ? "You might also like" : "");
        suggestion.add("items", items);
        return suggestion;
    }
}
