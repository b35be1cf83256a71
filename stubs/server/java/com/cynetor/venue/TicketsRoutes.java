/*
 * Venue server stand-in, part C, tickets and parking: ticket accounts (sign in, create, pin reset),
 * each account's tickets, transfers between accounts, the box office's stock of seats and lot
 * passes (sold from stock), scanned-ticket validation and the parking lot maps. Seed data:
 * tickets_accounts.json (accounts with their tickets) and tickets_box_office.json (events on sale,
 * their sections and lots with stock, printed tickets). What the server keeps at run time (linked
 * accounts, reset tokens, transfer batches, orders, sent mail) goes into tickets_accounts too.
 */
package com.cynetor.venue;

import com.cynetor.venue.VenueServer.Call;
import com.cynetor.venue.VenueServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

/**
 * Registers the ticket account, transfer, box office and scan routes, which keep all their
 * run-time records inside the tickets_accounts data set: state() adds a named record on first use,
 * and the app user reaches an account only through the "links" record that link() writes on
 * sign-in or account creation, which linked() then follows by acct_id. Orders take one unit from a
 * box office section or lot and add a new ticket with the next number from next_barcode, and an
 * accepted transfer copies each ticket to the recipient under a new number and voids the sender's
 * copy. The handlers change the loaded JSON in place, so each change shows in every later reply.
 */
