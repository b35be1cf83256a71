/*
 * Back face of the parking card, built from the shared ticket-holder back view with the parking
 * card type.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.vncore.data.tickets.Tickets;

public class C09ParkingBackView extends TicketHolderWidgetBackView {

    public C09ParkingBackView(Context context, Tickets.List tickets)
    {
        super(context, Card.Type.Parking, tickets);
    }

}
