/*
 * Venue server stand-in, part A (the shell): the stadium's navigation data (destinations, routing rules,
 * gates), the directions service (a plain route between the two points it is given), the user's
 * reported seat (a seat of the seat map FoodRoutes serves), the user's stored
 * payment card (Braintree client token, a card saved from a gateway nonce), the content pages, the
 * app-link token a partner app is opened with, and the light-show console (POST lightshow/cues, a
 * test's own call, sends each cue to the apps over the game socket).
 */
package com.cynetor.venue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.Locale;

import static com.cynetor.venue.VenueServer.Reply;

/**
 * Registers the shell's routes on the given server, most of them reading or writing its named data
 * sets; the Google Directions route uses the same response shape (status, routes, legs, steps,
 * encoded polylines) as that service, but builds every answer itself as two straight steps through
 * the midpoint of origin and destination, with no roads, traffic or alternatives.
 */
public class ShellRoutes {
    static void register(VenueServer server) {
        server.on("GET", "/ios/navigationdemo/directions\\.json", call -> Reply.json(server.data("shell_directions")));
        // Google's Directions API also takes addresses, place names and place ids and needs a key;
        // here only an origin and destination written as "lat,lng" give a route, anything else
        // gives INVALID_REQUEST, and the key and every parameter but mode are ignored.
        server.on("GET", "/maps/api/directions/json", call -> {
            double[] from = point(call.param("origin")), to = point(call.param("destination"));
            if (from == null || to == null) {
                JsonObject invalid = new JsonObject();
                invalid.addProperty("status", "INVALID_REQUEST");
                return Reply.json(invalid);
            }
            return Reply.json(route(from, to, call.param("mode") == null ? "driving" : call.param("mode")));
        });
        server.on("POST", "/api/users/([^/]+)/seat\\.json", call -> {
            JsonObject report = call.json();
            JsonObject seat = seatOf(server, report.has("seat_uuid") ? report.get("seat_uuid").getAsString() : "");
            if (seat == null) return Reply.error(422, "no such seat");
            report.add("seat", seat);
            server.data("shell_seat_reports").getAsJsonObject().add(call.group(1), report);
            return Reply.json(201, report);
        });
        server.on("GET", "/api/users/([^/]+)/payment_methods/braintree_client_token\\.json", call -> {
            JsonObject token = new JsonObject();
            token.addProperty("braintree_client_token", "client-token-" + call.group(1));
            return Reply.json(token);
        });
        server.on("*", "/api/users/([^/]+)/payment_methods\\.json", call -> {
            JsonObject cards = server.data("payment_methods").getAsJsonObject();
            String user = FoodRoutes.user(call);
            if (call.method.equals("DELETE")) return cards.remove(user) != null ? Reply.json(new JsonObject()) : Reply.error(404, "no card");
            if (call.method.equals("GET")) return cards.has(user) ? Reply.json(cards.get(user)) : Reply.error(404, "no card");
            JsonObject card = card(call.json());
            if (card == null) return Reply.error(422, "The payment method could not be verified.");
            cards.add(user, card);
            return Reply.json(201, card);
        });
        server.on("GET", "/applinks/token/app_link_token\\.json\\.enc", call -> {
            String bundle = call.param("bundleid");
            boolean partner = false;
            for (JsonElement p : server.data("applinks").getAsJsonArray())
                partner |= p.getAsJsonObject().get("bundle_id").getAsString().equals(bundle);
            if (!partner) return Reply.error(404, "no such partner");
            JsonObject grant = new JsonObject();
            grant.addProperty("user", FoodRoutes.user(call));
            grant.addProperty("bundle_id", bundle);
            String token = java.util.UUID.randomUUID().toString();
            server.data("shell_app_links").getAsJsonObject().add(token, grant);
            JsonObject answer = new JsonObject();
            answer.addProperty("data", token);
            return Reply.json(answer);
        });
        server.on("POST", "/lightshow/cues", call -> {
            JsonObject cue = call.json();
            if (!cue.has("action")) return Reply.error(422, "a cue needs an action");
            JsonObject update = new JsonObject();
            update.addProperty("resource", "light_show");
            update.add("data", cue);
            JsonObject message = new JsonObject();
            message.add("update", update);
            GameRoutes.push(server, message);
            return Reply.json(cue);
        });
        server.on("GET", "/content/(.+\\.html)", call -> {
            try (InputStream in = ShellRoutes.class.getResourceAsStream("/venue/content/" + call.group(1))) {
                return in == null ? Reply.error(404, "no page " + call.group(1)) : new Reply(200, "text/html; charset=utf-8", in.readAllBytes());
            }
        });
    }

