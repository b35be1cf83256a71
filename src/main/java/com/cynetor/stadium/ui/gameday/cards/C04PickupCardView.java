/*
 * Shows a pickup order as a widget card. The card config "pickup_card" holds order_states, from
 * which getOrderStatesData picks a states block by the order's product and service type; getState
 * then selects an entry by the order's state name. initCardLocalMetaContent fills the order's
 * status, number, QR bitmap, stand and client into the meta map that widgets display. While
 * active, a stadium listener refreshes the card when orders change, either updating meta values or
 * rebuilding if the card_state changed. Widget actions either confirm and POST a cancellation,
 * then return to the root panel, or start stadium navigation to the order's stand.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.stadium.ui.gameday.WidgetsCardView;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vnexplore.ui.ExploreStadiumNavigatePanel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C04PickupCardView extends WidgetsCardView
{
	/**
	 * After navigation finishes, the game day panel is shown again for this card's type.
	 */
	protected ExploreStadiumNavigatePanel.Listener navigationListener = new ExploreStadiumNavigatePanel.Listener() {
        @Override
        public void onArrivalTimeCalculated(final int status) {
            // noop
        }

        @Override
        public void didNavigtion() {
            MainActivity mainActivity = MainActivity.getInstance();
            MainPanel mainPanel = mainActivity.getMainFrame().getMainPanel();
            CyneTorLog.d(this, "didNavigtion()");

            mainPanel.showGameDayPanel(cardType);
        }
    };
	
	/**
	 * Widget action names this card handles; the name field is matched against m_Name.
	 */
	private static enum PickupWidgetCommand
	{
		CANCEL_ORDER("cancel_order"),
		DIRECTIONS("directions");
		
		private final String name;
		
		private PickupWidgetCommand(String name)
		{
			this.name = name;
		}
	}
	
	/**
	 * Keys under which order values are put into the meta map for widgets.
	 */
	private static enum WidgetMetaTextKey
	{
		ORDER_STATUS("order_status"),
		ORDER_NUMBER("order_number"),
		ORDER_QR_CODE("order_qrcode"),
		STAND_NAME("stand_name"),
		STAND_LOCATION("stand_location"),
		CLIENT_NAME("client_name");
		
		private final String name;
		
		private WidgetMetaTextKey(String name)
		{
			this.name = name;
		}
	}
	
	private Order order;
	
	/**
	 * The pending cancel request; non-null blocks a second request and is cancelled on deactivate.
	 */
	private Http.JsonRequest cancelOrderRequest;
	
	/**
	 * Kept with orderNumber so the QR image is regenerated only when the number changes.
	 */
	private Bitmap qrBitmap;
	
	private String orderNumber;
	/**
	 * The card_state of the state currently built; null after clearCard, so the next updateCard
	 * rebuilds fully.
	 */
	private String cardState;
	
	private Stadium.Listener stadiumListener = new Stadium.Listener()
	{
		@Override
		public void onOrdersChanged()
		{
			try
			{
				// The order is fetched again by uuid so the card shows the current order object.
				// Any failure during the refresh is shown in an alert rather than thrown.
				// An order no longer in the list leaves the card as it was.
				Order current = (order.getOrderUuid() != null) ? Stadium.getInstance().getOrder(order.getOrderUuid()) : null;
				if (current != null)
				{
					order = current;
					updateCard();
				}
			}
			catch (Exception ex)
			{
				Utils.Alert.showAlert(getContext(), "Error message", "Error updating the card info:" + ((ex != null) ? ex.getMessage() : ""));				
			}
		}
	};

	protected C04PickupCardView(Context context, Order order)
	{
		super(context, Card.Type.Pickup);
		
		this.order = order;
	}
	
	@Override
	public void activate()
	{
		super.activate();

		CyneTorLog.d(this, "PickupCard.activate()");
		
		if (Stadium.getInstance() != null)
		{
			Stadium.getInstance().addListener(stadiumListener);
		}
	}

	@Override
	public void deactivate()
	{
		super.deactivate();
		
		if (Stadium.getInstance() != null)
		{
			Stadium.getInstance().removeListener(stadiumListener);
		}
		
		if (cancelOrderRequest != null)
		{
			cancelOrderRequest.cancel();
			cancelOrderRequest = null;
		}
	}
	
	@Override
	protected void didInfo()
	{
		m_ContentStack.showPopupPanel(new C04PickupBackView(getContext(), order));
	}

	@Override
	protected JSONObject getCardData()
	{
		return (Configs.getInstance() != null && Configs.getInstance().getConfig() != null) ? Configs.getInstance().getConfig().getCard("pickup_card") : null;
	}

	@Override
	protected JSONObject getState()
	{
		JSONObject cardData = getCardData();
		JSONObject orderStatesData = getOrderStatesData(cardData);
		
		// The order's state name is the key into the states object; a missing key yields null.
		String orderState = Order.State.toString(order.getOrderState());
		JSONObject orderStateData = (orderStatesData != null) ? orderStatesData.optJSONObject(orderState) : null;
		
		return orderStateData;
	}
	
	/**
	 * A JSON object under order_states is used as it is. For an array, the first entry whose
	 * product_type is unknown or equal to the order's, and whose service_type is empty or matches
	 * ignoring case, supplies its "states". An entry with no product_type and no service_type
	 * therefore matches any order. With no match, the first entry's states are used. Any other
	 * value gives null.
	 */
	private JSONObject getOrderStatesData(JSONObject cardData)
	{
		Object data = cardData.opt("order_states");
		// Assume it is an object for now
		if (data instanceof JSONObject)
		{
			// This is our supported path
		}
		else if (data instanceof JSONArray)
		{
			// This is a possibility, but we look for a valid product type
			JSONArray array = (JSONArray)data;
			for (int i=0; i<array.length(); i++)
			{
				JSONObject next = array.optJSONObject(i);
				int nextProductType = Product.Type.fromString(next.optString("product_type"));
				if (nextProductType == Product.Type.Unknown || nextProductType == order.getProductType())
				{
					// Okay, now look for a service type option
					String nextServiceType = next.optString("service_type");
					if (Utils.Str.lenght(nextServiceType) <= 0 || nextServiceType.equalsIgnoreCase(order.getServiceTypeName()))
					{
						// This is a match
						data = next.optJSONObject("states");
						return (JSONObject)data;
					}
				}
			}
			
			// Last, without a match we just use the first entry
			JSONObject first = array.optJSONObject(0);
			data = (first != null) ? first.optJSONObject("states") : null;
		}
		else
		{
			data = null;
		}
		
		return (JSONObject)data;
	}

	@Override
	protected void clearCard()
	{
		super.clearCard();
		
		cardState = null;
	}

	/**
	 * Recorded after the widgets are built so updateCommands sees the new widgets.
	 */
	@Override
	protected void initCardState(JSONObject state)
	{
		super.initCardState(state);
		
		cardState = state.optString(Constants.CARD_STATE_KEY);
		updateCommands();
	}
	
	/**
	 * With the same card_state, only meta values and command visibility are refreshed, so widgets
	 * are not recreated. A different state rebuilds everything. A null state leaves the card
	 * unchanged.
	 */
	private void updateCard()
	{
		JSONObject cardData = getState();
		if (cardData != null)
		{
			String state = cardData.optString(Constants.CARD_STATE_KEY);
			if (cardState != null && cardState.equals(state))
			{
				initCardMetaContent(cardData.optJSONObject(Constants.META_PARAMS_KEY));
				updateCommands();
			}
			else
			{
				initCardState(cardData);
			}
		}
	}

	@Override
	protected void initCardLocalMetaContent()
	{
		// Order status
		String orderStatus = Order.State.toDisplayString(order.getOrderState(), order.getVendorType(), order.getProductType());
		if (orderStatus != null)
		{
			orderStatus = orderStatus.toUpperCase();
		}
		metaDataContent.put(WidgetMetaTextKey.ORDER_STATUS.name, orderStatus);
		
		// Order number
		String orderNumber = (order.getSubmissionResult() != null) ? order.getSubmissionResult().getOrderNumber() : null;
		// True on the first call or when the number changed. While the number stays null, every
		// call regenerates the bitmap.
		boolean createQRBitmap = (this.orderNumber == null || (this.orderNumber != null && !this.orderNumber.equals(orderNumber)));
		this.orderNumber = orderNumber;
		// "---" is shown while the order has no submission result.
		metaDataContent.put(WidgetMetaTextKey.ORDER_NUMBER.name, (orderNumber != null) ? orderNumber : "---");
		
		// Order QR Code
		if (createQRBitmap)
		{
			qrBitmap = Utils.Image.createQRBitmap(this.orderNumber, 168);
		}
		metaDataContent.put(WidgetMetaTextKey.ORDER_QR_CODE.name, qrBitmap);
		
		// Stand Name
		String standName = (order != null) ? order.getStandName() : null;
		metaDataContent.put(WidgetMetaTextKey.STAND_NAME.name, standName);
		
		// Stand Location
		String standLocation = "";
		Stand stand = order.getStand();
		if (stand != null && stand.getCategory() != null && stand.getSection() != null)
		{
			// For example, category "Grill" and section "112" give "Grill near section 112"; if
			// either is missing the location is empty.
			standLocation = String.format("%s near section %s", stand.getCategory(), stand.getSection());
		}
		metaDataContent.put(WidgetMetaTextKey.STAND_LOCATION.name, standLocation);
		
		// Client name
		String clientName = (order.getSubmissionResult() != null) ? order.getSubmissionResult().getClientName() : null;
		metaDataContent.put(WidgetMetaTextKey.CLIENT_NAME.name, clientName);
	}
	
	private void updateCommands()
	{
		updateCommandWidgets();
	}
	
	/**
	 * Only the portrait layer's widgets are checked; landscape widgets keep their visibility.
	 */
	private void updateCommandWidgets()
	{
		for (int i = 0; i < backPanel.getChildCount(); i++)
		{
			View child = backPanel.getChildAt(i);
			if (child instanceof Widget)
			{
				Widget widget = (Widget)child;
				updateCommandWidget(widget);
			}
		}
	}

	/**
	 * Children are handled before the widget itself. The directions action changes nothing here.
	 */
	private void updateCommandWidget(Widget widget)
	{
		// First look at the children Widgets, recursively
		ArrayList<Widget> subWidgets = widget.getWidgets();
		for (Widget subWidget : subWidgets)
		{
			updateCommandWidget(subWidget);
		}
		
		// Now determine the visibility of this Widget (for a command)
		ArrayList<Widget.WidgetAction> actions = widget.getActions();
		for (Widget.WidgetAction action : actions)
		{
			String actionName = action.m_Name;
			if (actionName != null)
			{
				if (actionName.equals(PickupWidgetCommand.CANCEL_ORDER.name))
				{
					// If the order can be cancelled and is not completed, we can show the Widget.
					boolean isWidgetVisible = (order.getIsOrderCancellable() && !order.isCompleted());
					widget.setVisibility((isWidgetVisible) ? View.VISIBLE : View.GONE);
				}
				else if (actionName.equals(PickupWidgetCommand.DIRECTIONS.name))
				{
				}
			}
		}
	}
	
	/**
	 * Names other than the two pickup commands go to the base class, which handles "info" and
	 * forwards the rest.
	 */
	@Override
	public void onAction(Widget widget, Widget.WidgetAction action)
	{
		if (action != null && action.m_Name != null)
		{
			String actionName = action.m_Name;
			if (actionName.equals(PickupWidgetCommand.CANCEL_ORDER.name))
			{
				promptCancelOrder();
			}
			else if (actionName.equals(PickupWidgetCommand.DIRECTIONS.name))
			{
				directions();
                CyneTorLog.d(this, "Directions Called by Action");
			}
			else
			{
				super.onAction(widget, action);
			}
		}
	}
	
	/**
	 * Both buttons close the dialog; only OK goes on to send the cancellation.
	 */
	private void promptCancelOrder()
	{
		AlertDialog messageAlert = (new AlertDialog.Builder(getContext())).create();
		
		messageAlert.setTitle(getResources().getString(R.string.app_name));
		messageAlert.setMessage("Are you sure that you want to cancel this order?");

		messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				cancelOrder();
			}
		});

		messageAlert.show();
	}

	/**
	 * Does nothing while a request is pending or when the environment host or user auth provider
	 * is missing. The URL is the stadium host followed by "v2/orders/<uuid>/cancel.json".
	 */
	private void cancelOrder()
	{
		CyneTorLog.d(this, "didLoad");
		
		if (cancelOrderRequest == null)
		{
			Environments.Environment environment = Environments.getInstance().getEnvironment(); 
			String stadiumHost = (environment != null) ? environment.getStadiumHost() : null;
			
			OAuth userAuthProvider = User.getInstance().getUserAuthProvider();
			
			if (stadiumHost != null && userAuthProvider != null)
			{
				String url = stadiumHost + "v2/orders/" + order.getOrderUuid() + "/cancel.json";
				
				cancelOrderRequest = new Http.JsonRequest(url, Request.Method.POST, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>()
				{
					@Override
					public void onResponse(Http.ObjectQueryResponse taskResult)
					{
						didLoad(taskResult);
					}
				});
				Requests.getInstance().getQueue().add(cancelOrderRequest);	
			}
		}
	}
	
	/**
	 * The request is cleared so another can be made. Only a 200 response marks the order
	 * cancelled, yet the panel stack returns to root in every case.
	 */
	protected void didLoad(Http.ObjectQueryResponse taskResult)
	{
		CyneTorLog.d(this, "didLoad");
		
		cancelOrderRequest = null;

		if (taskResult.getResponseCode() == 200)
		{
			order.setOrderCancelled();
		}
		
		// Return to the root panel
		getContentPanelStack().popToRoot();
	}

	/**
	 * The stand, navigation scope and listener objects go into the params so the navigation panel
	 * can call back didNavigtion.
	 */
	private void directions()
	{
		CyneTorLog.d(this, "Directions Called");

		Stand stand = order.getStand();

		JSONObject params = new JSONObject();

		try {
			params.put("destination", stand);
			params.put("source_type", ExploreStadiumNavigatePanel.NavigationQuery.All);
			params.put("listener", navigationListener);

			doAction("explore_navigation", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches by order uuid, so a newer object for the same order still counts as this card's
	 * source.
	 */
	@Override
	public boolean isSourceOf(Object sourceItem)
	{
		Order source = (sourceItem != null && sourceItem instanceof Order) ? (Order)sourceItem : null;
		return (source != null && source.getOrderUuid() != null && source.getOrderUuid().equals(order.getOrderUuid()));
	}

	/**
	 * Returns null when the stadium has no order list.
	 */
	public static ArrayList<?> getAvailableSourceItems()
	{
		ArrayList<?> availableOrders = null;

		Order.List orderList = Stadium.getInstance().getOrders();
		if (orderList != null)
		{
			availableOrders = orderList.getVisibleOrders(1);
		}

		return availableOrders;
	}
	
	/**
	 * A source that is not an Order gives a card with a null order.
	 */
	public static CardContentPanel createInstance(Context context, Object sourceItem)
	{
		Order order = (sourceItem != null && sourceItem instanceof Order) ? (Order)sourceItem : null;
		return new C04PickupCardView(context, order);
	}

}
