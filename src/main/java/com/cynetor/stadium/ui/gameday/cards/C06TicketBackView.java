package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.vncore.data.tickets.Tickets;

public class C06TicketBackView extends TicketHolderWidgetBackView {
    public C06TicketBackView(Context ctx, Tickets.List ticketsList) {
        // Card type 6, the same number the front card passes as CARD_TYPE.
        super(ctx, Card.Type.Ticket, ticketsList);
    }
}
