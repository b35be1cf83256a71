/*
 * Back face of the delivery card, built either without an order or around a given Order, always
 * with Card.Type.Delivery.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.ui.gameday.OrderBackView;
import com.cynetor.vncore.data.stadium.Order;

public class C05DeliveryBackView extends OrderBackView {
    public C05DeliveryBackView(Context ctx){
        super(ctx, Card.Type.Delivery);
    }
    public C05DeliveryBackView(Context ctx, Order order){super(ctx, order, Card.Type.Delivery);}
}
