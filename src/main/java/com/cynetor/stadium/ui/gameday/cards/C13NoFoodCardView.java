/*
 * Builds a game-day card with a tout image on top and tappable command rows stacked at the bottom:
 * In-Seat Delivery, Express Pickup and an optional Merchandise Delivery row. Tapping a row hides
 * the game-day panel and sends a matching command to the main panel. The constructor creates the
 * views. layoutContent places the tout and rows, then calls the per-row helpers, which position
 * each row's splitter, icon, arrow and label. activate and deactivate register and remove a
 * Configs listener; that listener and onPanelDidShow call updateContent, which decides whether the
 * merchandise row is visible before the next layout. The static getAvailableSourceItems decides
 * whether the card is offered at all.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.tickets.AvailableEvent;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

public class C13NoFoodCardView extends CardContentPanel
{
	/**
	 * Each row listener hides the game-day panel first and then issues its command, so the target
	 * screen replaces the card panel rather than opening beneath it.
	 */
	protected View.OnClickListener m_InSeatListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) 
		{
			MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
			MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.FoodAndDrinkDelivery);
		}
	};
	/**
	 * Opens the pickup flow in the same way as the in-seat row.
	 */
	protected View.OnClickListener m_ExpressListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) 
		{
			MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
			MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.FoodAndDrinkPickup);
		}
	};
	/**
	 * Opens the merchandise flow; it only fires while the merchandise row is visible.
	 */
	protected View.OnClickListener m_MerchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) 
		{
			MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
			MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Merchandise);
		}
	};
	
	/**
	 * If Tickets returns a non-empty list for argument 2, opens the Parking command; on a null or
	 * empty list it shows an alert whose OK button only dismisses it.
	 */
	private View.OnClickListener m_PurchaseListener = new View.OnClickListener() 
	{
		@Override
		public void onClick (View v)
		{
			AvailableEvent.List list = Tickets.getInstance().getAvailableEvents(2);
			if (list != null && list.size() > 0)
			{
				MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
				MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Parking);
			}
			else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
				String title = String.format("No parking passes available for purchase at this time.");
				alert.setTitle(title);
				alert.setPositiveButton ("OK",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick (DialogInterface dialog, int whichButton) 
						{
						}
	    			}
				);
				alert.show();
			}
		}
	};
	
	/**
	 * Only a Succeeded status triggers a refresh, so other statuses leave the card as it is.
	 */
	protected Configs.Listener m_ConfigsListener = new Configs.Listener() 
	{
		@Override
		public void onConfigsUpdated ()
		{
			Configs instconfigs = Configs.getInstance();
			if (instconfigs != null)
			{
				int status = instconfigs.getStatus();
				if (status == DataActivity.Status.Succeeded)
					updateContent();
			}
		}
	};

	/**
	 * Tout image built from the config spec; its height ratio drives the tout height in
	 * layoutContent.
	 */
	protected ImageControl	m_ToutImageControl;
    /**
     * Plain white background behind the command rows, always sized for three rows.
     */
    protected View		m_CommandsView;
	/**
	 * Each row layer owns its splitter, icon, label and arrow, which are laid out relative to the
	 * layer.
	 */
	protected ViewGroup	m_InSeatLayer;
	protected View		m_InSeatSplitter;
	protected ImageView	m_InSeatIcon;
	protected TextView	m_InSeatLabel;
	protected ImageView	m_InSeatArrow;
	protected ViewGroup	m_ExpressLayer;
	protected View		m_ExpressSplitter;
	protected ImageView	m_ExpressIcon;
	protected TextView	m_ExpressLabel;
	protected ImageView	m_ExpressArrow;
	protected ViewGroup	m_MerchLayer;
	protected View		m_MerchSplitter;
	protected ImageView	m_MerchIcon;
	protected TextView	m_MerchLabel;
	protected ImageView	m_MerchArrow;

	public C13NoFoodCardView (Context context)
	{
		super (context, 13);

		// The tout comes from the config's "nofoodorders_card_tout" image spec and is
		// center-cropped to fill its box.
		Configs.ConfigImageSpec spec = Configs.getInstance().getConfig().getImageSpec ("nofoodorders_card_tout");
		m_ToutImageControl = ImageControl.create (this, ImageView.ScaleType.CENTER_CROP, spec);
		
		// Label size depends on screen class: 18 on medium, 16 on small, 20 otherwise.
		int fontSize;
		if (Screen.isMedium())
			fontSize = 18;
		else if (Screen.isSmall())
			fontSize = 16;
		else
			fontSize = 20;
		
        m_CommandsView = Utils.Layer.create (this, Color.WHITE);
		// The row layer receives the click listener, so a tap anywhere in the row, including the
		// icon and arrow, triggers the command.
		m_InSeatLayer = BaseView.create (this, m_InSeatListener);
		m_InSeatSplitter = Utils.Splitter.create (m_InSeatLayer, -5919569);
		m_InSeatIcon = Utils.Icon.create (m_InSeatLayer, R.drawable.card_icon_inseatdelivery);
		m_InSeatLabel = Utils.Label.create (m_InSeatLayer, "In-Seat Delivery", fontSize, -15132391, Font.Style.Book);
		m_InSeatArrow = Utils.Icon.create (m_InSeatLayer, R.drawable.next_indicator_g_05x13);
		m_ExpressLayer = BaseView.create (this, m_ExpressListener);
		m_ExpressSplitter = Utils.Splitter.create (m_ExpressLayer, -5919569);
		m_ExpressIcon = Utils.Icon.create (m_ExpressLayer, R.drawable.card_icon_expresspickup);
		m_ExpressLabel = Utils.Label.create (m_ExpressLayer, "Express Pickup", fontSize, -15132391, Font.Style.Book);
		m_ExpressArrow = Utils.Icon.create (m_ExpressLayer, R.drawable.next_indicator_g_05x13);
		m_MerchLayer = BaseView.create (this, m_MerchListener);
		m_MerchSplitter = Utils.Splitter.create (m_MerchLayer, -5919569);
		m_MerchIcon = Utils.Icon.create (m_MerchLayer, R.drawable.card_icon_merchandise);
		m_MerchLabel = Utils.Label.create (m_MerchLayer, "Merchandise Delivery", fontSize, -15132391, Font.Style.Book);
		m_MerchArrow = Utils.Icon.create (m_MerchLayer, R.drawable.next_indicator_g_05x13);
		m_MerchLayer.setVisibility(View.GONE); //hide the merch layer by default, so if the company doesn't have merch it won't show


		
		// The inherited info button is hidden, so this card shows no info action.
		infoButton.setVisibility(View.GONE);
	}
	
	/**
	 * sourceItem is ignored; every instance is built the same way.
	 */
	public static CardContentPanel createInstance (Context context, Object sourceItem)
	{
		return new C13NoFoodCardView(context);
	}

	@Override
	protected void layoutContent (int x, int y, int w, int h)
	{
		super.layoutContent (x, y, w, h);

		// Insets the content on all sides, e.g. if ddpX(6) is 12, a width of 360 becomes 336
		// starting 12 further right.
		int gutter_x = Screen.ddpX(6);
		int gutter_y = Screen.ddpY(6);
		w -= gutter_x * 2;
		h -= gutter_y * 2;
		x += gutter_x;
		y += gutter_y;

		//Tout
		int th = (int)(w * m_ToutImageControl.getHeightRatio());
		// Tout height follows its width, e.g. width 336 with ratio 0.5 gives 168.
		m_ToutImageControl.layout (x ,y, x + w, y + th);

		// Base row height is 40, 50 on medium screens and 60 on large, then scaled by ddpY.
		int row_h = 40;
		if (Screen.isMedium())
			row_h = 50;
		else if (Screen.isLarge())
			row_h = 60;
		row_h = Screen.ddpY(row_h);
        int ch = row_h * 3;
        // command rows are placed from the bottom of the padded area upwards
        int cy = h - ch + gutter_y;
		// Example: original height 600 with a gutter of 12 gives h 576; with rows of 60, ch is 180
		// and cy is 576 - 180 + 12 = 408.
		m_CommandsView.layout (x, cy, x + w, cy + ch);
		// Rows fill upward from the padded bottom: 576 + 12 = 588 in the example, which is the
		// original height minus the gutter.
		int bottom = h + gutter_y;

		// With the merchandise row hidden, in-seat and express take the two lowest slots and the
		// top slot of the three-row background stays empty.
		if (m_MerchLayer.getVisibility() == View.VISIBLE)
		{
			bottom -= row_h;
			m_MerchLayer.layout (x, bottom, x + w, bottom + row_h);
			// Each helper reads its layer's width and height, so it must run after that layer's
			// layout call.
			layoutMerchandise();
		}
		
		bottom -= row_h;
		m_InSeatLayer.layout (x, bottom, x + w, bottom + row_h);
		layoutInSeat();

		bottom -= row_h;
		m_ExpressLayer.layout (x, bottom, x + w, bottom + row_h);
		layoutExpress();
	}

	/**
	 * Lays out one row: a hairline splitter on top, then an icon scaled to the padded height, a
	 * right-aligned arrow and a vertically centered label filling the space between.
	 */
	protected void layoutInSeat ()
	{
		int x = 0;
		int y = 0;
		int w = m_InSeatLayer.getWidth();
		int h = m_InSeatLayer.getHeight();

		// Keeps the splitter at least one pixel thick even when ddpY(1) rounds to 0.
		int h_s = Math.max (Screen.ddpY(1), 1);
		m_InSeatSplitter.layout (x, y, x+ w, y + h_s);

		int pad_x = Screen.ddpX(6);
		int pad_y = Screen.ddpY(6);
		// Gutters are 3% of the full row width before padding, e.g. 336 gives 10.
		int between_gutter = (int)(w * 0.03);
        int end_gutter = (int)(w * 0.03);

		y += pad_y;
		// Clamping to 0 keeps sizes non-negative when the row is shorter than the padding.
		h = Math.max (h - pad_y * 2, 0);

		x += pad_x;
		w = Math.max (w - pad_x * 2, 0);

		//Icon
		m_InSeatIcon.measure (0, 0);
		int icon_h = h;
		// Scales the icon to the row height while keeping its aspect, e.g. a 48x32 drawable in a
		// 48-high row becomes 72 wide; a zero measured height gives width 0 and avoids dividing by
		// zero.
		int icon_w = m_InSeatIcon.getMeasuredHeight() > 0 ? (m_InSeatIcon.getMeasuredWidth() * icon_h / m_InSeatIcon.getMeasuredHeight()) : 0;
		// icon_h equals h, so pad_h is 0 and the icon starts at the padded corner.
		int pad_h = (h - icon_h) / 2;
		m_InSeatIcon.layout (x + pad_h, y + pad_h, x + pad_h + icon_w, y + pad_h + icon_h);

		// Moves past the icon so the arrow and label share only the remaining width.
		x += (icon_w + pad_h + between_gutter);
		w = Math.max (w - (icon_w + pad_h + between_gutter + end_gutter), 0);

		//Arrow
		m_InSeatArrow.measure (0, 0);
		icon_h = m_InSeatArrow.getMeasuredHeight();
		icon_w = m_InSeatArrow.getMeasuredWidth();
		// The arrow keeps its natural size, its right edge sits at x + w, and it is centered
		// vertically.
		m_InSeatArrow.layout (x + w - icon_w, y + (h - icon_h) / 2, x + w - icon_w + icon_w, y  + ((h - icon_h) / 2) + icon_h);
		// Shrinks the label area so the label cannot run under the arrow.
		w = Math.max (w - (icon_w + between_gutter + end_gutter), 0);

		//Label
		int hspec = MeasureSpec.makeMeasureSpec (w, MeasureSpec.AT_MOST);
		int vspec = MeasureSpec.makeMeasureSpec (h, MeasureSpec.AT_MOST);
		// AT_MOST lets the label measure shorter than the row; its measured height is used to
		// center it vertically.
		m_InSeatLabel.measure (hspec, vspec);
		int label_h = m_InSeatLabel.getMeasuredHeight();
		m_InSeatLabel.layout (x, y + (h - label_h) / 2, x + w, y + (h - label_h) / 2 + label_h);
	}

	/**
	 * Same steps as layoutInSeat, applied to the express row's views.
	 */
	protected void layoutExpress ()
	{
		int x = 0;
		int y = 0;
		int w = m_ExpressLayer.getWidth();
		int h = m_ExpressLayer.getHeight();

		int h_s = Math.max (Screen.ddpY(1), 1);
		m_ExpressSplitter.layout (x, y, x+ w, y + h_s);

		int pad_x = Screen.ddpX(6);
		int pad_y = Screen.ddpY(6);
		int between_gutter = (int)(w * 0.03);
        int end_gutter = (int)(w * 0.03);

		y += pad_y;
		h = Math.max (h - pad_y * 2, 0);

		x += pad_x;
		w = Math.max (w - pad_x * 2, 0);

		//Icon
		m_ExpressIcon.measure (0, 0);
		int icon_h = h;
		int icon_w = m_ExpressIcon.getMeasuredHeight() > 0 ? (m_ExpressIcon.getMeasuredWidth() * icon_h / m_ExpressIcon.getMeasuredHeight()) : 0;
		int pad_h = (h - icon_h) / 2;
		m_ExpressIcon.layout (x + pad_h, y + pad_h, x + pad_h + icon_w, y + pad_h + icon_h);

		x += (icon_w + pad_h + between_gutter);
		w = Math.max (w - (icon_w + pad_h + between_gutter + end_gutter), 0);

		//Arrow
		m_ExpressArrow.measure (0, 0);
		icon_h = m_ExpressArrow.getMeasuredHeight();
		icon_w = m_ExpressArrow.getMeasuredWidth();
		m_ExpressArrow.layout (x + w - icon_w, y + (h - icon_h) / 2, x + w - icon_w + icon_w, y  + ((h - icon_h) / 2) + icon_h);
		w = Math.max (w - (icon_w + between_gutter + end_gutter), 0);

		//Label
		int hspec = MeasureSpec.makeMeasureSpec (w, MeasureSpec.AT_MOST);
		int vspec = MeasureSpec.makeMeasureSpec (h, MeasureSpec.AT_MOST);
		m_ExpressLabel.measure (hspec, vspec);
		int label_h = m_ExpressLabel.getMeasuredHeight();
		m_ExpressLabel.layout (x, y + (h - label_h) / 2, x + w, y + (h - label_h) / 2 + label_h);
	}

	/**
	 * Same steps as layoutInSeat, applied to the merchandise row's views.
	 */
	protected void layoutMerchandise ()
	{
		int x = 0;
		int y = 0;
		int w = m_MerchLayer.getWidth();
		int h = m_MerchLayer.getHeight();

		int h_s = Math.max (Screen.ddpY(1), 1);
		m_MerchSplitter.layout (x, y, x+ w, y + h_s);

		int pad_x = Screen.ddpX(6);
		int pad_y = Screen.ddpY(6);
		int between_gutter = (int)(w * 0.03);
        int end_gutter = (int)(w * 0.03);

		y += pad_y;
		h = Math.max (h - pad_y * 2, 0);

		x += pad_x;
		w = Math.max (w - pad_x * 2, 0);

		//Icon
		m_MerchIcon.measure (0, 0);
		int icon_h = h;
		int icon_w = m_MerchIcon.getMeasuredHeight() > 0 ? (m_MerchIcon.getMeasuredWidth() * icon_h / m_MerchIcon.getMeasuredHeight()) : 0;
		int pad_h = (h - icon_h) / 2;
		m_MerchIcon.layout (x + pad_h, y + pad_h, x + pad_h + icon_w, y + pad_h + icon_h);

		x += (icon_w + pad_h + between_gutter);
		w = Math.max (w - (icon_w + pad_h + between_gutter + end_gutter), 0);

		//Arrow
		m_MerchArrow.measure (0, 0);
		icon_h = m_MerchArrow.getMeasuredHeight();
		icon_w = m_MerchArrow.getMeasuredWidth();
		m_MerchArrow.layout (x + w - icon_w, y + (h - icon_h) / 2, x + w - icon_w + icon_w, y  + ((h - icon_h) / 2) + icon_h);
		w = Math.max (w - (icon_w + between_gutter + end_gutter), 0);

		//Label
		int hspec = MeasureSpec.makeMeasureSpec (w, MeasureSpec.AT_MOST);
		int vspec = MeasureSpec.makeMeasureSpec (h, MeasureSpec.AT_MOST);
		m_MerchLabel.measure (hspec, vspec);
		int label_h = m_MerchLabel.getMeasuredHeight();
		m_MerchLabel.layout (x, y + (h - label_h) / 2, x + w, y + (h - label_h) / 2 + label_h);
	}

	@Override
	public void activate ()
	{
		super.activate();
		// Paired with the removal in deactivate; the same listener instance must be used for both
		// so the config store keeps no stale reference.
		Configs.getInstance().addListener(m_ConfigsListener);
		m_ToutImageControl.update();
	}

	@Override
	public void deactivate ()
	{
		super.deactivate();
		Configs.getInstance().removeListener(m_ConfigsListener);
	}

	@Override
	public void onPanelDidShow() 
	{
		super.onPanelDidShow();
		// Refreshes on every show so the merchandise row follows the current config even if no
		// update arrived while the card was inactive.
		updateContent();
	}
	
	protected void updateContent ()
	{
		m_ToutImageControl.update();
		// Reapplies the row icons on each refresh together with the tout.
		m_InSeatIcon.setImageResource(R.drawable.card_icon_inseatdelivery);
		m_ExpressIcon.setImageResource(R.drawable.card_icon_expresspickup);
		m_MerchIcon.setImageResource(R.drawable.card_icon_merchandise);
		
		//check if they want to show the merch layer or not
		boolean isMerchLayerVis = true;
		if (Configs.getInstance() != null)
		{
			Configs.Config config = Configs.getInstance().getConfig();
			if (config != null)
				isMerchLayerVis = config.isHasMerchCard();
		}
		// When there is no Configs instance or no config, the row is shown, unlike the hidden
		// default set in the constructor.
		m_MerchLayer.setVisibility(isMerchLayerVis ? View.VISIBLE : View.GONE);
		
	}
	
	//Should this card be displayed in the "Available Cards" selection
	public static ArrayList<?> getAvailableSourceItems ()
	{
		// A missing config counts as having no orders card, which hides the card.
		boolean hasOrdersCard = false;
		Configs.Config config = Configs.getInstance().getConfig();
		if (config != null)
			hasOrdersCard = config.hasOrdersCard();
		
		//now check to see if they have any active orders
		int foodOrders = 0;
		// A missing order list counts as zero orders.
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
		
		// A one-element list holding null offers one instance of this card; a null return offers
		// none.
		ArrayList<Object> a = new ArrayList<Object>();
		a.add(null);
		return a;
		
	}
}
