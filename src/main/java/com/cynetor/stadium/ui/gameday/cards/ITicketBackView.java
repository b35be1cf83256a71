/*
 * Defines how a ticket holder card's back view is built from a list of tickets.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.vncore.data.tickets.Tickets;

public interface ITicketBackView {
	TicketHolderWidgetCard creatBackView(Context context, Tickets.List tickets);
}
