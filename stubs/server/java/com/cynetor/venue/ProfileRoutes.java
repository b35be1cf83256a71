/*
 * Venue server stand-in, part F, profile, loyalty and guest services: the user's info
 * (api/users/{uuid}.json), feedback, linked social accounts with their tagboard opt-in, the loyalty
 * link and points, and the experience page. It also plays the Instagram and Flickr sign-in services
 * plainly: Instagram hands its token in the redirect; Flickr runs OAuth 1.0 (request token,
 * authorise, access token) and checks each signature. The caller is the user whose oauth_token the
 * start's anonymous login issued ("token-<uuid>").
 */
package com.cynetor.venue;

import com.cynetor.venue.VenueServer.Call;
import com.cynetor.venue.VenueServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ProfileRoutes {
    private static final Pattern CALLER = Pattern.compile("oauth_token=\"token-([^\"]+)\"");
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final String[] INFO = {"first_name", "last_name", "email", "phone_number", "gender"};
    private static final String[] ADDRESS = {"street", "street2", "city", "state", "zip_code"};

    static void register(VenueServer server) {
        server.on("GET", "/api/users/([^/]+)\\.json", call -> {
            JsonObject user = caller(server, call, call.group(1));
            return user == null ? Reply.error(401, "not signed in as this user") : Reply.json(user.get("info"));
        });
        server.on("PUT", "/api/users/([^/]+)\\.json", call -> {
            JsonObject user = caller(server, call, call.group(1));
            if (user == null) return Reply.error(401, "not signed in as this user");
            return updateInfo(user.getAsJsonObject("info"), call.json());
        });
        server.on("POST", "/api/users/([^/]+)/feedback\\.json", call -> {
            JsonObject user = caller(server, call, call.group(1));
            if (user == null) return Reply.error(401, "not signed in as this user");
            String message = text(call.json(), "message");
            if (message == null || message.trim().isEmpty()) return Reply.error(422, "message is empty");
            JsonObject feedback = new JsonObject();
            feedback.addProperty("message", message);
            feedback.addProperty("created_at", Instant.now().toString());
            user.getAsJsonArray("feedback").add(feedback);
            return Reply.json(feedback);
        });
        server.on("*", "/api/v2/users/([^/]+)/(facebook|twitter|instagram|flickr)_account\\.json", call -> {
            JsonObject user = caller(server, call, call.group(1));
            if (user == null) return Reply.error(401, "not signed in as this user");
            return account(user.getAsJsonObject("accounts"), call.group(2), call);
        });
        loyaltyRoutes(server);
        signInRoutes(server);
        server.on("GET", "/experience/.*", call -> experiencePage(server, call));
    }

    /** The caller's record, only when the request is signed with that user's token. */
    static JsonObject caller(VenueServer server, Call call, String uuid) {
        String caller = callerUuid(call);
        return caller != null && caller.equals(uuid) ? record(server, uuid) : null;
    }

    static String callerUuid(Call call) {
        List<String> auth = call.headers.get("Authorization");
        Matcher matcher = CALLER.matcher(auth == null || auth.isEmpty() ? "" : auth.get(0));
        return matcher.find() ? matcher.group(1) : null;
    }

    static JsonObject record(VenueServer server, String uuid) {
        JsonObject users = server.data("profile_users").getAsJsonObject();
        if (!users.has(uuid)) {
            JsonObject user = new JsonObject();
            JsonObject info = new JsonObject();
            info.addProperty("uuid", uuid);
            user.add("info", info);
            user.add("accounts", new JsonObject());
            user.add("feedback", new JsonArray());
            users.add(uuid, user);
        }
        return users.getAsJsonObject(uuid);
    }

    /** Merges the sent fields (empty ones clear), checks gender and email, and names the user. */
    static Reply updateInfo(JsonObject info, JsonObject sent) {
        String gender = text(sent, "gender");
        if (gender != null && !gender.matches("(?i)[mf]")) return Reply.error(422, "gender must be M or F");
        String email = text(sent, "email");
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.error(422, "email is not valid");
        for (String key : INFO) {
            if (sent.has(key)) info.add(key, sent.get(key));
        }
        if (sent.has("address") && sent.get("address").isJsonObject()) {
            JsonObject address = info.has("address") ? info.getAsJsonObject("address") : new JsonObject();
            for (String key : ADDRESS) {
                if (sent.getAsJsonObject("address").has(key)) address.add(key, sent.getAsJsonObject("address").get(key));
            }
            info.add("address", address);
        }
        String name = ((text(info, "first_name") == null ? "" : text(info, "first_name")) + " "
                + (text(info, "last_name") == null ? "" : text(info, "last_name"))).trim();
        info.addProperty("name", name.isEmpty() ? null : name);
        return Reply.json(info);
    }

    /** POST links (or relinks) the network's account with its tagboard opt-in; DELETE unlinks. */
    static Reply account(JsonObject accounts, String network, Call call) {
        if (call.method.equals("DELETE")) {
            accounts.remove(network);
            return Reply.json(new JsonObject());
        }
        if (!call.method.equals("POST")) return Reply.error(405, "method not allowed");
        JsonObject sent = call.json();
        if (text(sent, "user_id") == null || text(sent, "access_token") == null)
            return Reply.error(422, "user_id and access_token are required");
        JsonObject account = new JsonObject();
        account.addProperty("network", network);
        for (String key : new String[]{"user_id", "username", "access_token", "token_secret", "expires_at"})
            account.addProperty(key, text(sent, key));
        account.addProperty("tagboard_enabled", "true".equalsIgnoreCase(text(sent, "tagboard_enabled")));
        accounts.add(network, account);
        return Reply.json(201, account);
    }

    // ---------------------------------------------------------------- loyalty

    static void loyaltyRoutes(VenueServer server) {
        server.on("POST", "/api/loyalty_users\\.json", call -> {
            String uuid = callerUuid(call);
            if (uuid == null) return Reply.error(401, "not signed in");
            JsonObject sent = call.json();
            String username = text(sent, "username"), password = text(sent, "password");
            for (JsonElement element : loyaltyAccounts(server)) {
                JsonObject account = element.getAsJsonObject();
                boolean named = username != null && (username.equalsIgnoreCase(text(account, "email")) || username.equals(text(account, "loyalty_id")));
                if (named && text(account, "password").equals(password)) {
                    account.addProperty("user_uuid", uuid);
                    return Reply.json(loyaltyData(server, account));
                }
            }
            return Reply.error(401, "unknown account id, email or password");
        });
        server.on("GET", "/api/loyalty_users\\.json", call -> {
            JsonObject account = linkedAccount(server, call);
            return account == null ? Reply.error(404, "no loyalty account linked") : Reply.json(loyaltyData(server, account));
        });
        server.on("DELETE", "/api/loyalty_users\\.json", call -> {
            JsonObject account = linkedAccount(server, call);
            if (account == null) return Reply.error(404, "no loyalty account linked");
            account.remove("user_uuid");
            return Reply.json(new JsonObject());
        });
        server.on("GET", "/api/points\\.json", call -> {
            JsonObject account = linkedAccount(server, call);
            if (account == null) return Reply.error(404, "no loyalty account linked");
            List<JsonElement> points = new ArrayList<>();
            account.getAsJsonArray("points").forEach(points::add);
            // newest first; the ISO award dates sort as text
            points.sort((a, b) -> text(b.getAsJsonObject(), "AwardDate").compareTo(text(a.getAsJsonObject(), "AwardDate")));
            JsonArray list = new JsonArray();
            points.forEach(list::add);
            JsonObject reply = new JsonObject();
            reply.add("points", list);
            return Reply.json(reply);
        });
    }

    static JsonArray loyaltyAccounts(VenueServer server) {
        return server.data("profile_loyalty").getAsJsonObject().getAsJsonArray("accounts");
    }

    static JsonObject linkedAccount(VenueServer server, Call call) {
        String uuid = callerUuid(call);
        for (JsonElement element : loyaltyAccounts(server)) {
            if (uuid != null && uuid.equals(text(element.getAsJsonObject(), "user_uuid"))) return element.getAsJsonObject();
        }
        return null;
    }

    static int totalYards(JsonObject account) {
        int total = 0;
        for (JsonElement point : account.getAsJsonArray("points"))
            total += Integer.parseInt(text(point.getAsJsonObject(), "PointsAwarded"));
        return total;
    }

    /** Yards are the points earned; redeemable ones less those spent; the rank is among all members by yards. */
    static JsonObject loyaltyData(VenueServer server, JsonObject account) {
        int total = totalYards(account);
        int rank = 1;
        for (JsonElement other : loyaltyAccounts(server))
            if (totalYards(other.getAsJsonObject()) > total) rank++;
        JsonObject data = new JsonObject();
        data.addProperty("uuid", text(account, "uuid"));
        data.addProperty("user_uuid", text(account, "user_uuid"));
        data.addProperty("email", text(account, "email"));
        data.addProperty("loyalty_id", text(account, "loyalty_id"));
        data.addProperty("walk_up_code", text(account, "walk_up_code"));
        data.addProperty("current_rank", rank);
        data.addProperty("total_yards", total);
        data.addProperty("redeemable_yards", total - account.get("redeemed_yards").getAsInt());
        return data;
    }

    static Reply experiencePage(VenueServer server, Call call) {
        List<String> fan = call.headers.get("X-EXP-EXTERNAL-FAN-ID");
        String greeting = "Welcome, fan";
        for (JsonElement element : loyaltyAccounts(server)) {
            JsonObject account = element.getAsJsonObject();
            if (fan != null && fan.contains(text(account, "loyalty_id")))
                greeting = "Welcome, " + text(account, "email") + ": " + totalYards(account) + " yards";
        }
        String js = "var b=window.ExpAppBridge;";
        String page = "<!doctype html><html><head><title>Experience</title></head><body><h1>" + greeting + "</h1>"
                + "<p id='out'></p><script>" + js + "</script>"
                + "<button onclick=\"document.getElementById('out').textContent=b.getLocation()\">Where am I</button>"
                + "<button onclick=\"b.scanBarcodes()\">Scan</button>"
                + "<button onclick=\"b.sendSms('Share','See you at the game')\">Text</button>"
                + "<button onclick=\"b.sendEmail('friend@mail.example','Game day','See you there')\">Email</button>"
                + "<button onclick=\"b.sendLocalNotification('Kick-off soon','stadium://profile')\">Remind me</button>"
                + "<button onclick=\"b.presentWebView('" + server.base() + "experience/upgrades','Upgrades')\">Upgrades</button>"
                + "<script>b.barcodesScanned=function(c){document.getElementById('out').textContent=c.join(', ')}</script>"
                + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- Instagram and Flickr sign-in

    static void signInRoutes(VenueServer server) {
        Map<String, String> igTokens = new LinkedHashMap<>();
        Map<String, String[]> flickrRequests = new LinkedHashMap<>(); // token -> secret, callback, verifier

        server.on("GET", "/oauth/authorize/?", call -> {
            JsonObject instagram = service(server, "instagram");
            // The redirect_uri is not compared with a registered one, as Instagram's authorize
            // endpoint required. Any matching client_id with some redirect_uri and
            // response_type=token is accepted.
            if (!text(instagram, "client_id").equals(call.param("client_id")) || call.param("redirect_uri") == null
                    || !"token".equals(call.param("response_type")))
                return Reply.error(400, "unknown client, no redirect_uri or not response_type=token");
            // The token is issued at once, with no sign-in or consent page first, unlike
            // Instagram, which asks the user to sign in and authorise the app.
            String token = "ig-" + UUID.randomUUID();
            igTokens.put(token, call.param("client_id"));
            return Reply.redirect(call.param("redirect_uri") + "#access_token=" + token);
        });
        server.on("GET", "/v1/users/self/?", call -> {
            if (!igTokens.containsKey(call.param("access_token")))
                return Reply.json(400, "{\"meta\":{\"code\":400,\"error_type\":\"OAuthAccessTokenException\"}}");
            JsonObject reply = new JsonObject();
            reply.add("data", service(server, "instagram").get("user"));
            return Reply.json(reply);
        });

        server.on("POST", "/services/oauth/request_token", call -> {
            if (call.param("oauth_callback") == null || !signed(call, service(server, "flickr"), null))
                return form(401, "oauth_problem=signature_invalid");
            String token = UUID.randomUUID().toString().replace("-", ""), secret = UUID.randomUUID().toString().replace("-", "");
            flickrRequests.put(token, new String[]{secret, call.param("oauth_callback"), null});
            return form(200, "oauth_callback_confirmed=true&oauth_token=" + token + "&oauth_token_secret=" + secret);
        });
        server.on("GET", "/services/oauth/authorize", call -> {
            String[] request = flickrRequests.get(call.param("oauth_token"));
            if (request == null) return Reply.error(400, "unknown oauth_token");
            // The verifier is issued and the redirect returned at once, whereas Flickr first has
            // the user sign in and grant the app its permissions.
            request[2] = UUID.randomUUID().toString().substring(0, 16);
            return Reply.redirect(request[1] + (request[1].contains("?") ? "&" : "?") + "oauth_token=" + call.param("oauth_token") + "&oauth_verifier=" + request[2]);
        });
        server.on("POST", "/services/oauth/access_token", call -> {
            String token = authParams(call).get("oauth_token");
            String[] request = token == null ? null : flickrRequests.get(token);
            if (request == null || request[2] == null || !request[2].equals(call.param("oauth_verifier")) || !signed(call, service(server, "flickr"), request[0]))
                return form(401, "oauth_problem=token_rejected");
            flickrRequests.remove(token);
            JsonObject user = service(server, "flickr").getAsJsonObject("user");
            return form(200, "fullname=" + escape(text(user, "fullname")) + "&oauth_token=" + UUID.randomUUID()
                    + "&oauth_token_secret=" + UUID.randomUUID().toString().replace("-", "")
                    + "&user_nsid=" + escape(text(user, "user_nsid")) + "&username=" + escape(text(user, "username")));
        });
    }

    static JsonObject service(VenueServer server, String name) {
        return server.data("profile_signin").getAsJsonObject().getAsJsonObject(name);
    }

    static Reply form(int status, String body) {
        return new Reply(status, "application/x-www-form-urlencoded; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> authParams(Call call) {
        Map<String, String> params = new LinkedHashMap<>();
        List<String> auth = call.headers.get("Authorization");
        Matcher matcher = AUTH_PARAM.matcher(auth == null || auth.isEmpty() ? "" : auth.get(0));
        while (matcher.find()) params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
        return params;
    }

    /** OAuth 1.0 HMAC-SHA1: the consumer key is the service's, and the signature covers method, URL and parameters. */
    static boolean signed(Call call, JsonObject service, String tokenSecret) throws Exception {
        Map<String, String> auth = authParams(call);
        // Neither oauth_signature_method nor the nonce and timestamp are checked. Every request is
        // verified as HMAC-SHA1 and a repeated nonce passes, where RFC 5849 has the server reject
        // a nonce and timestamp pair it has seen before.
        if (!text(service, "consumer_key").equals(auth.get("oauth_consumer_key")) || auth.get("oauth_signature") == null) return false;
        List<String[]> pairs = new ArrayList<>();
        auth.forEach((name, value) -> {
            if (name.startsWith("oauth_") && !name.equals("oauth_signature")) pairs.add(new String[]{escape(name), escape(value)});
        });
        // Only the query and Authorization header parameters enter the base string. A form-encoded
        // POST body's parameters are left out, though RFC 5849 signs them too.
        call.query.forEach((name, value) -> pairs.add(new String[]{escape(name), escape(value)}));
        pairs.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder params = new StringBuilder();
        for (String[] pair : pairs) params.append(params.length() == 0 ? "" : "&").append(pair[0]).append('=').append(pair[1]);
        // The base string URL is always built with http, whatever scheme the request came in on,
        // whereas RFC 5849 uses the request's own scheme.
        String base = call.method + "&" + escape("http://" + call.headers.get("Host").get(0) + call.path) + "&" + escape(params.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        String key = escape(text(service, "consumer_secret")) + "&" + (tokenSecret == null ? "" : escape(tokenSecret));
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(auth.get("oauth_signature"));
    }

    static String escape(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
