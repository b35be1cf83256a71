/*
 * Checklist row that reads ON when at least one VALID ticket of getTicketType() exists for the
 * next game event. A ticket status change triggers a recount, and subclasses only change the
 * ticket type.
 */
package com.cynetor.stadium.ui.home.checklist;

import android.content.Context;

import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.widgets.ChecklistWidget;

public class CheckListTicketsWidget extends ExtendedCkeckListWidget {
	
	public CheckListTicketsWidget(Context context) {
		super(context);
	}
	
	@Override
	public void activate() {
		super.activate();

		Tickets.getInstance().addListener(ticketListener);

		updateData();
	}

	@Override
	public void deactivate() {

		super.deactivate();

		Tickets.getInstance().removeListener(ticketListener);
	}

	private Tickets.Listener ticketListener = new Tickets.Listener() {
		public void onStatusChanged() {
			updateData();
		}
	};

	private void updateData() {
		boolean validTickets = false;
		// With no upcoming event the row is OFF, and no ticket count is made.
		GameEvents.GameEvent event = GameEvents.getInstance().getNextEvent();
		if (event != null) {
			int ticketCount = Tickets.getInstance().getTicketsCount(getTicketType(), event, Tickets.Ticket.TicketState.VALID, true);
			// Any count of one or more turns the row ON.
			validTickets = (ticketCount > 0);
		}
		super.setMode(  (validTickets ) ? 	ChecklistWidget.MODE.ON : ChecklistWidget.MODE.OFF);
	}
	
	/**
	 * Overridden by subclasses that check a different ticket type; this class checks game tickets.
	 */
	protected int getTicketType() {
		return Tickets.Ticket.Type.Game;
	}

}
