package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.vncore.data.tickets.Tickets;

public class C06TicketBackView extends TicketHolderWidgetBackView {
    public C06TicketBackView(Context ctx, Tickets.List ticketsList) {
        // Index 6 is the same number the front card passes as TICKETS_COUNT_INDEX.
        super(ctx, Card.Type.Ticket, ticketsList);
    }
}
