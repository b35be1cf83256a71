/*
 * Parses tickets and ticket prices from inline JSON and from the raw resources used in test-data
 * mode, and checks the fields derived from them. raw loads a raw resource through Utils.JSON and
 * casts it to a JSONObject, so each resource used must hold an object at its top level.
 */
package com.cynetor.vncore.data.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynetor.vncore.R;
import com.cynetor.vncore.data.tickets.Tickets.Ticket;
import com.cynetor.vncore.data.tickets.Tickets.Ticket.TicketState;
import com.cynetor.vncore.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the tickets screens rest on: a ticket's JSON, a price's JSON, and the shipped test data. */
@RunWith(RobolectricTestRunner.class)
public class TicketsParsingTest {
    private static JSONObject raw(int id) {
        return (JSONObject) Utils.JSON.loadFromResource(RuntimeEnvironment.getApplication(), id);
    }

    @Test
    public void ticketStateTypeSeatAndBarcodeComeFromTheirFields() throws Exception {
        Tickets.List list = new Tickets.List(new JSONObject("{\"response\": ["
                + "{\"type\": \"Game Ticket\", \"barcode\": \"111\", \"suffix\": \"A\", \"paid\": true, \"transferable\": true,"
                + " \"section_name\": \"114\", \"row_name\": \"12\", \"seat_num\": 5, \"validated_at\": \"2035-01-10T18:00:00Z\"},"
                + "{\"event_name\": \"PARKING\", \"barcode\": \"222\", \"section_name\": \"BLU Lot 4\", \"seat_num\": 0,"
                + " \"validated_at\": \"2035-01-10T18:00:00Z\", \"disabled_at\": \"2035-01-11T18:00:00-08:00\"},"
                + "{\"type\": \"game\", \"barcode\": \"333\", \"disabled_at\": \"2035-01-11T18:00:00Z\"},"
                + "{\"type\": \"game\", \"barcode\": \"444\", \"pending\": true, \"transfer_status\": \"i\", \"paid\": true, \"transferable\": true}]}"));

        // The voided ticket that was never validated is dropped.
        assertEquals(3, list.size());
        Ticket game = list.get(0), park = list.get(1), pending = list.get(2);

        // The type string Game Ticket gives Game, and a ticket that is validated and never
        // disabled is VALID.
        assertEquals(Ticket.Type.Game, game.getType());
        assertEquals(TicketState.VALID, game.getTicketState());
        assertEquals("114", game.getSeat().getSection());
        assertEquals("5", game.getSeat().getSeat());
        // The display barcode is the barcode followed by its suffix.
        assertEquals("111A", game.getDisplayBarcode());
        // Paid and transferable, with no transfer in progress, allows a transfer.
        assertTrue(game.canTransfer());

        // event_name PARKING makes it a parking ticket even though it has no type field.
        assertEquals(Ticket.Type.Park, park.getType());
        // Validated and later disabled gives DISABLED, whereas the ticket disabled without
        // validation is dropped from the list.
        assertEquals(TicketState.DISABLED, park.getTicketState());
        // A parking ticket has no seat, and its lot section drops the first word of section_name.
        assertNull(park.getSeat());
        assertEquals("Lot 4", park.getParkingLotSection());
        assertEquals("222", park.getDisplayBarcode());

        // pending with transfer_status i means a transfer is in progress, which blocks a new one
        // even though the ticket is paid and transferable.
        assertEquals(TicketState.PENDING, pending.getTicketState());
        assertTrue(pending.isTransfering());
        assertFalse(pending.canTransfer());

        // Test-data mode's shipped tickets parse, all three of them.
        Tickets.List shipped = Tickets.List.fromJSON(raw(R.raw.tickets));
        assertEquals(3, shipped.size());
        assertEquals(Ticket.Type.Park, shipped.get(2).getType());
        assertEquals("Blue Lot 4", shipped.get(2).getParkingLotDisplayName());
    }

    @Test
    public void pricesTakeTheSectionOrLotUuidAndSplitTheirName() throws Exception {
        TicketPrice.List prices = TicketPrice.List.fromJSON(new JSONArray("["
                + "{\"section_uuid\": \"s1\", \"lot_uuid\": \"l1\", \"name\": \"PL3 Upper Lot B\", \"price\": {\"price_code\": \"U3\", \"price_type\": \"ADULT\", \"price\": 85.5}},"
                + "{\"lot_uuid\": \"l2\", \"name\": \"VIP\"}, 7]"));

        // The bare number 7 is not a price object and is left out, so three entries give two
        // prices.
        assertEquals(2, prices.size());
        // With both section_uuid and lot_uuid present the section wins: type 1 and uuid s1.
        assertEquals(1, prices.get(0).getTicketType());
        assertEquals("s1", prices.get(0).getUuid());
        // The name splits into code and section: the first word, PL3, and the last word, B.
        assertEquals("PL3", prices.get(0).getCode());
        assertEquals("B", prices.get(0).getSection());
        assertEquals("U3", prices.get(0).getPriceCode());
        // 85.5 is formatted with a dollar sign and two decimals.
        assertEquals("$85.50", Utils.Str.formatPrice(prices.get(0).getPrice()));

        // lot_uuid alone gives type 2. A one-word name gives a code and no section, and a missing
        // price object gives a null price code and a price of 0.
        assertEquals(2, prices.get(1).getTicketType());
        assertEquals("VIP", prices.get(1).getCode());
        assertNull(prices.get(1).getSection());
        assertNull(prices.get(1).getPriceCode());
        assertEquals(0f, prices.get(1).getPrice(), 0f);

        // Test-data mode's shipped sections, lots and events on sale parse.
        assertEquals(2, TicketPrice.List.fromJSON(raw(R.raw.avail_sections_game).getJSONArray("sections")).size());
        // The parking resource holds its prices under lots, and its second entry is a lot, type 2.
        assertEquals(2, TicketPrice.List.fromJSON(raw(R.raw.avail_sections_parking).getJSONArray("lots")).get(1).getTicketType());
        assertEquals(2, AvailableEvent.List.fromJSONObject(raw(R.raw.avail_events_game)).size());
        assertEquals("Stadium Lots", AvailableEvent.List.fromJSONObject(raw(R.raw.avail_events_parking)).get(0).getSiteName());
    }
}