public class TicketsRoutes {
    static void register(VenueServer server) {
        // Sign in by email or account id (with the pin), or create an account: links it to the app user.
        server.on("POST", "/api/1/ticketmaster(/link_account_id)?", call -> {
            JsonObject body = call.json();
            String id = str(body, body.has("email") ? "email" : "account_id");
            JsonObject account = findAccount(server, id);
            if (account == null || !str(account, "pin").equals(str(body, "pin")))
                return Reply.error(401, "Invalid email/account id or password");
            return link(server, call, account);
        });
        server.on("POST", "/api/1/ticketmaster/create_new\\.json", call -> {
            JsonObject body = call.json();
            String email = str(body, "email");
            if (findAccount(server, email) != null) return errors("email", "Email has already been taken");
            if (email.isEmpty() || str(body, "password").isEmpty()) return errors("email", "Email and password are required");
            JsonObject accounts = accounts(server);
            JsonObject account = new JsonObject();
            account.addProperty("acct_id", accounts.get("next_acct_id").getAsInt());
            accounts.addProperty("next_acct_id", account.get("acct_id").getAsInt() + 1);
            account.addProperty("email", email);
            account.addProperty("name", str(body, "name"));
            account.addProperty("pin", str(body, "password"));
            account.add("tickets", new JsonArray());
            accounts.getAsJsonArray("accounts").add(account);
            return link(server, call, account);
        });

        // Pin reset: a token is mailed as a link the app opens; it is checked, then sets the new pin.
        server.on("POST", "/api/1/password_reset_tokens", call -> {
            JsonObject account = findAccount(server, str(call.json(), "email"));
            if (account == null) return message(404, "Ticketmaster Account with the specified email does not exist");
            String token = UUID.randomUUID().toString().replace("-", "");
            state(server, "reset_tokens").addProperty(token, account.get("acct_id").getAsInt());
            mail(server, str(account, "email"), "stadium://tm_account?password_reset_token=" + token);
            return Reply.json(new JsonObject());
        });
        server.on("GET", "/api/1/ticketmaster_account/\\d+/password_reset_tokens/([^/]+)/validate", call ->
                state(server, "reset_tokens").has(call.group(1)) ? Reply.json(new JsonObject())
                        : message(404, "This password reset link has expired"));
        server.on("POST", "/api/1/ticketmaster/update_pin\\.json", call -> {
            JsonObject body = call.json();
            JsonElement acctId = state(server, "reset_tokens").remove(str(body, "password_reset_token"));
            if (acctId == null) return message(404, "This password reset link has expired");
            if (str(body, "new_pin").isEmpty()) return message(422, "Please enter a new password");
            accountById(server, acctId.getAsInt()).addProperty("pin", str(body, "new_pin"));
            return new Reply(204, "application/json", new byte[0]);
        });

        // The linked account's tickets (with fresh barcodes on a refresh).
        server.on("GET", "/api/1/tickets", call -> ticketsOf(server, call));
        server.on("GET", "/api/1/ticketmaster/refresh_ticket_barcodes\\.json", call -> {
            JsonObject account = linked(server, call);
            if (account != null)
                for (JsonElement ticket : account.getAsJsonArray("tickets")) {
                    JsonObject t = ticket.getAsJsonObject();
                    if (isNull(t, "disabled_at") && t.get("electronic").getAsBoolean())
                        t.addProperty("qr_code_data", str(t, "barcode") + "-" + Instant.now().toEpochMilli());
                }
            return ticketsOf(server, call);
        });

        // Transfers: invite puts the tickets in a batch for the recipient, who accepts it by its link.
        server.on("POST", "/api/1/tickets/invite\\.json", call -> {
            JsonObject account = linked(server, call);
            if (account == null) return Reply.error(401, "No ticket account");
            JsonObject body = call.json();
            String batch = String.valueOf(100000 + state(server, "batches").size() + 1);
            JsonArray answer = new JsonArray(), barcodes = new JsonArray();
            for (JsonElement barcode : body.getAsJsonArray("barcodes")) {
                JsonObject ticket = ticket(account, barcode.getAsString());
                if (ticket == null || !canTransfer(ticket)) return Reply.error(422, "Ticket " + barcode.getAsString() + " can't be transferred");
                barcodes.add(barcode);
            }
            for (JsonElement barcode : barcodes) {
                JsonObject ticket = ticket(account, barcode.getAsString());
                ticket.addProperty("transfer_status", "I");
                ticket.addProperty("active_transfer_batch", batch);
                JsonObject entry = new JsonObject();
                entry.add("barcode", barcode);
                entry.addProperty("batch_number", batch);
                entry.addProperty("recipient_email", str(body, "recipient_email"));
                answer.add(entry);
            }
            JsonObject record = new JsonObject();
            record.add("sender", account.get("acct_id"));
            record.add("barcodes", barcodes);
            record.addProperty("recipient_email", str(body, "recipient_email"));
            record.addProperty("recipient_name", str(body, "recipient_name"));
            record.addProperty("status", "I");
            state(server, "batches").add(batch, record);
            boolean parking = str(ticket(account, barcodes.get(0).getAsString()), "type").equals("parking");
            mail(server, str(body, "recipient_email"), "stadium://" + (parking ? "parking" : "tickets") + "?batch=" + batch);
            JsonObject reply = new JsonObject();
            reply.add("response", answer);
            return Reply.json(reply);
        });
        server.on("POST", "/api/1/tickets/(accept|cancel)_invite\\.json", call -> {
            JsonObject account = linked(server, call);
            JsonObject batch = state(server, "batches").getAsJsonObject(str(call.json(), "ticket_batch_number"));
            if (account == null) return errorText(401, "No ticket account");
            if (batch == null || !str(batch, "status").equals("I")) return errorText(422, "This transfer is no longer available");
            JsonObject sender = accountById(server, batch.get("sender").getAsInt());
            boolean accept = call.group(1).equals("accept");
            if (!accept && sender != account) return errorText(403, "Only the sender can cancel a transfer");
            for (JsonElement barcode : batch.getAsJsonArray("barcodes")) {
                JsonObject ticket = ticket(sender, barcode.getAsString());
                ticket.add("transfer_status", JsonNull.INSTANCE);
                ticket.add("active_transfer_batch", JsonNull.INSTANCE);
                if (!accept) continue;
                // The recipient gets the ticket under a new barcode; the sender's copy is voided.
                JsonObject moved = ticket.deepCopy();
                moved.add("ticketmaster_account_id", account.get("acct_id"));
                String code = newBarcode(server);
                moved.addProperty("barcode", code);
                moved.addProperty("suffix", code.substring(code.length() - 4));
                moved.addProperty("qr_code_data", code);
                account.getAsJsonArray("tickets").add(moved);
                ticket.addProperty("disabled_at", now());
            }
            batch.addProperty("status", accept ? "A" : "C");
            batch.add(accept ? "recipient" : "cancelled_by", account.get("acct_id"));
            return Reply.json(new JsonObject());
        });

        // The box office: events on sale, their sections (lots for parking) with prices and stock.
        server.on("GET", "/api/v2/events", call -> {
            JsonObject reply = new JsonObject();
            reply.add("events", availableEvents(server, call.param("type")));
            return Reply.json(reply);
        });
        server.on("GET", "/api/v2/events/([^/]+)/available_sections", call -> {
            boolean parking = "parking".equals(call.param("type"));
            JsonArray open = new JsonArray();
            for (JsonElement item : stock(server, call.group(1), parking))
                if (item.getAsJsonObject().get("stock").getAsInt() > 0) open.add(item);
            JsonObject reply = new JsonObject();
            reply.add(parking ? "lots" : "sections", open);
            return Reply.json(reply);
        });
        server.on("GET", "/api/1/events/([^/]+)/(sections|lots)/([^/]+)", call -> {
            JsonObject item = stockItem(server, call.group(1), call.group(2).equals("lots"), call.group(3));
            return (item != null && item.get("stock").getAsInt() > 0) ? Reply.json(item) : Reply.error(410, "Sold out");
        });
        server.on("POST", "/api/1/(ticket_orders|parking_pass_orders)", call -> order(server, call, call.group(1).equals("parking_pass_orders")));
        server.on("GET", "/api/1/ticket_orders", call -> {
            JsonObject account = linked(server, call);
            JsonArray orders = new JsonArray();
            String acctId = (account != null) ? account.get("acct_id").getAsString() : "";
            for (JsonElement order : state(server, "orders").getAsJsonArray("parking_pass_orders"))
                if (order.getAsJsonObject().getAsJsonObject("ticketmaster_account").get("acct_id").getAsString().equals(acctId)) orders.add(order);
            JsonObject reply = new JsonObject();
            reply.add("parking_pass_orders", orders);
            return Reply.json(reply);
        });

        // A scanned barcode: a ticket the box office printed goes into the linked account.
        server.on("POST", "/api/1/tickets/validate\\.json", call -> {
            JsonObject body = call.json();
            JsonObject account = linked(server, call);
            if (account == null) return Reply.error(401, "No ticket account");
            for (JsonElement printed : boxOffice(server).getAsJsonArray("printed")) {
                JsonObject ticket = printed.getAsJsonObject();
                if (!str(ticket, "barcode").equals(str(body, "barcode"))) continue;
                if (!str(ticket, "type").equals(str(body, "ticket_type"))) return Reply.error(422, "Not a " + str(body, "ticket_type") + " ticket");
                if (ticket(account, str(ticket, "barcode")) == null) {
                    JsonObject added = ticket.deepCopy();
                    added.add("ticketmaster_account_id", account.get("acct_id"));
                    account.getAsJsonArray("tickets").add(added);
                }
                JsonObject reply = new JsonObject();
                reply.add("response", ticket(account, str(ticket, "barcode")));
                return Reply.json(reply);
            }
            return Reply.error(404, "Unknown barcode");
        });

        // Lot maps, at the config's content base url.
        server.on("GET", "/content/parking_map_[a-z0-9_]+\\.webp", call -> {
            try (InputStream in = VenueServer.class.getResourceAsStream("/venue/tickets_parking_map.png")) {
                return new Reply(200, "image/png", in.readAllBytes());
            }
        });
    }

