package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.stadium.ui.gameday.WidgetsCardView;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Stadium;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Widget-driven card with id 13 whose content comes from the "orders_card" entry of the config.
 */
public class C13OrdersCardView extends WidgetsCardView
{
	public C13OrdersCardView(Context context)
	{
		super(context, Card.Type.NoFood);
	}

	public static CardContentPanel createInstance (Context context, Object sourceItem)
	{
		return new C13OrdersCardView(context);
	}

	//Should this card be displayed in the "Available Cards" selection
	public static ArrayList<?> getAvailableSourceItems ()
	{
		// Availability uses the same rule as C13NoFoodCardView, so both cards show under identical
		// conditions.
		boolean hasOrdersCard = false;
		Configs.Config config = Configs.getInstance().getConfig();
		if (config != null)
			hasOrdersCard = config.hasOrdersCard();
		
		//now check to see if they have any active orders
		int foodOrders = 0;
		Order.List orders = Stadium.getInstance().getOrders();
		if (orders != null)
		{
			foodOrders = orders.getCardOrdersCount();
		}
		
		//if they don't have an orders card or they have active orders, hide this card
		if (!hasOrdersCard || foodOrders != 0)
			return null;
		
		//not offered for the Disney target
		if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY && BuildConfig.APP_TARGET != App.AppTarget.DEMO)
			return null;
		
		ArrayList<Object> a = new ArrayList<Object>();
		a.add(null);
		return a;
		
	}
	
	@Override
	protected JSONObject getCardData() 
	{
		// Returns null when Configs or its config is missing.
		JSONObject cardinfo = null;
		if (Configs.getInstance() != null && Configs.getInstance().getConfig() != null)
		{
			cardinfo =  Configs.getInstance().getConfig().getCard(Constants.CARD_NAME);
		}

		return cardinfo;
	}

	@Override
	protected void initCardLocalMetaContent() 
	{
		//nothing to set for this card
	}

	@Override
	protected JSONObject getState() 
	{
		// The state is always "default"; if the put fails, the returned object stays empty.
		JSONObject state = new JSONObject();
		try
		{
			state.put("card_state", Constants.DEFAULT_STATE);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return state;
	}

	/**
	 * Extends the base constants so that card-specific names sit beside the shared ones.
	 */
	private class Constants extends WidgetsCardView.Constants
	{
		public static final String CARD_NAME = "orders_card";
		public static final String DEFAULT_STATE = "default";
	}

}