    /** "lat,lng" as two numbers, or null. */
    static double[] point(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A route in the directions service's form: one leg of two straight steps, via the midpoint. */
    static JsonObject route(double[] from, double[] to, String mode) {
        double[] mid = {(from[0] + to[0]) / 2, (from[1] + to[1]) / 2};
        // Times come from a fixed speed per mode in meters per second (walking 1.4, bicycling 4.5,
        // transit 8, anything else 13) rather than from traffic or timetables, so 1000 m on foot
        // gives 714 s, shown as "12 mins".
        double speed = mode.equals("walking") ? 1.4 : mode.equals("bicycling") ? 4.5 : mode.equals("transit") ? 8 : 13;
        JsonArray steps = new JsonArray();
        steps.add(step(from, mid, mode, speed, "Head toward <b>the stadium</b>"));
        steps.add(step(mid, to, mode, speed, "Continue to <b>your destination</b>"));
        JsonObject leg = new JsonObject();
        leg.addProperty("start_address", String.format(Locale.US, "%.5f, %.5f", from[0], from[1]));
        leg.addProperty("end_address", String.format(Locale.US, "%.5f, %.5f", to[0], to[1]));
        leg.add("start_location", latLng(from));
        leg.add("end_location", latLng(to));
        int meters = meters(from, mid) + meters(mid, to);
        leg.add("distance", distance(meters));
        leg.add("duration", duration(meters / speed));
        leg.add("steps", steps);
        JsonObject bounds = new JsonObject();
        bounds.add("northeast", latLng(new double[]{Math.max(from[0], to[0]), Math.max(from[1], to[1])}));
        bounds.add("southwest", latLng(new double[]{Math.min(from[0], to[0]), Math.min(from[1], to[1])}));
        JsonObject route = new JsonObject();
        route.addProperty("summary", "Stadium Way");
        route.addProperty("copyrights", "Map data: venue stand-in");
        route.add("warnings", new JsonArray());
        route.add("bounds", bounds);
        route.add("overview_polyline", polyline(from, mid, to));
        JsonArray legs = new JsonArray();
        legs.add(leg);
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.add("routes", routes);
        return answer;
    }

    static JsonObject step(double[] from, double[] to, String mode, double speed, String html) {
        JsonObject step = new JsonObject();
        step.addProperty("travel_mode", mode.toUpperCase(Locale.US));
        step.addProperty("html_instructions", html);
        step.add("start_location", latLng(from));
        step.add("end_location", latLng(to));
        step.add("distance", distance(meters(from, to)));
        step.add("duration", duration(meters(from, to) / speed));
        step.add("polyline", polyline(from, to));
        return step;
    }

    static JsonObject latLng(double[] point) {
        JsonObject object = new JsonObject();
        object.addProperty("lat", point[0]);
        object.addProperty("lng", point[1]);
        return object;
    }

    /** Great-circle distance in meters. */
    static int meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    /** In imperial units, as asked: feet under a tenth of a mile, else miles. */
    static JsonObject distance(int meters) {
        // The real service follows the units parameter or the origin's region; this text is always
        // imperial, so 100 m gives "328 ft" and 2000 m gives "1.2 mi".
        double miles = meters / 1609.344;
        JsonObject value = new JsonObject();
        value.addProperty("value", meters);
        value.addProperty("text", miles < 0.1 ? Math.round(meters * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", miles));
        return value;
    }

    static JsonObject duration(double seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60));
        JsonObject value = new JsonObject();
        value.addProperty("value", Math.round(seconds));
        value.addProperty("text", minutes + (minutes == 1 ? " min" : " mins"));
        return value;
    }

    /** The points in the encoded polyline format ({"points": ...}). */
    static JsonObject polyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        JsonObject line = new JsonObject();
        line.addProperty("points", out.toString());
        return line;
    }

    static void encode(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }

    /** The seat of the seat map (the food part's, sections by level) with the id, or null. */
    static JsonObject seatOf(VenueServer server, String uuid) {
        for (JsonElement level : server.data("food_seating").getAsJsonObject().getAsJsonArray("levels"))
            for (String section : level.getAsJsonObject().getAsJsonObject("sections").keySet())
                for (JsonElement row : FoodRoutes.seats(server, section))
                    for (JsonElement seat : row.getAsJsonObject().getAsJsonArray("seats"))
                        if (seat.getAsJsonObject().get("seat_uuid").getAsString().equals(uuid)) return seat.getAsJsonObject();
        return null;
    }

    /**
     * The card the gateway vaulted for the nonce: the Braintree stand-in's nonces read
     * "tokencc_<last four>_<first digit>_<id>"; the first digit names the card network.
     */
    static JsonObject card(JsonObject body) {
        String[] parts = body.has("payment_method_nonce") ? body.get("payment_method_nonce").getAsString().split("_") : new String[0];
        if (parts.length != 4 || !parts[0].equals("tokencc") || !parts[1].matches("\\d{4}")) return null;
        String type = parts[2].equals("4") ? "Visa" : parts[2].equals("5") ? "MasterCard" : parts[2].equals("3") ? "American Express"
                : parts[2].equals("6") ? "Discover" : "Card";
        JsonObject card = new JsonObject();
        card.addProperty("card_type", type);
        card.addProperty("last_4", parts[1]);
        if (body.has("postal_code")) card.add("postal_code", body.get("postal_code"));
        return card;
    }
}
