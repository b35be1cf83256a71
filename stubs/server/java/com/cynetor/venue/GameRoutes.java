/*
 * Venue server stand-in, part E, game center and news.
 */
package com.cynetor.venue;

public class GameRoutes {
    static void register(VenueServer server) {
    }
}
