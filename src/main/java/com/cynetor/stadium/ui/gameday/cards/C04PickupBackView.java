/*
 * Shows the back-side order view for a pickup card, with or without an order.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.ui.gameday.OrderBackView;
import com.cynetor.vncore.data.stadium.Order;

public class C04PickupBackView extends OrderBackView
{
	public C04PickupBackView(Context context)
	{
		super(context, Card.Type.Pickup);
	}

	public C04PickupBackView(Context context, Order order)
	{
		super(context, order, Card.Type.Pickup);
	}
}
