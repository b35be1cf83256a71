/*
 * Venue server stand-in, part D, explore, meetups and tracking.
 */
package com.cynetor.venue;

public class ExploreRoutes {
    static void register(VenueServer server) {
    }
}
