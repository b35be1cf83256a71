/*
 * Shows the signed-in user's stadium food and merchandise orders, plus parking pass orders, as one
 * scrolling list grouped under category headers. updateContentList turns the order and ticket
 * status and data into a flat list of Item rows, and the adapter maps each row's type to one of
 * the nested row view classes. The panel registers its stadium listener in activate and removes it
 * in deactivate; while registered, every orders change calls update, which rebuilds the rows and
 * restores the scroll position. A status label with an icon, and a progress bar, are created only
 * while needed and removed afterwards. Tapping an order row sends a "stadium_order" action
 * carrying that order's uuid.
 */
package com.cynetor.vnfoodmerchandise.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Product;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.data.tickets.TicketsOrders;
import com.cynetor.vncore.ui.controls.CornerTriangleControl;
import com.cynetor.vncore.ui.controls.DotControl;
import com.cynetor.vncore.ui.controls.RoundedCornerControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnfoodmerchandise.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodOrdersPanel extends ContentPanel {
	/**
	 * Flat row model read directly by the adapter, so rows appear in the order they were added;
	 * updateContentList clears and rebuilds it on every refresh.
	 */
	protected ArrayList<Item> m_ContentList = new ArrayList<Item>();
	protected ListView m_ListView;
	/**
	 * Index of the first visible row, recorded by the scroll listener; stays -1 until the first
	 * scroll callback, and update uses it to restore the scroll position.
	 */
	protected int m_TopListItemPos = -1;
	protected TextView m_StatusLabel;
	protected ImageView m_StatusIcon;
	protected ProgressBar m_ProgressBar;
	/**
	 * When true, buildContentList reads only today's orders, parking pass orders are never added,
	 * and a stadium error shows a connection message instead of the empty-state text.
	 */
	private boolean isTodayOrders= false;

    /**
     * Called on each orders change while the panel is active; update rebuilds the list and keeps
     * the user's place.
     */
    Stadium.Listener m_StadiumListener = new Stadium.Listener() {
		@Override
		public void onOrdersChanged() {
			update();
		}
	};

	protected BaseAdapter m_ListAdapter =  new BaseAdapter() {
		@Override
		public int getCount() {
			return m_ContentList.size();
		}

		@Override
		public Object getItem(int position) {
			Object obj = null;

			try {
				if(position >= 0 && position < m_ContentList.size()) {
					obj =  m_ContentList.get(position);
				}
			} catch(Exception e) {
				obj = null;
			}

			return obj;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		// Maps a row object to its type constant; a null or non-Item object gives Unknown (-1),
		// which Android treats as ITEM_VIEW_TYPE_IGNORE, so such rows are not recycled.
		protected int getItemViewType(Object obj) {
			Item item = null;

			try {
				item = (obj != null && obj instanceof Item) ? (Item)obj : null;
			} catch(Exception e) {
				item = null;
			}

			return (item != null) ? item.getType() : Item.Type.Unknown;
		}

		@Override
		public int getViewTypeCount() {
			return Item.Type.Count;
		}

		@Override
		public int getItemViewType(int i) {
			return getItemViewType(getItem(i));
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			Object obj = null;
			Item item = null;
			int itemType = Item.Type.Unknown;
			ListItemView itemView = null;

			obj = getItem(i);
			try {
				item = (obj != null && obj instanceof Item) ? (Item)obj : null;
			} catch(Exception e) {
				item = null;
			}

			itemType = (item != null) ? item.getType() : Item.Type.Unknown;

			if(view != null) {
				try {
					itemView = (view instanceof ListItemView) ? (ListItemView)view : null;
				} catch(Exception e) {
					itemView = null;
				}
			} else {
				switch(itemType) {
					case Item.Type.Order:
						// Goes through the factory so a custom subclass can replace the default
						// order row.
						itemView = OrderListItemView.create(getContext());
						break;
					case Item.Type.Category:
						itemView = new CategoryListItemView(getContext());
						break;
					case Item.Type.Spacing:
						itemView = new SpacingListItemView(getContext());
						break;
					case Item.Type.ParkingPassOrder:
						itemView = new ParkingPassOrderListItemView(getContext());
						break;
					default:
						break;
				}
				// The click listener is attached only when a view is created; recycled views keep
				// the one they already have.
				if(itemView != null) {
					itemView.setOnClickListener(m_ListItemClickListener);
				}
			}

			if(itemView != null) {
				itemView.setContent(item.getData(), item.getSource(), obj);
			}


			return itemView;
		}
	};

	protected AbsListView.OnScrollListener m_ListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Only the first visible index is needed, for restoring the scroll position in update.
			m_TopListItemPos = firstVisibleItem;
		}
	};

	protected View.OnClickListener m_ListItemClickListener = new View.OnClickListener() {
		// Recovers the row Item from the view's param; only Order rows respond, so taps on
		// headers, spacers and parking pass rows are ignored.
		@Override
		public void onClick(View v) {
			ListItemView listItemView = null;
			Object obj = null;
			Item item = null;
			Order order = null;
			Object data = null;

			try {
				listItemView = (v != null && v instanceof ListItemView) ? (ListItemView) v : null;
			} catch (Exception e) {
				listItemView = null;
			}

			obj = (listItemView != null) ? listItemView.getParam() : null;
			try {
				item = (obj != null && obj instanceof Item) ? (Item)obj : null;
			} catch(Exception e) {
				item = null;
			}

			if(item != null && item.getType() == Item.Type.Order) {
				data = item.getData();
				order = (data != null && data instanceof Order) ? (Order)data : null;

				try {
					// The action parameter is a JSON object with a single "order_uuid" key.
					JSONObject param = new JSONObject();
					param.put("order_uuid" , order.getOrderUuid());
					doAction("stadium_order", param);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Builds the header and a divider-less list, since spacing rows provide the gaps between
	 * entries; no data is loaded here, because the first content build happens in activate.
	 */
	public FoodOrdersPanel(Context context) {
		super(context);

		m_HeaderBar = HeaderBar.create(this, "My Orders");

		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		m_ListView.setDividerHeight(0);
		m_ListView.setDivider(null);
		m_ListView.setAdapter(m_ListAdapter);
		m_ListView.setOnScrollListener(m_ListScrollListener);
		addView(m_ListView);
	}

	public FoodOrdersPanel(Context context, boolean isTodayOrders) {
		this(context);
		// Set after the base constructor has run but before activate builds the content, so the
		// first build already uses the right order source.
		this.isTodayOrders = isTodayOrders;
	}

	public FoodOrdersPanel(Context context, Object param) {
		// Reads "today_only" from a JSON parameter; a null or non-JSONObject param leaves the
		// panel showing all orders.
		this(context);
		JSONObject params = null;
		boolean todayOnly = false;

		try {
			params = (param != null && param instanceof JSONObject) ? (JSONObject)param : null;
		} catch(Exception e) {
			params = null;
		}
		if(params != null) {
			todayOnly = Utils.JSON.optBoolean(params, "today_only", false);
		}

		this.isTodayOrders = todayOnly;
	}

	@Override
	public void activate() {
		super.activate();

		// The listener is registered before the immediate build, so the panel shows the current
		// state at once and also follows any later change.
		Stadium.getInstance().addListener(m_StadiumListener);
		updateContentList();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// Removing the listener stops a hidden panel from rebuilding its rows.
		Stadium.getInstance().removeListener(m_StadiumListener);
	}

	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		int cX = 0;
		int cY = 0;
		int cW = contentWidth;
		int cH = contentHeight;

		int headerHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
		m_HeaderBar.layout(cX, cY, cX + cW, cY + headerHeight);
		cY += headerHeight;
		// Clamped at zero so a header taller than the panel cannot give the list a negative
		// height.
		cH = Math.max(cH - headerHeight, 0);

		m_ListView.measure(MeasureSpec.makeMeasureSpec(cW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(cH, MeasureSpec.AT_MOST));
		m_ListView.layout(cX, cY, cX + cW, cY + cH);

		if(m_StatusLabel != null) {
			// The label may use up to four fifths of the width; for a width of 1000 that is (1000
			// / 5) * 4 = 800.
			int labelWidth = (cW / 5) * 4;

			m_StatusLabel.measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.AT_MOST), 0);

			cW = m_StatusLabel.getMeasuredWidth();
			cH = m_StatusLabel.getMeasuredHeight();

			cX = (contentWidth - cW)/ 2;
			cY = (contentHeight - cH) / 2;

			m_StatusLabel.layout(cX, cY, cX + cW, cY + cH);

			if (m_StatusIcon != null) {
				int margin = Screen.ddpY(15);
				m_StatusIcon.measure(0, 0);
				int csX = (contentWidth - m_StatusIcon.getMeasuredWidth()) / 2;
				// Places the icon's bottom edge 15 scaled units above the top of the label.
				int csY = (cY - m_StatusIcon.getMeasuredHeight() - margin);
				m_StatusIcon.layout(csX, csY, csX + m_StatusIcon.getMeasuredWidth(), csY + m_StatusIcon.getMeasuredHeight());
			}
		}

		if(m_ProgressBar != null) {
			m_ProgressBar.measure(0, 0);

			// Doubling the measured size enlarges the spinner while the centring still uses the
			// doubled width and height.
			cW = m_ProgressBar.getMeasuredWidth() * 2;
			cH = m_ProgressBar.getMeasuredHeight() * 2;

			cX = (contentWidth - cW) / 2;
			cY = (contentHeight - cH) / 2;

			m_ProgressBar.layout(cX, cY, cX + cW, cY + cH);
		}
	}

	public void update() {
		// Records the top row and its pixel offset, rebuilds the rows, then finds the same logical
		// row in the new list. For example, if row 5 is order X sitting at top -30 and X moves to
		// index 7, the list scrolls to index 7 at -30. If the old top was row 0 the list stays at
		// 0, keeping the offset only when row 0 still matches; with no match otherwise, the
		// position is left alone.
		ListItemView panelTopView = null;
		Item panelTopItem = null;
		int topItemTop = 0;
		int topPos = m_TopListItemPos;

		if(topPos >= 0 && topPos < m_ContentList.size()) {
			panelTopItem = m_ContentList.get(topPos);
		}

		// Only views currently attached to the list can be found, so the offset falls back to 0
		// when the top row has no visible view.
		panelTopView = (panelTopItem != null) ? getListItemView(panelTopItem) : null;
		topItemTop = (panelTopView != null) ? panelTopView.getTop() : 0;


		// Update the content
		updateContentList();

		if(panelTopItem != null) {
			int testTopPos = findMatchingItemIndex(panelTopItem);

			if(topPos == 0) {
				m_ListView.setSelectionFromTop(0, (testTopPos == 0) ? topItemTop : 0);
			} else if(testTopPos >= 0) {
				m_ListView.setSelectionFromTop(testTopPos, topItemTop);
			}
		}

		doLayout();
	}

	/**
	 * The ticket status is tested against 3 only. When the stadium status is an error, non-today
	 * panels still show parking passes if tickets are loaded; any other stadium status builds
	 * orders only when loaded. Because an empty list also yields a status text while loading, the
	 * empty-state label and the progress bar can appear together.
	 */
	protected void updateContentList() {
		m_ContentList.clear();

		String statusText = null;
		boolean isBusy = false;
        int state = Stadium.getInstance().getOrdersStatus();
		int ticketsState = TicketsOrders.getInstance().getStatus();

		// 4: error, 3: loaded, 2: loading
		if ( state == 4 ) {
			if ( !isTodayOrders ) {
				if ( ticketsState == 3 ) {
					addPurchaseOrdersToContentList();
				}
				if ( m_ContentList.size() == 0 ) {
					statusText = getInfoMessage();
				}
			} else {
				statusText = "Sorry, unable to connect to the server. Please check your connection. (orders)";
			}
		} else {
			if ( state == 3 ) {
				buildContentList();
			}

			if ( !isTodayOrders && ticketsState == 3 ) {
				addPurchaseOrdersToContentList();
			}

			if ( m_ContentList.size() == 0 ) {
				statusText = getInfoMessage();
			}
		}

		// Busy depends only on the stadium status; ticket loading never shows the spinner.
		isBusy = ( state == 2 );

		// Update listview
		m_ListAdapter.notifyDataSetChanged();
		// The list is hidden when empty, leaving only the status label, icon or spinner visible.
		m_ListView.setVisibility((m_ContentList.size() > 0) ? View.VISIBLE : View.GONE);

		// Update status label
		if(statusText != null && m_StatusLabel == null) {
			// The label and icon are created together and removed together, so they always exist
			// as a pair.
			int fontsize = Screen.isTablet() ? 24 : 20;
			m_StatusLabel = Utils.Label.create(this, statusText, fontsize, 0xffa5acaf, Font.Style.Book, Gravity.CENTER, true);
			m_StatusIcon = Utils.Icon.create(this, R.drawable.icon_zero_orders);
			m_StatusLabel.setVisibility(View.VISIBLE);
		} else if(statusText != null && m_StatusLabel != null){
			m_StatusLabel.setText(statusText);
		} else if(statusText == null && m_StatusLabel != null) {
			removeView(m_StatusLabel);
			m_StatusLabel = null;
			removeView(m_StatusIcon);
			m_StatusIcon = null;
		}

		// Update progress bar
		if(isBusy && m_ProgressBar == null) {
			m_ProgressBar = Utils.Progress.create(this);
		} else if(!isBusy && m_ProgressBar != null) {
			removeView(m_ProgressBar);
			m_ProgressBar = null;
		}
	}

	/**
	 * Chooses a config content key from the enabled food and merchandise cards, each lookup
	 * passing the default sentence as its fallback. With no config nothing is appended and the
	 * builder's empty result is returned.
	 */
	private String getInfoMessage() {
		String defaultMessage = "You have no current orders.";
		StringBuilder txtBuilder = new StringBuilder();
		Configs.Config config = Configs.getInstance().getConfig();
		if ( config != null ) {
			if ( config.isHasFoodAndDrinkCard() && config.isHasMerchCard() ) {
				txtBuilder.append(config.getContentString("profile_orders_empty_status_both", defaultMessage));
			} else if ( config.isHasFoodAndDrinkCard() ) {
				txtBuilder.append(config.getContentString("profile_orders_empty_status_food", defaultMessage));
			} else if ( config.isHasMerchCard() ) {
				txtBuilder.append(config.getContentString("profile_orders_empty_status_merch", defaultMessage));
			} else {
				txtBuilder.append(config.getContentString("profile_orders_empty_status", defaultMessage));
			}
		}
		return txtBuilder.toString();
	}

	/**
	 * Splits orders into open and completed, sorts each group, and emits each group as a section.
	 * For two open orders A and B it adds Spacing(20), Category "OPEN ORDERS", Order A,
	 * Spacing(2), Order B. The first spacer of a section uses the section name as its source, and
	 * later spacers use their order, so MatchItems can tell spacer rows apart.
	 */
	protected void buildContentList() {
		m_ContentList.clear();

		ArrayList<Order> openOrders = new ArrayList<Order>();
		ArrayList<Order> completeOrders = new ArrayList<Order>();
		Order.List orders;

		if (this.isTodayOrders) {
			orders = Stadium.getInstance().getTodayOrders();
		} else {
			orders = Stadium.getInstance().getOrders();
		}

		boolean categoryAdded = false;
		String categoryName = null;

		if(orders != null) {
			for (Order order : orders) {
				(order.isCompleted() ? completeOrders : openOrders).add(order);
			}
		}

		categoryAdded = false;
		if(openOrders.size() > 0) {
			Collections.sort(openOrders, new Comparator<Order>() {
				@Override
				public int compare(Order lhs, Order rhs) {
					// The arguments are passed as (rhs, lhs), which reverses the order that
					// Utils.DateTime.compare gives on creation dates.
					return Utils.DateTime.compare(rhs.getDateCreated(), lhs.getDateCreated());
				}
			});

			for (Order order : openOrders) {
				if (categoryAdded == false) {
					categoryName = "OPEN ORDERS";
					// The spacer's data is the height (20) read by SpacingListItemView, and its
					// source is the category name.
					m_ContentList.add(new Item(Item.Type.Spacing, 20, categoryName));
					m_ContentList.add(new Item(Item.Type.Category, categoryName));
					categoryAdded = true;
				} else {
					// Between orders of one section a 2-unit spacer is used, with the order as its
					// source.
					m_ContentList.add(new Item(Item.Type.Spacing, 2, order));
				}
				m_ContentList.add(new Item(Item.Type.Order, order));
			}
		}

		categoryAdded = false;
		if(completeOrders.size() > 0) {
			Collections.sort(completeOrders, new Comparator<Order>() {
				@Override
				public int compare(Order lhs, Order rhs) {
					return Utils.DateTime.compare(rhs.getDateCreated(), lhs.getDateCreated());
				}
			});

			for (Order order : completeOrders) {
				if (categoryAdded == false) {
					categoryName = "COMPLETED ORDERS";
					m_ContentList.add(new Item(Item.Type.Spacing, 20, categoryName));
					m_ContentList.add(new Item(Item.Type.Category, categoryName));
					categoryAdded = true;
				} else {
					m_ContentList.add(new Item(Item.Type.Spacing, 2, order));
				}
				m_ContentList.add(new Item(Item.Type.Order, order));
			}
		}
		Collections.sort(completeOrders, new Comparator<Order>() {
			@Override
			public int compare(Order lhs, Order rhs) {
				return Utils.DateTime.compare(lhs.getDateCreated(), rhs.getDateCreated());
			}
		});
	}

	private void addPurchaseOrdersToContentList() {
		// Appends parking pass orders after the food and merchandise sections; the header and its
		// 20-unit spacer are added only before the first entry, and every entry gets a 2-unit
		// spacer.
		TicketsOrders.List tOrderList = TicketsOrders.getInstance().getOrders();
		if ( tOrderList != null ) {
			for ( int i = 0; i < tOrderList.size(); i++ ) {
				if ( i == 0 ) {
					m_ContentList.add(new Item(Item.Type.Spacing, 20, ""));
					m_ContentList.add(new Item(Item.Type.Category, "PARKING PASS ORDERS"));
				}
				m_ContentList.add(new Item(Item.Type.Spacing, 2, ""));
				m_ContentList.add(new Item(Item.Type.ParkingPassOrder, tOrderList.get(i)));
				m_ListAdapter.notifyDataSetChanged();
			}
		}
	}

	protected void setupPollTimer() {};

	/**
	 * Searches only the views the list currently has attached, comparing row data by reference,
	 * and returns null when the item's row is off screen.
	 */
	protected ListItemView getListItemView(FoodOrdersPanel.Item item) {
		View view = null;
		ListItemView testItemView = null;
		int count = m_ListView.getChildCount();
		int k = 0;

		for(k = 0; k < count; k++) {
			view = m_ListView.getChildAt(k);

			try {
				testItemView = (view != null && view instanceof ListItemView) ? (ListItemView)view : null;
			} catch(Exception e) {
				testItemView = null;
			}

			if(testItemView != null && testItemView.getData() == item.getData()) {
				return testItemView;
			}
		}

		return null;
	}

	/**
	 * Returns the index of the first row that MatchItems accepts, or -1 when none does.
	 */
	protected int findMatchingItemIndex(FoodOrdersPanel.Item findItem) {
		int matchItemIndex = -1;

		for(int pos = 0; pos < m_ContentList.size(); pos++) {
			if(MatchItems(findItem, m_ContentList.get(pos))) {
				matchItemIndex = pos;
				break;
			}
		}
		return matchItemIndex;
	}

	/**
	 * Rows match only when their types are equal and their sources agree. Two null sources match
	 * and one null does not; Order sources match by order uuid, so a refreshed Order object still
	 * matches; String sources match by equals. Any other source type, such as a ticket order or an
	 * Integer, never matches.
	 */
	protected boolean MatchItems(final FoodOrdersPanel.Item item0, final FoodOrdersPanel.Item item1) {
		boolean matching = false;
		int type0 = -1;
		int type1 = -1;
		Object source0 = null;
		Object source1 = null;

		if(item0 != null && item1 != null) {
			type0 = item0.getType();
			type1 = item1.getType();
			if (type0 == type1) {
				source0 = item0.getSource();
				source1 = item1.getSource();

				if ((source0 == null && source1 != null) || (source0 != null && source1 == null)) {
					matching = false;
				} else if (source0 == null && source1 == null) {
					matching = true;
				} else if (source0 != null && source1 != null) {
					if (source0 instanceof Order && source1 instanceof Order) {
						matching = Utils.Str.equals(((Order) source0).getOrderUuid(), ((Order) source1).getOrderUuid());
					} else if (source0 instanceof String && source1 instanceof  String) {
						matching = ((String) source0).equals(source1);
					}
				}
			}
		}

		return matching;
	}

	/**
	 * One list row: a type constant, the data bound to the row's view, and a source used to
	 * identify the row across rebuilds.
	 */
	static public class Item {
		protected int m_Type = Type.Unknown;
		protected Object m_Data = null;
		protected Object m_Source = null;

		public Item() {
			m_Type = Type.Unknown;
			m_Data = null;
			m_Source = null;
		}

		public Item(int type) {
			m_Type = type;
			m_Data = null;
			m_Source = null;
		}

		public Item(int type, Object data) {
			m_Type = type;
			m_Data = data;
			m_Source = data;    // Assume the source is the same as the data
		}

		public Item(int type, Object data, Object source) {
			m_Type = type;
			m_Data = data;
			m_Source = source;
		}

		public int getType() {
			return m_Type;
		}

		public Object getData() {
			return m_Data;
		}

		public Object getSource() {
			return m_Source;
		}

		/**
		 * The values 0 to 3 double as adapter view types; Count must stay one greater than the
		 * largest of them.
		 */
		public static class Type {
			public static final int Unknown = -1;
			public static final int Order = 0;
			public static final int Category = 1;
			public static final int Spacing = 2;
			public static final int ParkingPassOrder = 3;
			public static final int Count = 4;
		}
	}

	/**
	 * Base row view that stores the bound data, source and param; subclasses override setData to
	 * refresh their widgets.
	 */
	static public class ListItemView extends BaseView {
		public Object m_Data = null;
		public Object m_Source = null;
		public Object m_Param = null;
		public int m_OuterGutterX = 10;
        public int m_InnerGutterX = 10;
        public int m_InnerGutterY = 10;
		public int m_SplitterSize = 1;

		public ListItemView(Context context) {
			super(context);
		}

		public Object getData() {
			return m_Data;
		}

		void setData(Object data) {
			m_Data = data;
		}

		public Object getSource() {
			return m_Source;
		}

		public void setSource(Object source) {
			m_Source = source;
		}

		public Object getParam() {
			return m_Param;
		}

		public void setParam(Object param) {
			m_Param = param;
		}

		/**
		 * The data is set first, so while a subclass's setData runs, the source and param still
		 * hold the previous binding.
		 */
		public void setContent(Object data, Object source, Object param) {
			setData(data);
			setSource(source);
			setParam(param);
		}
	}

	static public class CategoryListItemView extends ListItemView {
		protected View m_BackPanel = null;
		public TextView m_TitleView = null;
		protected int m_BackPanelRadius = 5;
		protected int m_ContentHeight = 60;
		/**
		 * These fields hide the base class fields of the same name; code in this class reads these
		 * values, and the inner gutter here is 20 rather than 10.
		 */
		protected int m_OuterGutterX = 10;
		protected int m_InnerGutterX = 20;

		public CategoryListItemView(Context context) {
			super(context);

			m_BackPanel = new View(context);
			Drawables.setHorizontalGradient(m_BackPanel, 0xff292b2e, 0xff212124, m_BackPanelRadius, Drawables.Rounding.TOP);
			addView(m_BackPanel);

			m_TitleView = Utils.Label.create(this, "", 20, 0xffffffff, Font.Style.Bold, false);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int cW = MeasureSpec.getSize(widthMeasureSpec);
			int cH = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));

			setMeasuredDimension(cW, cH);
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			int cX = 0;
			int cY = 0;
			int cW = contentWidth;
			int cH = contentHeight;

			int outerX = Screen.ddpX(m_OuterGutterX);
			cX += outerX;
			cW = Math.max(cW - (2 * outerX), 0);

			m_BackPanel.layout(cX, cY, cX + cW, cY +cH);

			int innerX = Screen.ddpX(m_InnerGutterX);
			int titleW = Math.max(cW - innerX, 0);

			m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
			int titleH = m_TitleView.getMeasuredHeight();
			cX += innerX;
			cY += (cH - titleH) / 2;

			m_TitleView.layout(cX, cY, cX + titleW, cY + titleH);
		}

		@Override
		public void setData(Object data) {
			super.setData(data);
			String title = null;

			try {
				title = (m_Data != null && m_Data instanceof String) ? (String)m_Data :  null;
			} catch(Exception e) {
				title = null;
			}

			if(!Utils.Str.equals(m_TitleView.getText().toString(), title)) {
				m_TitleView.setText(title);
				doLayout();
			}
		}
	}

	/**
	 * Parking pass row that uses the same layout as the order row; it shows the lot name, the
	 * event name, a quantity of "1" and the status "Complete".
	 */
	static public class ParkingPassOrderListItemView extends ListItemView {
		public View m_InteriorPaneView;
		public TextView m_StatusView;
		public TextView m_QuantityLabelView;
		public TextView m_QuantityValueView;
		public TextView m_VendorView;
		public TextView m_InfoView;
		public ImageView m_NextIndView;
		protected RoundedCornerControl m_CountBackPanel = null;
		public DotControl m_DotControl;
		protected CornerTriangleControl m_CountEdges = null;
		public int m_ContentHeight = 90;
		public int m_OuterGutterX = 10;
		public int m_InnerGutterX = 20;
		public int m_InnerGutterY = 20;
		protected int m_Rounding = 3;

		public ParkingPassOrderListItemView(Context context) {
			super(context);

			m_StatusView = null;

			create();
		}

		protected void create() {
			m_InteriorPaneView = Utils.Layer.create(this, 0xffffffff);
			m_CountBackPanel = RoundedCornerControl.create(this, m_Rounding, 0xffff0000);
			m_CountBackPanel.setGradientColors(0xffba0000, 0xff870000);
			m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);

			m_CountEdges = CornerTriangleControl.create(this, 0xff44080a, 0, CornerTriangleControl.Corners.BOTTOM_RIGHT);

			m_StatusView = Utils.Label.create(this, "", 16, 0xffffffff, Font.Style.Book);

			m_VendorView = Utils.Label.create(this, "", 22, 0xff191919, Font.Style.Book);
			m_InfoView = Utils.Label.create(this, "", 16, 0xff595959, Font.Style.Light, false);
			m_QuantityLabelView = Utils.Label.create(this, "Items", 16, 0xff595959, Font.Style.Light);
			m_QuantityValueView = Utils.Label.create(this, "", 22, 0xff191919, Font.Style.Book);
			m_NextIndView = Utils.Icon.create(this);

			m_DotControl = new DotControl(getContext(), 10, 3, 0xffffffff, 0xffa5acaf);
			addView(m_DotControl);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int cW = MeasureSpec.getSize(widthMeasureSpec);
			int cH = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));

			setMeasuredDimension(cW, cH);
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			int outerX = Screen.ddpX(m_OuterGutterX);

			int cX = outerX;
			int cY = 0;
			int cW = Math.max(contentWidth - (2 * outerX), 0);
			int cH = contentHeight;

			m_InteriorPaneView.layout(cX, cY, cX + cW, cY + cH);

			int innerX = Screen.ddpX(m_InnerGutterX);
			int innerY = Screen.ddpY(m_InnerGutterY);

			cX += innerX;
			cY += innerY;

			m_VendorView.measure(0, 0);
			m_InfoView.measure(MeasureSpec.makeMeasureSpec((2 * cW) / 3, MeasureSpec.AT_MOST), 0);

			int tW = m_VendorView.getMeasuredWidth();
			int tH = m_VendorView.getMeasuredHeight();

			int hW = m_InfoView.getMeasuredWidth();
			int hH = m_InfoView.getMeasuredHeight();

			m_VendorView.layout(cX, cY, cX + tW, cY + tH);
			// Works out to cH - innerY - hH, so the info line's bottom sits innerY above the row
			// bottom; with cH 90, innerY 20 and hH 16 its top is at 54.
			cY += (cH - (2 * innerY) - tH - hH) + tH;
			m_InfoView.layout(cX, cY, cX + hW, cY + hH);


			m_QuantityLabelView.measure(0, 0);
			m_QuantityValueView.measure(0, 0);
			m_NextIndView.measure(0, 0);

			int qW = m_QuantityLabelView.getMeasuredWidth();
			int qH = m_QuantityLabelView.getMeasuredHeight();
			int nW = m_NextIndView.getMeasuredWidth();
			int nH = m_NextIndView.getMeasuredHeight();

			cX = contentWidth - outerX - innerX - nW;
			cY = (cH / 2)  - (nH / 2);
			m_NextIndView.layout(cX, cY, cX + nW, cY + nH);

			hW = Screen.ddpX(1);
			hH = cH - (2 * innerY);

			int sXMargin = Screen.ddpY(12);
			m_DotControl.measure(MeasureSpec.makeMeasureSpec(hW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hH, MeasureSpec.EXACTLY));

			// Moves left from the right edge past the indicator, the label, the divider and two
			// margins, so the label lands one margin to the right of the divider.
			cX = contentWidth - outerX - innerX - nW - qW - hW - (2 * sXMargin);
			cY = innerY;
			m_DotControl.layout(cX, cY, cX + hW, cY + hH);

			cX += sXMargin;
			cY = innerY;
			m_QuantityLabelView.layout(cX, cY, cX + qW, cY + qH);


			hW = m_QuantityValueView.getMeasuredWidth();
			hH = m_QuantityValueView.getMeasuredHeight();

			// Centres the value under the label and places its bottom innerY above the row bottom,
			// as with the info line.
			cX += (qW / 2) - (hW / 2);
			cY += (cH - (2 * innerY) - qH - hH) + qH;
			m_QuantityValueView.layout(cX, cY, cX + hW, cY + hH);

			int rounding = Screen.ddpX(m_Rounding);
			m_StatusView.measure(0, 0);
			hW = m_StatusView.getMeasuredWidth();
			hH = m_StatusView.getMeasuredHeight();

			// The triangle is a quarter of the status text height, for example 5 for a 20-pixel
			// label, and shifts the badge right by that amount.
			int cornerTriangleSize = hH / 4;
			cX = contentWidth - outerX - hW - rounding + cornerTriangleSize;
			cY = 0;
			m_StatusView.layout(cX, cY, cX + hW, cY + hH);
			// The background extends by the rounding on every side of the status text, and the
			// triangle block also extends left and downward by the triangle size.
			m_CountBackPanel.layout(cX - rounding, cY - rounding, cX + hW + rounding, cY + hH + rounding);
			m_CountEdges.setTriangleHeight(cornerTriangleSize);
			m_CountEdges.layout((cX - rounding - cornerTriangleSize), (cY - rounding), cX + hW + rounding, cY + hH + cornerTriangleSize + rounding);

		}

		@Override
		public void setData(Object data) {
			super.setData(data);

			TicketsOrders.TicketOrder tOrderObj = (m_Data != null && m_Data instanceof TicketsOrders.TicketOrder) ? (TicketsOrders.TicketOrder)m_Data : null;

			String vendorName = null;
			String location = null;
			String quantity = null;
			String viewLabel = null;

			if ( tOrderObj != null ) {
				vendorName = tOrderObj.getLotName();
				quantity = "1";
                GameEvents.GameEvent event = GameEvents.getInstance().getEvent(tOrderObj.getEventUUID());
                if (event != null){
                    location = event.getEventName();
                }

				viewLabel = "Complete";
			}

			m_VendorView.setText(vendorName);
			m_InfoView.setText(location);

			m_QuantityValueView.setText(quantity);
			m_StatusView.setText(viewLabel);

			doLayout();
		}
	}

	/**
	 * Default row for a stadium order; create can replace it with a custom subclass.
	 */
	static public class OrderListItemView extends ListItemView {
		public View m_InteriorPaneView;
		public TextView m_StatusView;
		public TextView m_QuantityLabelView;
		public TextView m_QuantityValueView;
		public TextView m_VendorView;
		public TextView m_InfoView;
		public ImageView m_NextIndView;
		protected RoundedCornerControl m_CountBackPanel = null;
		public DotControl m_DotControl;
		protected CornerTriangleControl m_CountEdges = null;
		public int m_ContentHeight = 90;
		public int m_OuterGutterX = 10;
		public int m_InnerGutterX = 20;
		public int m_InnerGutterY = 20;
		protected int m_Rounding = 3;

		public OrderListItemView(Context context) {
			super(context);

			m_StatusView = null;

			create();
		}

		protected void create() {
			m_InteriorPaneView = Utils.Layer.create(this, 0xffffffff);
			m_CountBackPanel = RoundedCornerControl.create(this, m_Rounding, 0xffff0000);
			m_CountBackPanel.setGradientColors(0xffba0000, 0xff870000);
			m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);

			m_CountEdges = CornerTriangleControl.create(this, 0xff44080a, 0, CornerTriangleControl.Corners.BOTTOM_RIGHT);

			m_StatusView = Utils.Label.create(this, "", 16, 0xffffffff, Font.Style.Book);

			m_VendorView = Utils.Label.create(this, "", 22, 0xff191919, Font.Style.Book);
			m_InfoView = Utils.Label.create(this, "", 16, 0xff595959, Font.Style.Light, false);
			m_QuantityLabelView = Utils.Label.create(this, "Items", 16, 0xff595959, Font.Style.Light);
			m_QuantityValueView = Utils.Label.create(this, "", 22, 0xff191919, Font.Style.Book);
			m_NextIndView = Utils.Icon.create(this, R.drawable.next_indicator_g_05x13);

			m_DotControl = new DotControl(getContext(), 10, 3, 0xffffffff, 0xffa5acaf);
			addView(m_DotControl);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int cW = MeasureSpec.getSize(widthMeasureSpec);
			int cH = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));

			setMeasuredDimension(cW, cH);
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			int outerX = Screen.ddpX(m_OuterGutterX);

			int cX = outerX;
			int cY = 0;
			int cW = Math.max(contentWidth - (2 * outerX), 0);
			int cH = contentHeight;

			m_InteriorPaneView.layout(cX, cY, cX + cW, cY + cH);

			int innerX = Screen.ddpX(m_InnerGutterX);
			int innerY = Screen.ddpY(m_InnerGutterY);

			cX += innerX;
			cY += innerY;

			// Unlike the parking pass row, the vendor text is capped at three quarters of the pane
			// width minus the outer gutter, so long names cannot run into the quantity column.
			m_VendorView.measure(MeasureSpec.makeMeasureSpec(((3*cW )/4)-outerX, MeasureSpec.AT_MOST), 0);
			m_InfoView.measure(MeasureSpec.makeMeasureSpec((2 * cW) / 3, MeasureSpec.AT_MOST), 0);

			int tW = m_VendorView.getMeasuredWidth();
			int tH = m_VendorView.getMeasuredHeight();

			int hW = m_InfoView.getMeasuredWidth();
			int hH = m_InfoView.getMeasuredHeight();

			m_VendorView.layout(cX, cY, cX + tW, cY + tH);
			cY += (cH - (2 * innerY) - tH - hH) + tH;
			m_InfoView.layout(cX, cY, cX + hW, cY + hH);


			m_QuantityLabelView.measure(0, 0);
			m_QuantityValueView.measure(0, 0);
			m_NextIndView.measure(0, 0);

			int qW = m_QuantityLabelView.getMeasuredWidth();
			int qH = m_QuantityLabelView.getMeasuredHeight();
			int nW = m_NextIndView.getMeasuredWidth();
			int nH = m_NextIndView.getMeasuredHeight();

			cX = contentWidth - outerX - innerX - nW;
			cY = (cH / 2)  - (nH / 2);
			m_NextIndView.layout(cX, cY, cX + nW, cY + nH);

			hW = Screen.ddpX(1);
			hH = cH - (2 * innerY);

			int sXMargin = Screen.ddpY(12);
			m_DotControl.measure(MeasureSpec.makeMeasureSpec(hW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hH, MeasureSpec.EXACTLY));

			cX = contentWidth - outerX - innerX - nW - qW - hW - (2 * sXMargin);
			cY = innerY;
			m_DotControl.layout(cX, cY, cX + hW, cY + hH);

			cX += sXMargin;
			cY = innerY;
			m_QuantityLabelView.layout(cX, cY, cX + qW, cY + qH);


			hW = m_QuantityValueView.getMeasuredWidth();
			hH = m_QuantityValueView.getMeasuredHeight();

			cX += (qW / 2) - (hW / 2);
			cY += (cH - (2 * innerY) - qH - hH) + qH;
			m_QuantityValueView.layout(cX, cY, cX + hW, cY + hH);

			int rounding = Screen.ddpX(m_Rounding);
			m_StatusView.measure(0, 0);
			hW = m_StatusView.getMeasuredWidth();
			hH = m_StatusView.getMeasuredHeight();

			int cornerTriangleSize = hH / 4;
			cX = contentWidth - outerX - hW - rounding + cornerTriangleSize;
			cY = 0;
			m_StatusView.layout(cX, cY, cX + hW, cY + hH);
			m_CountBackPanel.layout(cX - rounding, cY - rounding, cX + hW + rounding, cY + hH + rounding);
			m_CountEdges.setTriangleHeight(cornerTriangleSize);
			m_CountEdges.layout((cX - rounding - cornerTriangleSize), (cY - rounding), cX + hW + rounding, cY + hH + cornerTriangleSize + rounding);

		}

		@Override
		public void setData(Object data) {
			super.setData(data);

			Order orderObj = (m_Data != null && m_Data instanceof Order) ? (Order)m_Data : null;

			String vendorName = null;
			String location = null;
			String quantity = null;
			String viewLabel = null;
			int usageType;

			if(orderObj != null) {
				usageType = orderObj.getUsageType();
				if (usageType == 2) {
					if (orderObj.getProductType() == Product.Type.Food) {
						location = "Food & Drink";
					} else {
						location = "Merchandise";
					}
					vendorName = orderObj.getServiceTypeDisplayName();
				} else {
					Stand stand = orderObj.getStand();

					vendorName = stand != null ? stand.getName() : null;

					if ( vendorName == null ) {
						vendorName = orderObj.getStandName();
					}
					String category = (stand != null && stand.getCategory() != null) ? stand.getCategory() : "";
					String section = (stand != null) ? stand.getSection() : null;
					location = (Utils.Str.lenght(section) > 0 ? "Near Section " + section + " " : "") + category;

				}

				if ( orderObj.getItems() != null ) {
					quantity = String.valueOf(orderObj.getTotalQuantity());
				} else {
					quantity = "";
				}

				// The status text depends on the order state, usage type and product type
				// together.
				viewLabel = Order.State.toDisplayString(orderObj.getOrderState(), usageType, orderObj.getProductType());
			}

			m_VendorView.setText(vendorName);
			m_InfoView.setText(location);

			m_QuantityValueView.setText(quantity);
			m_StatusView.setText(viewLabel);

			doLayout();
		}
        public static OrderListItemView create(Context context)
        {
            OrderListItemView orderView = null;

            try {
                Class<?> customOrderListItemView = Class.forName ( "com.cynetor.stadium.flavors.ui.foodandmerchandise.CustomOrderListItemView" );
                Constructor<?> OrderListItemViewContrstructor = customOrderListItemView.getConstructor(Context.class);
                orderView = (OrderListItemView)OrderListItemViewContrstructor.newInstance(context);
            }
            catch ( ClassNotFoundException e ) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e ){
                e.printStackTrace();
            }

            if(orderView == null){
                orderView = new OrderListItemView(context);
            }

            return orderView;
        }
	}

	/**
	 * Filler row with a fixed gray background whose height comes from the row's Integer data.
	 */
	static public class SpacingListItemView extends ListItemView {
		int m_Height = 0;

		public SpacingListItemView(Context context) {
			super(context);

			setBackgroundColor(0xffe2e4e5);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int cW = MeasureSpec.getSize(widthMeasureSpec);
			int cH = Screen.ddpY(Utils.AppView.getViewHeight(m_Height));

			setMeasuredDimension(cW, cH);
		}

		@Override
		public void setData(Object data) {
			super.setData(data);
			int height = 0;

			try {
				height = (data != null && data instanceof Integer) ? (Integer)data :  0;
			} catch(Exception e) {
				height = 0;
			}

			if(m_Height != height) {
				m_Height = height;
				requestLayout();
			}
		}
	}


}