    /** The events of a type ("game" or "parking") that have seats or passes for sale. */
    private static JsonArray availableEvents(VenueServer server, String type) {
        JsonArray events = new JsonArray();
        boolean parking = "parking".equals(type);
        for (JsonElement event : boxOffice(server).getAsJsonArray("events")) {
            JsonObject e = event.getAsJsonObject();
            for (JsonElement item : stock(server, str(e, "event_uuid"), parking))
                if (item.getAsJsonObject().get("stock").getAsInt() > 0) {
                    events.add(e);
                    break;
                }
        }
        return events;
    }

    /** Sells one seat or pass from stock to the linked account, paid with the user's stored card. */
    private static Reply order(VenueServer server, Call call, boolean parking) {
        JsonObject account = linked(server, call);
        JsonObject body = call.json();
        if (account == null) return Reply.error(401, "No ticket account");
        if (!hasCard(server, FoodRoutes.user(call))) return Reply.error(402, "No stored card");
        JsonObject item = stockItem(server, str(body, "event_uuid"), parking, str(body, parking ? "lot_uuid" : "section_uuid"));
        if (item == null || item.get("stock").getAsInt() <= 0) return Reply.error(410, "Sold out");
        JsonObject price = item.getAsJsonObject("price");
        if (!str(price, "price_code").equals(str(body, "price_code"))) return Reply.error(422, "Unknown price code");
        item.addProperty("stock", item.get("stock").getAsInt() - 1);
        JsonObject event = null;
        for (JsonElement e : boxOffice(server).getAsJsonArray("events"))
            if (str(e.getAsJsonObject(), "event_uuid").equals(str(body, "event_uuid"))) event = e.getAsJsonObject();

        String code = newBarcode(server);
        JsonObject ticket = new JsonObject();
        ticket.add("ticketmaster_account_id", account.get("acct_id"));
        ticket.addProperty("event_uuid", str(event, "event_uuid"));
        ticket.addProperty("event_name", str(event, parking ? "parking_event_name" : "name"));
        ticket.addProperty("type", parking ? "parking" : "game");
        ticket.addProperty("paid", true);
        ticket.addProperty("barcode", code);
        ticket.addProperty("suffix", code.substring(code.length() - 4));
        ticket.addProperty("qr_code_data", code);
        ticket.add("transfer_status", JsonNull.INSTANCE);
        ticket.add("active_transfer_batch", JsonNull.INSTANCE);
        ticket.addProperty("electronic", true);
        ticket.addProperty("pending", false);
        ticket.addProperty("validated_at", now());
        ticket.add("disabled_at", JsonNull.INSTANCE);
        ticket.addProperty("transferable", true);
        if (parking) {
            ticket.add("lot_uuid", item.get("lot_uuid"));
            ticket.addProperty("section_name", str(item, "name"));
            ticket.add("lot_display_name", item.get("display_name"));
        } else {
            int seat = item.get("next_seat").getAsInt();
            item.addProperty("next_seat", seat + 1);
            ticket.add("section_uuid", item.get("section_uuid"));
            ticket.add("section_name", item.get("section"));
            ticket.add("section_display_name", item.get("name"));
            ticket.add("row_name", item.get("row"));
            ticket.addProperty("seat_num", seat);
        }
        account.getAsJsonArray("tickets").add(ticket);

        JsonObject order = new JsonObject();
        order.addProperty(parking ? "parking_pass_order_uuid" : "ticket_order_uuid", UUID.randomUUID().toString());
        order.addProperty("order_num", String.valueOf(500000 + state(server, "orders").getAsJsonArray("parking_pass_orders").size()
                + state(server, "orders").getAsJsonArray("ticket_orders").size() + 1));
        order.add("event", event);
        if (parking) {
            JsonObject lot = new JsonObject();
            lot.add("lot_uuid", item.get("lot_uuid"));
            lot.add("name", item.get("display_name"));
            order.add("lot", lot);
        }
        JsonObject tm = new JsonObject();
        tm.addProperty("acct_id", account.get("acct_id").getAsString());
        tm.add("email", account.get("email"));
        order.add("ticketmaster_account", tm);
        order.addProperty("barcode", code);
        order.add("price_code", price.get("price_code"));
        order.add("price", price.get("price"));
        order.add("row_name", ticket.get("row_name"));
        order.add("seat_num", ticket.get("seat_num"));
        state(server, "orders").getAsJsonArray(parking ? "parking_pass_orders" : "ticket_orders").add(order);
        return Reply.json(order);
    }

