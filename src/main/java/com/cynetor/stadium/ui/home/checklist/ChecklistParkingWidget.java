/*
 * Uses the ticket checklist logic with parking tickets, so the row reads ON when a valid parking
 * ticket exists for the next game event.
 */
package com.cynetor.stadium.ui.home.checklist;

import android.content.Context;

import com.cynetor.vncore.data.tickets.Tickets;

public class ChecklistParkingWidget extends CheckListTicketsWidget {
	
	public ChecklistParkingWidget(Context context) {
		super(context);
	}
	
	@Override
	protected int getTicketType() {
		return Tickets.Ticket.Type.Park;
	}

}
