/*
 * Venue server stand-in, part B, food and merchandise.
 */
package com.cynetor.venue;

public class FoodRoutes {
    static void register(VenueServer server) {
    }
}
