/*
 * Venue server stand-in, part D, explore, meetups and tracking:
 * - the POI search index (poiBaseUrl): the indoor maps' placemarks (seed placemarks, MapsRoutes) with their POI data
 *   (seed explore_pois), filtered by the query "field:value OR field:value ..." (id is the hit's _id), with the
 *   crowdedness of the food stand a POI belongs to (seed food_stands) when it has one;
 * - the parking lots index (lotsUrl, seed explore_lots; their direction maps are the lot maps TicketsRoutes serves);
 * - track me and locate a user (seed explore_tracking): who tracks, where they are (moves pushed over the game
 *   socket), whom each user follows;
 * - meetups (seed explore_meetups): made by a user for invited contacts, accepted by others, ended by the maker.
 * User endpoints answer only the user whose token signs the request.
 */
package com.cynetor.venue;

import com.cynetor.venue.VenueServer.Call;
import com.cynetor.venue.VenueServer.Reply;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.UUID;

public class ExploreRoutes {
    static void register(VenueServer server) {
        // Any index name in the path gets the same placemark hits, and only GET is registered for
        // it, unlike Elasticsearch, which answers an unknown index with a 404 index_not_found
        // error and also takes POST with a JSON query body.
        server.on("GET", "/es/poi/[^/]+/_search", call -> Reply.json(search(server, call)));
        // The lots search ignores q and size and always returns at most 100 hits, unlike
        // Elasticsearch, which filters by the query and returns 10 hits when no size is given.
        server.on("GET", "/es/lots/_search", call -> Reply.json(hits(server.data("explore_lots").getAsJsonArray(), 100)));

        server.on("PUT", "/api/users/([^/]+)/tracking\\.json", call -> user(server, call, user -> {
            boolean on = call.json().has("tracking") && call.json().get("tracking").getAsBoolean();
            user.addProperty("tracking", on);
            String name = name(server, call.group(1));
            if (name != null) user.addProperty("name", name);
            return Reply.json(call.json());
        }));
        server.on("PUT", "/api/users/([^/]+)/location\\.json", call -> user(server, call, user -> {
            JsonObject location = call.json().getAsJsonObject("location");
            if (location == null || !location.has("map_id")) return Reply.error(422, "location needs a map_id");
            user.add("location", location);
            // Whoever follows this user hears of the move over the game socket (the app keeps only its target's).
            if (user.get("tracking").getAsBoolean()) {
                JsonObject moved = new JsonObject();
                moved.addProperty("resource", "user_location");
                moved.add("data", person(call.group(1), user, true));
                GameRoutes.push(server, GameRoutes.wrap("update", moved));
            }
            return Reply.json(call.json());
        }));
        server.on("GET", "/api/users/([^/]+)/trackable_users\\.json", call -> user(server, call, user -> {
            JsonArray users = new JsonArray();
            trackers(server).entrySet().forEach(entry -> {
                JsonObject other = entry.getValue().getAsJsonObject();
                if (other.has("tracking") && other.get("tracking").getAsBoolean()) users.add(person(entry.getKey(), other, false));
            });
            JsonObject reply = new JsonObject();
            reply.add("users", users);
            return Reply.json(reply);
        }));
        server.on("GET", "/api/users/([^/]+)/targets\\.json", call -> user(server, call, user -> Reply.json(targets(server, user))));
        server.on("PUT", "/api/users/([^/]+)/targets\\.json", call -> user(server, call, user -> {
            String target = call.json().has("user_uuid") ? call.json().get("user_uuid").getAsString() : "";
            JsonObject other = trackers(server).getAsJsonObject(target);
            if (target.equals(call.group(1)) || other == null || !other.get("tracking").getAsBoolean())
                return Reply.error(422, "this user cannot be located");
            user.addProperty("target", target);
            return Reply.json(targets(server, user));
        }));
        server.on("DELETE", "/api/users/([^/]+)/targets\\.json", call -> user(server, call, user -> {
            user.remove("target");
            return Reply.json(targets(server, user));
        }));

        server.on("GET", "/api/users/([^/]+)/meetups\\.json", call -> signed(call, call.group(1), () -> {
            JsonArray mine = new JsonArray();
            for (JsonElement meetup : meetups(server).getAsJsonArray())
                if (belongsTo(meetup.getAsJsonObject(), call.group(1))) mine.add(view(meetup.getAsJsonObject()));
            JsonObject reply = new JsonObject();
            reply.add("meetups", mine);
            return Reply.json(reply);
        }));
        server.on("POST", "/api/users/([^/]+)/meetups\\.json", call -> signed(call, call.group(1), () -> {
            JsonObject sent = call.json();
            JsonArray participants = sent.has("participants") ? sent.getAsJsonArray("participants") : new JsonArray();
            if (!sent.has("poi_id") || sent.get("poi_id").isJsonNull() || participants.size() == 0)
                return Reply.error(422, "a meetup needs a place and someone to meet");
            for (JsonElement meetup : meetups(server).getAsJsonArray())
                if (meetup.getAsJsonObject().get("owner_uuid").getAsString().equals(call.group(1)))
                    return Reply.error(422, "end your active meetup first");
            JsonObject meetup = new JsonObject();
            meetup.addProperty("uuid", UUID.randomUUID().toString());
            meetup.addProperty("owner_uuid", call.group(1));
            meetup.add("poi_id", sent.get("poi_id"));
            meetup.add("poi_name", sent.get("poi_name"));
            meetup.add("participants", participants);
            meetup.add("accepted", new JsonArray());
            meetups(server).getAsJsonArray().add(meetup);
            return Reply.json(201, one(meetup));
        }));
        server.on("POST", "/api/meetups/([^/]+)/accept\\.json", call -> {
            JsonObject meetup = meetup(server, call.group(1));
            String caller = ProfileRoutes.callerUuid(call);
            if (meetup == null) return Reply.error(404, "no such meetup");
            if (caller == null) return Reply.error(401, "not signed in");
            if (!belongsTo(meetup, caller)) {
                JsonObject sent = call.json();
                JsonObject participant = new JsonObject();
                participant.add("name", sent.has("name") && !sent.get("name").isJsonNull() ? sent.get("name") : new JsonPrimitive(caller));
                participant.addProperty("type", 1);
                participant.add("contact", sent.has("contact") && !sent.get("contact").isJsonNull() ? sent.get("contact") : new JsonPrimitive(caller));
                meetup.getAsJsonArray("participants").add(participant);
                meetup.getAsJsonArray("accepted").add(caller);
            }
            return Reply.json(one(meetup));
        });
        server.on("DELETE", "/api/meetups/([^/]+)\\.json", call -> {
            JsonObject meetup = meetup(server, call.group(1));
            String caller = ProfileRoutes.callerUuid(call);
            if (meetup == null) return Reply.error(404, "no such meetup");
            if (caller == null || !belongsTo(meetup, caller)) return Reply.error(403, "not in this meetup");
            if (meetup.get("owner_uuid").getAsString().equals(caller)) meetups(server).getAsJsonArray().remove(meetup);
            else meetup.getAsJsonArray("accepted").remove(new JsonPrimitive(caller));
            return Reply.json(one(null));
        });
    }

