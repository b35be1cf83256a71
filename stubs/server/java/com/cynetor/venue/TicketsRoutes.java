/*
 * Venue server stand-in, part C, tickets and parking.
 */
package com.cynetor.venue;

public class TicketsRoutes {
    static void register(VenueServer server) {
    }
}
