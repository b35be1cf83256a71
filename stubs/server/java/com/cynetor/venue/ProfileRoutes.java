/*
 * Venue server stand-in, part F, profile, loyalty and guest services.
 */
package com.cynetor.venue;

public class ProfileRoutes {
    static void register(VenueServer server) {
    }
}