    /** The app user's stored card, as payment_methods.json keeps it. */
    private static boolean hasCard(VenueServer server, String user) {
        return !user.isEmpty() && server.data("payment_methods").getAsJsonObject().has(user);
    }

    private static Reply link(VenueServer server, Call call, JsonObject account) {
        String user = FoodRoutes.user(call);
        if (user.isEmpty()) return Reply.error(401, "Not signed in");
        state(server, "links").add(user, account.get("acct_id"));
        JsonObject response = new JsonObject();
        response.add("acct_id", account.get("acct_id"));
        response.add("email", account.get("email"));
        response.add("name", account.get("name"));
        JsonObject reply = new JsonObject();
        reply.add("response", response);
        return Reply.json(reply);
    }

    private static Reply ticketsOf(VenueServer server, Call call) {
        JsonObject account = linked(server, call);
        if (account == null) return Reply.error(404, "No ticket account linked");
        JsonObject reply = new JsonObject();
        reply.add("response", account.getAsJsonArray("tickets"));
        return Reply.json(reply);
    }

    private static JsonObject linked(VenueServer server, Call call) {
        JsonElement acct = state(server, "links").get(FoodRoutes.user(call));
        return (acct != null) ? accountById(server, acct.getAsInt()) : null;
    }

    private static JsonObject accounts(VenueServer server) {
        return server.data("tickets_accounts").getAsJsonObject();
    }

