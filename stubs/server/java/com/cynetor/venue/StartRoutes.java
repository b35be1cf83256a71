/*
 * Venue server stand-in, part A (the start): the config host's environment list, environment and
 * encrypted keys, the anonymous access-token login, the UI config and the game events.
 */
package com.cynetor.venue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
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
        server.on("GET", "/v4/android/location/([^/]+)/ui_config\\.json", call -> VenueServer.Reply.json(server.data("ui_config")));
        server.on("GET", "/api/v2/events", call -> VenueServer.Reply.json(server.data("events")));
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
