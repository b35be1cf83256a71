/*
 * Tests that drive the tickets and parking screens from the app's start in phone layout, with
 * TicketsSteps as the rule that opens panels, taps, types and reads the test server's records, log
 * and mail. Each test compares what the screen shows with what the server stored. Together they
 * cover the two homes and their event requests, a sign-in first refused and then accepted, a
 * sign-in whose email field changes while the server holds the request, barcodes replaced on
 * refresh, account creation, and a password reset asked for in the app or opened from a mail.
 */
package com.cynetor.vntickets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cynetor.stadium.AppStart;
import com.cynetor.venue.Wait;
import com.cynetor.vncore.data.tickets.Tickets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** From the start: the tickets and parking homes, refresh, and the ticket account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class TicketsAccountTest {
    @Rule
    public final TicketsSteps steps = new TicketsSteps();

    @Test
    public void homesListTheEventsAndWhatIsOnSale() {
        // Both homes are opened the same way; the home command returns to the main panel in
        // between, and the parking listing must come from an events request filtered by type
        // parking.
        steps.open("tickets", TicketsHomePanel.class);
        steps.waitShows("Next Event");
        steps.waitShows("On Sale Now");
        assertTrue(steps.texts().toString(), steps.shows("Harbor Hawks vs River Kings") && steps.shows("Sign In"));

        steps.main().processCommandAction("home", null, null);
        steps.open("parking", TicketsHomePanel.class);
        steps.waitShows("Parking");
        steps.waitShows("On Sale Now");
        assertTrue(steps.start.server.log().contains("GET /api/v2/events?type=parking"));
    }

    @Test
    public void signInLinksTheAccountAndListsItsTickets() {
        steps.open("tickets", TicketsHomePanel.class);
        // The first PIN is refused, so the credentials message shows and the panel stays open;
        // only the Password field is corrected before Sign In is tapped again.
        steps.signIn("fan@example.com", "4321");
        steps.waitShows("Please check your login credentials");
        steps.type("Password", "1234");
        steps.tapText("Sign In");

        steps.waitFor(TicketsHomePanel.class);
        // Two tickets listed means the account's tickets have loaded; only the first entry of the
        // server's links map is read, so the link made here must be its only entry.
        steps.waitShows("2 Tickets");
        steps.tapText("Account:\nfan@example.com");
        assertEquals(1001, steps.start.server.data("tickets_accounts").getAsJsonObject().getAsJsonObject("links").entrySet().iterator().next().getValue().getAsInt());
    }

    @Test
    public void theAccountShownIsTheOneSignedInWhenTheFieldIsEditedMeanwhile() {
        steps.open("tickets", TicketsHomePanel.class);
        // The email field is edited while the sign-in is on its way (the server holds it).
        synchronized (steps.start.server) {
            steps.signIn("fan@example.com", "1234");
            steps.type("Email Address or Account ID", "other@example.com");
        }

        steps.waitFor(TicketsHomePanel.class);
        steps.waitShows("Account:\nfan@example.com");
        assertEquals("fan@example.com", Tickets.getInstance().getTMUserEmail());
    }

    @Test
    public void refreshGetsNewBarcodes() {
        steps.open("tickets", TicketsHomePanel.class);
        steps.signIn("fan@example.com", "1234");
        steps.waitShows("2 Tickets");
        // The barcode is read before the refresh; waiting for it to change and then comparing it
        // with the server's current record shows the app took the server's new value, not just any
        // different one.
        String before = Tickets.getInstance().getTicket("7301204500112233").getQRCodeData();

        steps.tapText("Refresh My Tickets");
        Wait.until(() -> !before.equals(Tickets.getInstance().getTicket("7301204500112233").getQRCodeData()));
        String now = steps.ticket("fan@example.com", "7301204500112233").get("qr_code_data").getAsString();
        assertEquals(now, Tickets.getInstance().getTicket("7301204500112233").getQRCodeData());
        assertNotEquals(before, now);
    }

    @Test
    public void createAnAccountWhenAddingAPaperTicket() {
        // The dialog must confirm the creation while the server already has the account with its
        // name and Tickets already holds the new email; OK then leads on to the scanner panel.
        steps.createAccount("Lee New", "lee@example.com", "2468");

        assertTrue(steps.dialog().contains("Ticket Account has been created"));
        assertEquals("Lee New", steps.account("lee@example.com").get("name").getAsString());
        assertEquals("lee@example.com", Tickets.getInstance().getTMUserEmail());
        steps.answerDialog(null, "OK");
        steps.waitFor(com.cynetor.vntickets.ui.scan.ZXingScannerPanel.class);
    }

    @Test
    public void resetRequestMailsALink() {
        steps.open("tickets", TicketsHomePanel.class);
        steps.tapText("Sign In");
        steps.waitFor(TicketsAuthPanel.class);
        steps.tapText("Reset Password");
        steps.waitFor(TicketsResetPasswordPanel.class);
        steps.type("Email Address", "fan@example.com");
        // Continue sends the reset request; the dialog asks the user to check mail, and the mailed
        // link must use the app's tm_account scheme with a password_reset_token.
        steps.tapText("Continue");

        assertTrue(steps.dialog().contains("Please check your email"));
        assertTrue(steps.mailedLink("fan@example.com").startsWith("stadium://tm_account?password_reset_token="));
    }

    @Test
    public void theMailedLinkSetsANewPin() throws Exception {
        // The reset was asked for on another device; its mail is opened here.
        steps.call("other-device", "POST", "api/1/password_reset_tokens", "{\"email\": \"fan@example.com\"}");
        steps.openLink(steps.mailedLink("fan@example.com"));
        steps.waitFor(TicketsResetConfirmationPanel.class);
        steps.type("Password", "9999");
        steps.type("Confirm Password", "9999");
        steps.tapText("Confirm");

        steps.waitFor(TicketsHomePanel.class);
        assertEquals("9999", steps.account("fan@example.com").get("pin").getAsString());
    }
}
