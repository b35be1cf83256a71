package com.cynetor.vntickets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;

import com.braintreepayments.api.Braintree;
import com.cynetor.venue.Wait;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.data.tickets.TicketsOrders;
import com.cynetor.vncore.ui.panels.CreditCardPanel;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job C11 from the start: buying a ticket and a parking pass with the stored card and its PIN. */
@RunWith(RobolectricTestRunner.class)
public class TicketsPurchaseTest {
    private TicketsSteps steps;

    @Before
    public void launch() throws Exception {
        steps = TicketsSteps.launch();
        // The card gateway lets this run's card through (its stand-in answers unpaid otherwise).
        Braintree.setTestPaymentResult(true);
    }

    @After
    public void stop() {
        Braintree.setTestPaymentResult(false);
        steps.stop();
    }

    /** Stores a card, protected by a PIN, from the purchase panel's payment row. */
    static void addCard(TicketsSteps steps, String pin) {
        steps.tapText("Add Credit Card");
        steps.waitFor(CreditCardPanel.class);
        steps.type("Name on Card", "Pat Fan");
        steps.type("Card Number", "4111111111111111");
        steps.type("CVV", "123");
        steps.type("Billing Zip Code", "94107");
        for (Spinner expires : steps.views(Spinner.class)) expires.setSelection(expires.getCount() - 1);
        steps.views(CheckBox.class).get(0).setChecked(true);
        steps.tapText("Save");
        steps.waitShows("Please enter a 4 digit PIN code");
        steps.type("New PIN", pin);
        steps.type("Confirm PIN", pin);
        steps.tapText("Protect");
        steps.waitFor(TicketPurchaseDetailPanel.class);
        steps.waitShows("****1111");
    }

    /** Pays on the purchase panel: a wrong PIN is asked again, then the right one buys. */
    static void buy(TicketsSteps steps, String pin) {
        steps.tapText("Buy with Credit Card");
        steps.answerDialog("0000", "OK");
        assertTrue(steps.dialog().contains("4 digit PIN"));
        steps.answerDialog(pin, "OK");
        steps.waitFor(TicketsHomePanel.class);
    }

    @Test
    public void buyATicket() {
        steps.open("tickets", TicketsHomePanel.class);
        TicketsAccountTest.signIn(steps, "fan@example.com", "1234");
        steps.waitShows("2 Tickets");
        steps.tapText("Harbor Hawks vs River Kings");
        steps.waitFor(TicketsListPanel.class);
        steps.tapText("Buy Ticket");
        steps.waitFor(TicketsPurchaseListPanel.class);
        steps.tapText("Floor 101");
        steps.waitFor(TicketPurchaseDetailPanel.class);
        addCard(steps, "4321");
        buy(steps, "4321");

        JsonObject floor = steps.start.server.data("tickets_box_office").getAsJsonObject().getAsJsonObject("sections")
                .getAsJsonArray("event-2").get(0).getAsJsonObject();
        assertEquals(1, floor.get("stock").getAsInt());
        Wait.until(() -> Tickets.getInstance().getList().size() == 4);
        Tickets.Ticket bought = Tickets.getInstance().getList().get(3);
        assertEquals("event-2", bought.getEventUuid());
        assertEquals("SECTION 101 | ROW 2 | SEAT 7", bought.getSeat().toString());
        steps.waitShows("1 Ticket");
    }

    @Test
    public void buyAParkingPass() {
        steps.open("parking", TicketsHomePanel.class);
        TicketsAccountTest.signIn(steps, "fan@example.com", "1234");
        steps.waitShows("1 Parking Pass");
        steps.tapText("Next Event");
        steps.waitFor(TicketsListPanel.class);
        steps.tapText("Buy Parking Pass");
        steps.waitFor(TicketsPurchaseListPanel.class);
        steps.tapText("PKA Lot A");
        steps.waitFor(TicketPurchaseDetailPanel.class);
        addCard(steps, "8642");
        buy(steps, "8642");

        steps.waitShows("2 Parking Passes");
        Wait.until(() -> TicketsOrders.getInstance().getOrders() != null && TicketsOrders.getInstance().getOrders().size() == 1);
        assertEquals("lot-a", TicketsOrders.getInstance().getOrders().get(0).getLotUUID());
        assertEquals(11, steps.start.server.data("tickets_box_office").getAsJsonObject().getAsJsonObject("lots")
                .getAsJsonArray("event-1").get(0).getAsJsonObject().get("stock").getAsInt());
    }
}
