package com.cynetor.vntickets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;

import com.braintreepayments.api.Braintree;
import com.cynetor.stadium.AppStart;
import com.cynetor.venue.Wait;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.data.tickets.TicketsOrders;
import com.cynetor.vncore.ui.panels.CreditCardPanel;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** From the start: buying a ticket and a parking pass with the stored card and its PIN. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class TicketsPurchaseTest {
    @Rule
    public final TicketsSteps steps = new TicketsSteps();

    @Before
    public void prepare() throws Exception {
        // The card gateway lets this run's card through (its stand-in answers unpaid otherwise).
        Braintree.setTestPaymentResult(true);
    }

    /** Stores a card, protected by a PIN, from the purchase panel's payment row. */
    private static void addCard(TicketsSteps steps, String pin) {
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

    /**
     * From a home, signed in: the event's list, its buy button, the item, a new card with its PIN,
     * then the purchase: a wrong PIN is asked again, the right one buys and leads back home.
     */
    private void buy(String home, String owned, String event, String buyButton, String item, String pin) {
        steps.open(home, TicketsHomePanel.class);
        steps.signIn("fan@example.com", "1234");
        steps.waitShows(owned);
        steps.tapText(event);
        steps.waitFor(TicketsListPanel.class);
        steps.tapText(buyButton);
        steps.waitFor(TicketsPurchaseListPanel.class);
        steps.tapText(item);
        steps.waitFor(TicketPurchaseDetailPanel.class);
        addCard(steps, pin);
        steps.tapText("Buy with Credit Card");
        steps.answerDialog("0000", "OK");
        assertTrue(steps.dialog().contains("4 digit PIN"));
        steps.answerDialog(pin, "OK");
        steps.waitFor(TicketsHomePanel.class);
    }

    @Test
    public void buyATicket() {
        buy("tickets", "2 Tickets", "Harbor Hawks vs River Kings", "Buy Ticket", "Floor 101", "4321");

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
        buy("parking", "1 Parking Pass", "Next Event", "Buy Parking Pass", "PKA Lot A", "8642");

        steps.waitShows("2 Parking Passes");
        Wait.until(() -> TicketsOrders.getInstance().getOrders() != null && TicketsOrders.getInstance().getOrders().size() == 1);
        assertEquals("lot-a", TicketsOrders.getInstance().getOrders().get(0).getLotUUID());
        assertEquals(11, steps.start.server.data("tickets_box_office").getAsJsonObject().getAsJsonObject("lots")
                .getAsJsonArray("event-1").get(0).getAsJsonObject().get("stock").getAsInt());
    }
}