    private static JsonObject boxOffice(VenueServer server) {
        return server.data("tickets_box_office").getAsJsonObject();
    }

    /** Run-time records kept beside the accounts: links, reset_tokens, batches, orders. */
    private static JsonObject state(VenueServer server, String name) {
        JsonObject accounts = accounts(server);
        if (!accounts.has(name)) {
            JsonObject value = new JsonObject();
            if (name.equals("orders")) {
                value.add("ticket_orders", new JsonArray());
                value.add("parking_pass_orders", new JsonArray());
            }
            accounts.add(name, value);
        }
        return accounts.getAsJsonObject(name);
    }

    private static void mail(VenueServer server, String to, String link) {
        JsonObject accounts = accounts(server);
        if (!accounts.has("mail")) accounts.add("mail", new JsonArray());
        JsonObject mail = new JsonObject();
        mail.addProperty("to", to);
        mail.addProperty("link", link);
        accounts.getAsJsonArray("mail").add(mail);
    }

    private static JsonObject findAccount(VenueServer server, String emailOrId) {
        for (JsonElement a : accounts(server).getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            if (str(account, "email").equalsIgnoreCase(emailOrId) || str(account, "acct_id").equals(emailOrId)) return account;
        }
        return null;
    }

    private static JsonObject accountById(VenueServer server, int acctId) {
        return findAccount(server, String.valueOf(acctId));
    }

    private static JsonObject ticket(JsonObject account, String barcode) {
        for (JsonElement t : account.getAsJsonArray("tickets"))
            if (str(t.getAsJsonObject(), "barcode").equals(barcode)) return t.getAsJsonObject();
        return null;
    }

    /** Paid, unused, transferable, not voided and not already in a transfer. */
    private static boolean canTransfer(JsonObject t) {
        return t.get("paid").getAsBoolean() && t.get("transferable").getAsBoolean() && isNull(t, "scanned_time")
                && isNull(t, "disabled_at") && !"I".equals(str(t, "transfer_status"));
    }

    private static JsonArray stock(VenueServer server, String eventUuid, boolean parking) {
        JsonObject byEvent = boxOffice(server).getAsJsonObject(parking ? "lots" : "sections");
        return byEvent.has(eventUuid) ? byEvent.getAsJsonArray(eventUuid) : new JsonArray();
    }

    private static JsonObject stockItem(VenueServer server, String eventUuid, boolean parking, String uuid) {
        for (JsonElement item : stock(server, eventUuid, parking))
            if (str(item.getAsJsonObject(), parking ? "lot_uuid" : "section_uuid").equals(uuid)) return item.getAsJsonObject();
        return null;
    }

    private static String newBarcode(VenueServer server) {
        JsonObject accounts = accounts(server);
        long next = accounts.get("next_barcode").getAsLong();
        accounts.addProperty("next_barcode", next + 1);
        return String.valueOf(next);
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static boolean isNull(JsonObject o, String key) {
        return !o.has(key) || o.get(key).isJsonNull();
    }

    private static String str(JsonObject o, String key) {
        return (o == null || isNull(o, key)) ? "" : o.get(key).getAsString();
    }

    /** {"errors": {field: [message]}}, the create-account error shape. */
    private static Reply errors(String field, String message) {
        JsonArray list = new JsonArray();
        list.add(message);
        JsonObject errors = new JsonObject();
        errors.add(field, list);
        JsonObject reply = new JsonObject();
        reply.add("errors", errors);
        return Reply.json(422, reply);
    }

    /** {"errors": message}, the transfer error shape. */
    private static Reply errorText(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errors", message);
        return Reply.json(status, reply);
    }

    /** {"error_message": message}, the pin reset error shape. */
    private static Reply message(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error_message", message);
        return Reply.json(status, reply);
    }
}
