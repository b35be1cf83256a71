/*
 * Venue server stand-in, part A (the start): the config host's environment list, environment and
 * encrypted keys, the anonymous access-token login, the UI config and the game events.
 */
package com.cynetor.venue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StartRoutes {
    /** The passphrase the app hands to DataActivities.initInstance; the start sets it. */
    public static String keysPassphrase = "";

    static void register(VenueServer server) {
        server.on("GET", "/[^/]+/environments_list\\.json", call -> VenueServer.Reply.json(server.data("environments_list")));
        server.on("GET", "/[^/]+/([^/]+)/environment\\.json", call -> {
            JsonObject environment = server.data("environment").getAsJsonObject().deepCopy();
            environment.addProperty("name", call.group(1));
            return VenueServer.Reply.json(environment);
        });
        server.on("GET", "/[^/]+/[^/]+/keys/android_keys\\.json\\.enc",
                call -> VenueServer.Reply.text(encrypt(VenueServer.GSON.toJson(server.data("keys")), keysPassphrase)));
        server.on("POST", "/api/v2/access_tokens\\.json", call -> {
            String device = call.json().has("device_guid") ? call.json().get("device_guid").getAsString() : "";
            JsonObject users = server.data("users").getAsJsonObject();
            if (!users.has(device)) {
                JsonObject user = new JsonObject();
                user.addProperty("user_uuid", UUID.randomUUID().toString());
                users.add(device, user);
            }
            JsonObject user = users.getAsJsonObject(device);
            JsonObject login = new JsonObject();
            login.addProperty("oauth_token", "token-" + user.get("user_uuid").getAsString());
            login.addProperty("oauth_token_secret", "secret-" + user.get("user_uuid").getAsString());
            login.addProperty("user_uuid", user.get("user_uuid").getAsString());
            login.addProperty("device_guid", device);
            return VenueServer.Reply.json(201, login);
        });
        // The UI config for the app's special mode: "sb50" has the tab bar, any other mode (the app's default
        // "sb50_menu") the side menu; the two ways of laying out the main panel exclude each other.
        server.on("GET", "/v4/android/location/([^/]+)/ui_config\\.json", call -> {
            JsonObject config = server.data("ui_config").getAsJsonObject().deepCopy();
            boolean tabs = "sb50".equals(call.param("special_mode"));
            config.addProperty("has_tab_bar", tabs);
            config.addProperty("has_menu_panel", !tabs);
            return VenueServer.Reply.json(config);
        });
        server.on("GET", "/es/events/_search", call -> VenueServer.Reply.json(datedEvents(server.data("events"))));
        // The UI config's content (content_base_url): its images and the JSON pages it names (promo).
        server.on("GET", "/content/(.+)\\.json", call -> VenueServer.Reply.json(server.data("content/" + call.group(1))));
        server.on("GET", "/content/(.+\\.png)", call -> {
            try (InputStream in = StartRoutes.class.getResourceAsStream("/venue/content/" + call.group(1))) {
                return in == null ? VenueServer.Reply.error(404, "no image " + call.group(1)) : new VenueServer.Reply(200, "image/png", in.readAllBytes());
            }
        });
        server.on("GET", "/applinks/partners", call -> VenueServer.Reply.json(server.data("applinks")));
        // The device's push registration id, kept per device.
        server.on("PUT", "/api/devices/([^/]+)\\.json", call -> {
            server.data("devices").getAsJsonObject().add(call.group(1), call.json());
            return VenueServer.Reply.json(call.json());
        });
    }

    /**
     * The game events with each "days_from_now" turned into a "date" (yyyy-MM-dd) that many days after today, and
     * its "time" (h:mm AM) in the event's time zone into "utc_datetime" (yyyy-MM-dd HH:mm:ss, UTC).
     */
    static JsonObject datedEvents(JsonElement seed) {
        JsonObject events = seed.getAsJsonObject().deepCopy();
        for (JsonElement hit : events.getAsJsonObject("hits").getAsJsonArray("hits")) {
            JsonObject source = hit.getAsJsonObject().getAsJsonObject("_source");
            if (!source.has("days_from_now")) continue;
            LocalDate date = LocalDate.now().plusDays(source.get("days_from_now").getAsInt());
            source.addProperty("date", date.toString());
            LocalTime time = LocalTime.parse(source.get("time").getAsString(), DateTimeFormatter.ofPattern("h:mm a", Locale.US));
            source.addProperty("utc_datetime", date.atTime(time).atZone(ZoneId.of(source.get("time_zone").getAsString()))
                    .withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        }
        return events;
    }

    /** AES/CBC with the key MD5(passphrase + "\n") and a random IV in front, in Base64: what Environments.Keys decodes. */
    static String encrypt(String json, String passphrase) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest((passphrase + "\n").getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + data.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(data, 0, all, iv.length, data.length);
        return Base64.getEncoder().encodeToString(all);
    }
}