    /**
     * The POI index: one hit per placemark of the indoor maps (its id, name and point) with the POI data of seed
     * explore_pois; those whose fields match any "field:value" term of q (id is the hit's _id), at most size of them.
     */
    static JsonObject search(VenueServer server, Call call) {
        String q = call.param("q") == null ? "" : call.param("q").trim();
        JsonObject extras = server.data("explore_pois").getAsJsonObject();
        JsonArray found = new JsonArray();
        for (JsonElement element : server.data("placemarks").getAsJsonArray()) {
            JsonObject placemark = element.getAsJsonObject();
            String id = placemark.get("id").getAsString();
            JsonObject source = extras.has(id) ? extras.getAsJsonObject(id).deepCopy() : new JsonObject();
            for (String key : new String[] {"name", "x", "y"}) source.add(key, placemark.get(key));
            // An empty or missing q gives no hits here, because no term has a colon, while
            // Elasticsearch matches every document when no query is given. Terms here are only
            // field:value pairs joined by OR, and each is compared case-insensitively with the
            // whole value. Elasticsearch's query string syntax also takes AND, NOT, wildcards,
            // ranges and bare words, and it matches analysed text fields word by word.
            for (String term : q.split("\\s+OR\\s+")) {
                int colon = term.indexOf(':');
                if (colon < 0) continue;
                String field = term.substring(0, colon).trim(), value = term.substring(colon + 1).trim();
                JsonElement actual = field.equals("id") ? placemark.get("id") : source.get(field);
                if (actual != null && !actual.isJsonNull() && actual.getAsString().equalsIgnoreCase(value)) {
                    // Each hit carries only _id and _source, without the _index and _score that
                    // Elasticsearch puts in every hit. Hits keep the placemark order instead of
                    // being sorted by relevance score.
                    JsonObject hit = new JsonObject();
                    hit.addProperty("_id", id);
                    hit.add("_source", withCrowdedness(server, source));
                    found.add(hit);
                    break;
                }
            }
        }
        return hits(found, call.param("size") == null ? 10 : Integer.parseInt(call.param("size")));
    }

