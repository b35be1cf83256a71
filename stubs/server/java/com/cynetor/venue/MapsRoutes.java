/*
 * Venue server stand-in, the indoor-maps service: the venue's maps (levels) and placemarks from seed data
 * (maps.json, placemarks.json), as lists and one by id. Placemark ids are "<map id>_<n>"; map ids hold no '_'.
 */
package com.cynetor.venue;

import com.google.gson.JsonElement;

public class MapsRoutes {
    static void register(VenueServer server) {
        server.on("GET", "/api/maps", call -> VenueServer.Reply.json(server.data("maps")));
        server.on("GET", "/api/maps/([^/]+)", call -> byId(server, "maps", call.group(1)));
        server.on("GET", "/api/placemarks", call -> VenueServer.Reply.json(server.data("placemarks")));
        server.on("GET", "/api/placemarks/([^/]+)", call -> byId(server, "placemarks", call.group(1)));
    }

    private static VenueServer.Reply byId(VenueServer server, String list, String id) {
        for (JsonElement item : server.data(list).getAsJsonArray())
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) return VenueServer.Reply.json(item);
        return VenueServer.Reply.error(404, "no " + id);
    }
}
