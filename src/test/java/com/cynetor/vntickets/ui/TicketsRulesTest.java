/*
 * Tests of the tickets jobs' error paths in phone layout, driven through TicketsSteps. Each one
 * sets up a server state the app did not cause, often through calls made under other device names,
 * then checks the dialog the app shows and what it keeps. The cases are a lot sold out after it
 * was listed, a scanned barcode the server does not know, a transfer already accepted elsewhere,
 * and account creation for an email already taken.
 */
package com.cynetor.vntickets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynetor.stadium.AppStart;
import com.cynetor.vncore.data.tickets.Tickets;
import com.google.gson.JsonObject;
import com.google.zxing.ui.camera.CameraManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The error paths the tickets jobs rest on: what the app does with each refusal the server gives. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class TicketsRulesTest {
    @Rule
    public final TicketsSteps steps = new TicketsSteps();

    @Test
    public void aLotSoldOutSinceItWasListedIsDroppedFromTheList() throws Exception {
        steps.open("parking", TicketsHomePanel.class);
        steps.signIn("fan@example.com", "1234");
        steps.waitShows("1 Parking Pass");
        steps.tapText("Next Event");
        steps.tapText("Buy Parking Pass");
        steps.waitShows("PKB Lot B");
        // Meanwhile another fan, with a stored card, buys lot B's last pass.
        JsonObject card = new JsonObject();
        card.addProperty("card_type", "Visa");
        card.addProperty("last_4", "4242");
        steps.start.server.data("payment_methods").getAsJsonObject().add("token-other", card);
        steps.call("other", "POST", "api/1/ticketmaster", "{\"email\": \"friend@example.com\", \"pin\": \"5678\"}");
        steps.call("other", "POST", "api/1/parking_pass_orders", "{\"event_uuid\": \"event-1\", \"lot_uuid\": \"lot-b\", \"price_code\": \"PB\"}");

        steps.tapText("PKB Lot B");
        // The refused purchase shows the sold-out message; after OK the list is shown again with
        // lot A still there and lot B gone.
        assertTrue(steps.dialog().contains("Sorry, there are no longer any passes available for this lot."));
        steps.answerDialog(null, "OK");
        steps.waitShows("PKA Lot A");
        assertFalse(steps.shows("PKB Lot B"));
    }

    @Test
    public void anUnknownBarcodeFailsVerification() throws Exception {
        // openScanner and printed come from TicketsScanTest; setFrame hands the camera the image
        // that printed builds for this number.
        TicketsScanTest.openScanner(steps);
        CameraManager.setFrame(TicketsScanTest.printed("1111222233334444"));

        // The unknown barcode is refused: the dialog says it cannot be verified, Tickets keeps no
        // ticket for it, and the server account still has its three tickets.
        assertTrue(steps.dialog().contains("We are unable to verify your ticket"));
        assertNull(Tickets.getInstance().getTicket("1111222233334444"));
        assertEquals(3, steps.account("fan@example.com").getAsJsonArray("tickets").size());
    }

    @Test
    public void aClaimedTransferCannotBeAcceptedAgain() throws Exception {
        // The transfer is made and then claimed through calls under two other device names; the
        // batch number is the text after the link's last '=', since the greedy pattern removes
        // everything up to it.
        steps.call("fans-phone", "POST", "api/1/ticketmaster", "{\"email\": \"fan@example.com\", \"pin\": \"1234\"}");
        steps.call("fans-phone", "POST", "api/1/tickets/invite.json",
                "{\"recipient_email\": \"friend@example.com\", \"recipient_name\": \"Sam\", \"barcodes\": [\"7301204500112234\"]}");
        String link = steps.mailedLink("friend@example.com");
        steps.call("friends-tablet", "POST", "api/1/ticketmaster", "{\"email\": \"friend@example.com\", \"pin\": \"5678\"}");
        steps.call("friends-tablet", "POST", "api/1/tickets/accept_invite.json", "{\"ticket_batch_number\": \"" + link.replaceAll(".*=", "") + "\"}");

        // Opening the same link here and signing in as the recipient tries to accept the transfer
        // a second time; the alert shows the failure title and the server's reason separated by a
        // blank line.
        steps.openLink(link);
        steps.waitFor(TicketsAcceptTransferPanel.class);
        steps.tapText("I already have a Bayside\u00ae Arena Ticket account");
        steps.waitFor(TicketsAuthPanel.class);
        steps.type("Email Address or Account ID", "friend@example.com");
        steps.type("Password", "5678");
        steps.tapText("Sign In");

        String alert = steps.dialog();
        assertTrue(alert, alert.contains("Ticket Transfer Failed\n\nThis transfer is no longer available"));
    }

    @Test
    public void creatingAnAccountForATakenEmailShowsTheServersReason() {
        // The email is already taken, so the dialog shows the server's reason and Tickets keeps no
        // signed-in email.
        steps.createAccount("Pat Again", "fan@example.com", "1357");

        assertTrue(steps.dialog().contains("Email has already been taken"));
        assertNull(Tickets.getInstance().getTMUserEmail());
    }
}