    /** A POI of a food stand reports that stand's lines (walk-up and express), as the stands list does. */
    static JsonObject withCrowdedness(VenueServer server, JsonObject source) {
        JsonElement standUuid = source.get("stand_uuid");
        if (standUuid == null) return source;
        for (JsonElement stand : server.data("food_stands").getAsJsonArray()) {
            JsonObject s = stand.getAsJsonObject();
            if (!standUuid.getAsString().equals(s.get("uuid").getAsString())) continue;
            if (s.has("walkup_crowdedness")) source.add("crowdedness", s.get("walkup_crowdedness"));
            if (s.has("express_crowdedness")) source.add("express_crowdedness", s.get("express_crowdedness"));
        }
        return source;
    }

    static JsonObject hits(JsonArray all, int size) {
        JsonArray page = new JsonArray();
        for (int i = 0; i < all.size() && i < size; i++) page.add(all.get(i));
        JsonObject hits = new JsonObject();
        hits.addProperty("total", all.size());
        hits.add("hits", page);
        JsonObject reply = new JsonObject();
        reply.add("hits", hits);
        return reply;
    }

    interface UserWork {
        Reply run(JsonObject user) throws Exception;
    }

    interface Work {
        Reply run() throws Exception;
    }

    static Reply signed(Call call, String uuid, Work work) throws Exception {
        return uuid.equals(ProfileRoutes.callerUuid(call)) ? work.run() : Reply.error(401, "not signed in as this user");
    }

    /** The tracking record of the signed-in user named in the path. */
    static Reply user(VenueServer server, Call call, UserWork work) throws Exception {
        return signed(call, call.group(1), () -> {
            JsonObject users = trackers(server);
            if (!users.has(call.group(1))) {
                JsonObject user = new JsonObject();
                user.addProperty("tracking", false);
                users.add(call.group(1), user);
            }
            return work.run(users.getAsJsonObject(call.group(1)));
        });
    }

    static JsonObject trackers(VenueServer server) {
        return server.data("explore_tracking").getAsJsonObject();
    }

    /** The name the user gave in the profile, if any. */
    static String name(VenueServer server, String uuid) {
        JsonObject info = ProfileRoutes.record(server, uuid).getAsJsonObject("info");
        String name = ((info.has("first_name") ? info.get("first_name").getAsString() : "") + " "
                + (info.has("last_name") ? info.get("last_name").getAsString() : "")).trim();
        return name.isEmpty() ? null : name;
    }

    static JsonObject person(String uuid, JsonObject user, boolean withLocation) {
        JsonObject person = new JsonObject();
        person.addProperty("user_uuid", uuid);
        if (user.has("name")) person.add("name", user.get("name"));
        if (withLocation && user.has("location")) person.add("location", user.get("location"));
        return person;
    }

    /** The one user this user follows, with its position while it still lets itself be located. */
    static JsonObject targets(VenueServer server, JsonObject user) {
        JsonArray targets = new JsonArray();
        if (user.has("target")) {
            String target = user.get("target").getAsString();
            JsonObject other = trackers(server).getAsJsonObject(target);
            if (other != null) targets.add(person(target, other, other.get("tracking").getAsBoolean()));
        }
        JsonObject reply = new JsonObject();
        reply.add("targets", targets);
        return reply;
    }

    static JsonElement meetups(VenueServer server) {
        return server.data("explore_meetups");
    }

    static JsonObject meetup(VenueServer server, String uuid) {
        for (JsonElement meetup : meetups(server).getAsJsonArray())
            if (meetup.getAsJsonObject().get("uuid").getAsString().equals(uuid)) return meetup.getAsJsonObject();
        return null;
    }

    static boolean belongsTo(JsonObject meetup, String uuid) {
        return meetup.get("owner_uuid").getAsString().equals(uuid) || meetup.getAsJsonArray("accepted").contains(new JsonPrimitive(uuid));
    }

    static JsonObject view(JsonObject meetup) {
        JsonObject view = meetup.deepCopy();
        view.remove("accepted");
        return view;
    }

    static JsonObject one(JsonObject meetup) {
        JsonObject reply = new JsonObject();
        reply.add("meetup", meetup == null ? null : view(meetup));
        return reply;
    }
}
