package com.cynetor.vntickets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.AppStart;
import com.cynetor.venue.Wait;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.tickets.Tickets;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** From the start: an event's tickets, one ticket's QR code, transfer and accept. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class TicketsTransferTest {
    /**
     * JUnit runs this rule's before() ahead of prepare(), so the app is already launched when
     * prepare opens the tickets home.
     */
    @Rule
    public final TicketsSteps steps = new TicketsSteps();

    @Before
    public void prepare() throws Exception {
        steps.open("tickets", TicketsHomePanel.class);
        steps.signIn("fan@example.com", "1234");
        // Waiting for the count keeps the tests from starting before the account's tickets have
        // loaded.
        steps.waitShows("2 Tickets");
    }

    @Test
    public void anEventListsItsSeats() {
        steps.tapText("Next Event");
        steps.waitFor(TicketsListPanel.class);
        steps.waitShows("My SEATS");
        List<String> seats = new ArrayList<>();
        // Each seat row carries its Ticket as its tag, and the seats are gathered in the order the
        // rows are found in the view tree.
        for (TicketsListPanel.SeatListItemView row : steps.views(TicketsListPanel.SeatListItemView.class))
            seats.add(((Tickets.Ticket) row.getTag()).getSeat().toString());
        // The next event holds the account's two seats, 5 and 6, in row 12 of section 114.
        assertEquals(List.of("SECTION 114 | ROW 12 | SEAT 5", "SECTION 114 | ROW 12 | SEAT 6"), seats);
    }

    @Test
    public void aTicketShowsItsQrCode() throws Exception {
        steps.tapText("Next Event");
        steps.waitFor(TicketsListPanel.class);
        // Taps the first row, seat 5, whose barcode the QR code must carry.
        steps.tap(steps.views(TicketsListPanel.SeatListItemView.class).get(0));
        steps.waitFor(TicketDetailPanel.class);
        // Waiting for this number means the detail panel has filled in before its QR view is read.
        steps.waitShows("73012045001122332233");

        TicketDetailPanel.QRCodeView qr = steps.views(TicketDetailPanel.QRCodeView.class).get(0);
        // The QR view's first child must be an ImageView holding a bitmap drawable, or these casts
        // fail.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.getChildAt(0)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // ZXing reads the bitmap back as a camera would: ARGB pixels become luminance, are
        // binarized, and are then decoded in whatever format is found.
        String read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // The decoded text is the ticket's 16-digit barcode, which is shorter than the number
        // waited for above.
        assertEquals("7301204500112233", read);

        // The header's date line (the date the server gave the event) and the seat band below it do not cover each other.
        GameEvents.GameEvent event = steps.views(TicketDetailPanel.TicketDetailToutView.class).get(0).gameEvent;
        List<Rect> lines = new ArrayList<>();
        // Only text views placed directly in the header count, so the same strings elsewhere on
        // the panel are ignored.
        for (TextView line : steps.views(TextView.class))
            if (line.getParent() instanceof TicketDetailPanel.TicketDetailToutView
                    && List.of(event.getDateString() + " @ " + event.getTimeString(), "SECTION 114 | ROW 12 | SEAT 5").contains(line.getText().toString()))
                lines.add(new Rect(line.getLeft(), line.getTop(), line.getRight(), line.getBottom()));
        // Both lines must be present before they are compared.
        assertEquals(2, lines.size());
        // Any shared pixel fails the check, and the failure message lists both boxes.
        assertFalse(lines.toString(), Rect.intersects(lines.get(0), lines.get(1)));
    }

    @Test
    public void transferPutsTicketsInABatchForTheRecipient() {
        steps.tapText("Next Event");
        steps.waitFor(TicketsListPanel.class);
        steps.tapText("Transfer Tickets");
        steps.waitFor(TicketsTransferListPanel.class);
        // Tapping each row selects it, so both seats go into one transfer.
        for (TicketsListPanel.SeatListItemView row : steps.views(TicketsListPanel.SeatListItemView.class)) steps.tap(row);
        steps.tapText("Transfer Tickets");
        steps.waitFor(TicketsTransferPanel.class);
        steps.type("Name", "Sam Friend");
        steps.type("Email", "friend@example.com");
        steps.tapText("Transfer");

        assertTrue(steps.dialog().contains("Ticket transfer succeeded."));
        JsonObject ticket = steps.ticket("fan@example.com", "7301204500112234");
        assertEquals("I", ticket.get("transfer_status").getAsString());
        // The mail to the recipient carries that same batch id in the app's tickets link.
        assertEquals("stadium://tickets?batch=" + ticket.get("active_transfer_batch").getAsString(), steps.mailedLink("friend@example.com"));
        // The app's local copy of the first seat is flagged as transferring too.
        assertTrue(Tickets.getInstance().getTicket("7301204500112233").isTransfering());
        steps.answerDialog(null, "OK");
        // Dismissing the result returns to the event's list.
        steps.waitFor(TicketsListPanel.class);
    }

    @Test
    public void theRecipientAcceptsByTheMailedLink() throws Exception {
        // Another phone, signed in to fan@example.com, sends a ticket to friend@example.com.
        steps.call("fans-phone", "POST", "api/1/ticketmaster", "{\"email\": \"fan@example.com\", \"pin\": \"1234\"}");
        // Sends one of the fan's two barcodes to the friend, and the server records a mailed link
        // for the friend.
        steps.call("fans-phone", "POST", "api/1/tickets/invite.json",
                "{\"recipient_email\": \"friend@example.com\", \"recipient_name\": \"Sam\", \"barcodes\": [\"7301204500112233\"]}");

        // Here, the friend opens the mail: the app is signed in to another account, so it asks.
        steps.openLink(steps.mailedLink("friend@example.com"));
        steps.waitFor(TicketsAcceptTransferPanel.class);
        // The app is signed in as the fan, not the recipient, so it offers to switch accounts, and
        // Yes confirms leaving the fan's session.
        steps.tapText("Sign in to a different Bayside\u00ae Arena Ticket account");
        steps.answerDialog(null, "Yes");
        steps.waitFor(TicketsAuthPanel.class);
        steps.type("Email Address or Account ID", "friend@example.com");
        steps.type("Password", "5678");
        steps.tapText("Sign In");

        // The text is matched exactly as the app spells it.
        assertTrue(steps.dialog().contains("Ticket Transfer proccessing"));
        // On the server, the sender's ticket is now disabled: disabled_at holds a value instead of
        // JSON null.
        assertFalse(steps.ticket("fan@example.com", "7301204500112233").get("disabled_at").isJsonNull());
        // The recipient's account holds exactly the one ticket that was sent.
        assertEquals(1, steps.account("friend@example.com").getAsJsonArray("tickets").size());
        steps.answerDialog(null, "Continue");
        steps.tapText("Refresh My Tickets");
        // After the refresh, the app's list is the recipient's and holds one ticket.
        Wait.until(() -> Tickets.getInstance().getList() != null && Tickets.getInstance().getList().size() == 1);
    }
}
