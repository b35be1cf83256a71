/*
 * Builds the game day card shown when the next game has no valid game tickets: a tout image at the
 * top and three tappable bars stacked at the bottom for directions, tickets and parking purchase,
 * of which only the tickets bar is visible by default. Each bar's listener hides the game day
 * panel and then sends a command to the main panel; the purchase listener first asks Tickets for
 * available events and shows an alert when there are none. layoutContent places each bar and then
 * lays out that bar's children, which read the bar's new size, before giving the leftover height
 * to the image. getAvailableSourceItems decides whether the card appears at all.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.Navigation;
import com.cynetor.vncore.data.tickets.AvailableEvent;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

/**
 * Card with one fixed layout: it takes no data from its source item, and only the tout image and
 * the tickets icon are refreshed after construction.
 */
public class C12NoTicketCardView extends CardContentPanel {
	// Image
	//
	protected ImageControl m_ToutImageControl;

	// Layer: Directions
	//
	protected ViewGroup m_DirectionsLayer;
	/**
	 * Children of the directions bar: a divider line along its top, a leading icon, a label and a
	 * trailing arrow.
	 */
	protected View m_DirectionsSplitter;
	protected ImageView m_DirectionsIcon;
	protected TextView m_DirectionsLabel;
	protected ImageView m_DirectionsArrow;

	// Layer: Tickets
	//
	protected ViewGroup m_TicketsLayer;
	/**
	 * Children of the tickets bar, in the same roles and order as the directions bar.
	 */
	protected View m_TicketsSplitter;
	protected ImageView m_TicketsIcon;
	protected TextView m_TicketsLabel;
	protected ImageView m_TicketsArrow;

	// Layer: Purchase
	//
	protected ViewGroup m_PurchaseLayer;
	/**
	 * Children of the purchase bar, in the same roles and order; its divider is laid out with zero
	 * height.
	 */
	protected View m_PurchaseSplitter;
	protected ImageView m_PurchaseIcon;
	protected TextView m_PurchaseLabel;
	protected ImageView m_PurchaseArrow;

	// Listeners: Directions
	//
	protected View.OnClickListener m_DirectionsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Navigate to the directions
			MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
			// The panel is hidden before the command is sent, and the command carries a driving
			// route spec with a null third argument.
			MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Navigation, new Navigation.RouteSpec(Navigation.TravelMode.Drive), null);
		}

	};

	// Listeners: Transit
	//
	protected View.OnClickListener m_TransitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Navigate to the tickets
			MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
			// Opens the tickets section of the main panel after the game day panel is hidden.
			MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Tickets);
		}

	};

	// Listeners: Purchase
	//
	protected View.OnClickListener m_PurchaseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Navigate to the parking purchase, or tell the user nothing is available
			AvailableEvent.List lstAvailable = Tickets.getInstance().getAvailableEvents(2);
			// A null list and an empty list both fall through to the dialog, so the panel stays
			// open in that case.
			if (lstAvailable != null && lstAvailable.size() > 0) {
				MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
				MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Parking);
			} else {
		        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		        // String.format with no arguments returns the text unchanged.
		        String title = String.format("No parking passes available for purchase at this time.");

		        alert.setTitle(title);

		        // The OK handler is empty; the dialog button still closes the dialog.
		        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        });
		        alert.show();
			}
		}

	};

	/**
	 * Create the card shown when there are no tickets
	 *
	 * @param aContext
	 */
	public C12NoTicketCardView(Context aContext) {
		// Registers as a ticket card so the container treats it as one.
		super(aContext, Card.Type.Ticket);

		// Compose
		//
		Configs.ConfigImageSpec imgSpecForTout = Configs.getInstance().getConfig().getImageSpec("notickets_card_tout");
		// The tout image spec is looked up by its config key and cropped to fill its bounds.
		m_ToutImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, imgSpecForTout);

		// Compose: Directions
		//
		int szText = 20;
		// Label text size is 20 by default, 18 on medium screens and 16 on small ones; the medium
		// check runs first.
		if (Screen.isMedium()) {
			szText = 18;
		} else if (Screen.isSmall()) {
			szText = 16;
		}
		// Each bar is a clickable container bound to its listener, and its children are created
		// inside it so their layout is relative to the bar.
		m_DirectionsLayer = BaseView.create(this, m_DirectionsListener);
		m_DirectionsSplitter = Utils.Splitter.create(m_DirectionsLayer, 0xffa5acaf);
		m_DirectionsIcon = Utils.Icon.create(m_DirectionsLayer, R.drawable.gdp_directions_to_stadium_45x45);
		m_DirectionsLabel = Utils.Label.create(m_DirectionsLayer, "Get Directions", szText, 0xff191919, Font.Style.Book);
		m_DirectionsArrow = Utils.Icon.create(m_DirectionsLayer, R.drawable.next_indicator_g_05x13);

		// Compose: Tickets
		//
		m_TicketsLayer = BaseView.create(this, m_TransitListener);
		m_TicketsSplitter = Utils.Splitter.create(m_TicketsLayer, 0xffa5acaf);
		m_TicketsIcon = Utils.Icon.create(m_TicketsLayer, R.drawable.card_icon_tickets);
		m_TicketsLabel = Utils.Label.create(m_TicketsLayer, "Go to Tickets", szText, 0xff191919, Font.Style.Book);
		m_TicketsArrow = Utils.Icon.create(m_TicketsLayer, R.drawable.next_indicator_g_05x13);

		// Compose: Purchase
		//
		m_PurchaseLayer = BaseView.create(this, m_PurchaseListener);
		m_PurchaseSplitter = Utils.Splitter.create(m_PurchaseLayer, 0xffa5acaf);
		m_PurchaseIcon = Utils.Icon.create(m_PurchaseLayer, R.drawable.card_getting_there_purchase_icon);
		m_PurchaseLabel = Utils.Label.create(m_PurchaseLayer, "Purchase Parking", szText, 0xff191919, Font.Style.Book);
		m_PurchaseArrow = Utils.Icon.create(m_PurchaseLayer, R.drawable.next_indicator_g_05x13);

		// Defaults
		//
		m_DirectionsLayer.setVisibility(GONE);
		m_PurchaseLayer.setVisibility(GONE);
		// infoButton comes from the superclass and is hidden for this card.
		infoButton.setVisibility(GONE);
	}

    /**
     * Create an instance of this card.
     *
     * @param aContext
     * @param aSourceItem
     * @return the new card
     */
    public static CardContentPanel createInstance(Context aContext, Object aSourceItem) {
    	// aSourceItem is ignored; getAvailableSourceItems supplies a single null item.
    	return new C12NoTicketCardView(aContext);
    }

	/**
	 * Layout the card content
	 *
	 */
	@Override
	protected void layoutContent(int aLeft, int aTop, int aWidth, int aHeight) {
		// The superclass layout runs first, then the bars and the image are placed inside the
		// given content rectangle.
		super.layoutContent(aLeft, aTop, aWidth, aHeight);

		int gutterX = Screen.ddpX(6);
		int gutterY = Screen.ddpY(6);

		// Layout: Transit
		//
		// Determine transit rectangle
		//
		int szBtnLauncher = 40;
		// Bar height in device units is 40 by default, 50 on medium screens and 60 on large ones,
		// so small screens keep 40.
		if (Screen.isMedium()) {
			szBtnLauncher = 50;
		} else if (Screen.isLarge()) {
			szBtnLauncher = 60;
		}
		int hPos = Screen.ddpY(szBtnLauncher);
		int yPos = aTop + aHeight - hPos;
		// Tickets bar sits at the bottom, for example aTop 0, aHeight 500 and hPos 60 give 440 to
		// 500; layoutTransit must follow this call because it reads the bar's width and height.
		m_TicketsLayer.layout(aLeft, yPos, aLeft + aWidth, yPos + hPos);   // Bar

		// Layout: Transit Content
		//
		layoutTransit();

		// Layout: Directions
		//
		// Determine directions rectangle
		//
		int hPosDirections = Screen.ddpY(szBtnLauncher);
		// Directions bar sits directly above the tickets bar, 380 to 440 in the same example.
		int yPosDirections = aTop + aHeight - hPosDirections - hPos;
		m_DirectionsLayer.layout(aLeft, yPosDirections, aLeft + aWidth, yPosDirections + hPosDirections);   // Bar

		// Layout: Directions Content
		//
		layoutDirections();

		// Layout: Purchase
		//
		// Determine purchase rectangle
		//
		int hPosPurchase = Screen.ddpY(szBtnLauncher);
		// Purchase bar sits above directions, 320 to 380 in the example, so the three rows take
		// 180 from the bottom.
		int yPosPurchase = aTop + aHeight - hPosDirections - hPosPurchase - hPos;
		m_PurchaseLayer.layout(aLeft, yPosPurchase, aLeft + aWidth, yPosPurchase + hPosPurchase);   // Bar

		// Layout: Purchase Content
		//
		layoutPurchase();

		// Determine bounds for upper part (above all three elements)
		//
		int hMinusLaunchers = Math.max(aHeight - hPosDirections - hPos - hPosPurchase, 0);

		// Layout: Tout Image
		//
		int xToutImage = aLeft + gutterX;
		// Width and height are clamped at zero so a narrow or short card never yields negative
		// bounds.
		int wToutImage = Math.max(aWidth - gutterX * 2, 0);
		// In the example 500 minus 180 leaves 320, and one gutter of 6 caps the image height at
		// 314.
		int hToutImage = Math.max(hMinusLaunchers - gutterY, 0);
		// The image height follows its width through the control's height ratio, capped at the
		// space left above the bars. For example, a width of 300 at a ratio of 0.5 gives 150.
		int yToutImgage = Math.min((int)(wToutImage * m_ToutImageControl.getHeightRatio()), hToutImage);
		// The image starts one gutter below the top and is inset by a gutter on each side.
		m_ToutImageControl.layout(xToutImage, aTop + gutterY, xToutImage + wToutImage, aTop + gutterY + yToutImgage);
	}

	/**
	 * Layout the directions
	 */
	protected void layoutDirections() {
		// Determine measurements
		//
		int x = 0;
		int y = 0;
		// Width and height are the ones layoutContent just gave the bar, so this runs only after
		// the bar's own layout.
		int w = m_DirectionsLayer.getWidth();
		int h = m_DirectionsLayer.getHeight();
		// The divider is at least one pixel tall even when the density conversion rounds down to
		// zero.
		int hTop = Math.max(Screen.ddpY(1), 1);

		// Layout Top Splitter
		//
		m_DirectionsSplitter.layout(x, y, x + w, y + hTop);

		int gutterX = Screen.ddpX(6);
		int gutterY = Screen.ddpY(6);
		// Both spacings are 3% of the full bar width taken before the gutters; a 300 wide bar
		// gives 9 each.
		int x1 = (int)(w * .03);
		int x4 = (int)(w * .03);
		y = y + gutterY;
		h = Math.max(h - gutterY * 2, 0);
		x += gutterX;
		w = Math.max(w - gutterX * 2, 0);

		// Layout: Directions Icon (scaled to the row height)
		//
		m_DirectionsIcon.measure(0, 0);
		int wDirectionsIcon = 0;
		if (m_DirectionsIcon.getMeasuredHeight() > 0) {
			// The icon's width is scaled to keep its aspect ratio at the inner row height; the
			// guard leaves width 0 when the measured height is 0. A square drawable at an inner
			// height of 48 gets width 48.
			wDirectionsIcon = h * m_DirectionsIcon.getMeasuredWidth() / m_DirectionsIcon.getMeasuredHeight();
		}
		int hDirectionsIcon = h;
		int xTmp = (h - hDirectionsIcon) / 2;
		m_DirectionsIcon.layout(x + xTmp, y + xTmp, x + xTmp + wDirectionsIcon, y + xTmp + hDirectionsIcon);
		// x moves past the icon and one spacing, and w also drops the right spacing; with w 300,
		// gutters 6 and icon 48, x becomes 63 and w becomes 222.
		x += xTmp + wDirectionsIcon + x1;
		w = Math.max(w - xTmp - wDirectionsIcon - x1 - x4, 0);

		// Layout: Next Indicator
		//
		m_DirectionsArrow.measure(0, 0);

		int wDirectionsArrow = m_DirectionsArrow.getMeasuredWidth();
		int hDirectionsArrow = m_DirectionsArrow.getMeasuredHeight();
		// Arrow is right-aligned in the remaining width and centered vertically at its natural
		// size; an arrow 5 wide lands at x 280.
		int xTmpChevron = x + w - wDirectionsArrow;
		int yTmpChevron = y + (h - hDirectionsArrow) / 2;
		m_DirectionsArrow.layout(xTmpChevron, yTmpChevron, xTmpChevron + wDirectionsArrow, yTmpChevron + hDirectionsArrow);
		// The label width loses the arrow and both spacings again, 222 minus 5 minus 18 giving
		// 199.
		w = Math.max(w - wDirectionsArrow - x1 - x4, 0);

		// Layout: Label
		//
		int wSpecs = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
		int hSpecs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
		m_DirectionsLabel.measure(wSpecs, hSpecs);
		int hLabel = m_DirectionsLabel.getMeasuredHeight();
		int yLabel = y + (h - hLabel) / 2;
		m_DirectionsLabel.layout(x, yLabel, x + w, yLabel + hLabel);
	}

	/**
	 * Layout the transit
	 */
	protected void layoutTransit() {
		// Determine measurements
		//
		int x = 0;
		int y = 0;
		// Same steps as layoutDirections, applied to the tickets bar after its layout in
		// layoutContent.
		int w = m_TicketsLayer.getWidth();
		int h = m_TicketsLayer.getHeight();
		int hTop = Math.max(Screen.ddpY(1), 1);

		// Layout Top Splitter
		//
		m_TicketsSplitter.layout(x, y, x + w, y + hTop);

		int gutterX = Screen.ddpX(6);
		int gutterY = Screen.ddpY(6);
		int x1 = (int)(w * .03);
		int x4 = (int)(w * .03);
		y = y + gutterY;
		h = Math.max(h - gutterY * 2, 0);
		x += gutterX;
		w = Math.max(w - gutterX * 2, 0);

		// Layout: Transit Icon (scaled to the row height)
		//
		m_TicketsIcon.measure(0, 0);
		int wTransitIcon = 0;
		if (m_TicketsIcon.getMeasuredHeight() > 0) {
			wTransitIcon = h * m_TicketsIcon.getMeasuredWidth() / m_TicketsIcon.getMeasuredHeight();
		}
		int hTransitIcon = h;
		int xTmp = (h - hTransitIcon) / 2;
		m_TicketsIcon.layout(x + xTmp, y + xTmp, x + xTmp + wTransitIcon, y + xTmp + hTransitIcon);
		x += xTmp + wTransitIcon + x1;
		w = Math.max(w - xTmp - wTransitIcon - x1 - x4, 0);

		// Layout: Next Indicator
		//
		m_TicketsArrow.measure(0, 0);

		int wTicketsArrow = m_TicketsArrow.getMeasuredWidth();
		int hTicketsArrow = m_TicketsArrow.getMeasuredHeight();
		int xTmpChevron = x + w - wTicketsArrow;
		int yTmpChevron = y + (h - hTicketsArrow) / 2;
		m_TicketsArrow.layout(xTmpChevron, yTmpChevron, xTmpChevron + wTicketsArrow, yTmpChevron + hTicketsArrow);
		w = Math.max(w - wTicketsArrow - x1 - x4, 0);

		// Layout: Label
		//
		int wSpecs = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
		int hSpecs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
		m_TicketsLabel.measure(wSpecs, hSpecs);
		int hLabel = m_TicketsLabel.getMeasuredHeight();
		int yLabel = y + (h - hLabel) / 2;
		m_TicketsLabel.layout(x, yLabel, x + w, yLabel + hLabel);
	}

	/**
	 * Layout the purchase row
	 */
	protected void layoutPurchase() {
		// Determine measurements
		//
		int x = 0;
		int y = 0;
		int w = m_PurchaseLayer.getWidth();
		int h = m_PurchaseLayer.getHeight();
		// Zero height leaves the purchase divider with no visible area, unlike the other two rows.
		int hTop = 0;

		// Layout Top Splitter
		//
		m_PurchaseSplitter.layout(x, y, x + w, y + hTop);

		// Everything below repeats the directions layout on the purchase bar.
		int gutterX = Screen.ddpX(6);
		int gutterY = Screen.ddpY(6);
		int x1 = (int)(w * .03);
		int x4 = (int)(w * .03);
		y = y + gutterY;
		h = Math.max(h - gutterY * 2, 0);
		x += gutterX;
		w = Math.max(w - gutterX * 2, 0);

		// Layout: Purchase Icon (scaled to the row height)
		//
		m_PurchaseIcon.measure(0, 0);
		int wPurchaseIcon = 0;
		if (m_PurchaseIcon.getMeasuredHeight() > 0) {
			wPurchaseIcon = h * m_PurchaseIcon.getMeasuredWidth() / m_PurchaseIcon.getMeasuredHeight();
		}
		int hPurchaseIcon = h;
		int xTmp = (h - hPurchaseIcon) / 2;
		m_PurchaseIcon.layout(x + xTmp, y + xTmp, x + xTmp + wPurchaseIcon, y + xTmp + hPurchaseIcon);
		x += xTmp + wPurchaseIcon + x1;
		w = Math.max(w - xTmp - wPurchaseIcon - x1 - x4, 0);

		// Layout: Next Indicator
		//
		m_PurchaseArrow.measure(0, 0);

		int wPurchaseArrow = m_PurchaseArrow.getMeasuredWidth();
		int hPurchaseArrow = m_PurchaseArrow.getMeasuredHeight();
		int xTmpChevron = x + w - wPurchaseArrow;
		int yTmpChevron = y + (h - hPurchaseArrow) / 2;
		m_PurchaseArrow.layout(xTmpChevron, yTmpChevron, xTmpChevron + wPurchaseArrow, yTmpChevron + hPurchaseArrow);
		w = Math.max(w - wPurchaseArrow - x1 - x4, 0);

		// Layout: Label
		//
		int wSpecs = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
		int hSpecs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
		m_PurchaseLabel.measure(wSpecs, hSpecs);
		int hLabel = m_PurchaseLabel.getMeasuredHeight();
		int yLabel = y + (h - hLabel) / 2;
		m_PurchaseLabel.layout(x, yLabel, x + w, yLabel + hLabel);
	}

    /**
     * Content view is activated
     */
    @Override
    public void activate() {
    	super.activate();

    	// The image is refreshed each time the card becomes active.
    	m_ToutImageControl.update();
    }

    /**
     * Content view is deactivated
     */
    @Override
    public void deactivate() {
        super.deactivate();
    }

	@Override
	public void onPanelDidShow() {
		super.onPanelDidShow();
		// Showing the panel refreshes the image and resets the tickets icon.
		updateContent();
	}

	protected void updateContent() {
		m_ToutImageControl.update();

		// Sets the same drawable the constructor used for the tickets icon.
		m_TicketsIcon.setImageResource(R.drawable.card_icon_tickets);
	}

    /**
     * Returns null when the config disables ticket cards or valid game tickets exist for the next
     * event; otherwise returns a list holding one null, which yields one card.
     */
    public static ArrayList<?> getAvailableSourceItems() {
    	ArrayList<Object> itemsResult = null;

		// Defaults to true, so the ticket check still runs when Configs or its config is missing.
		boolean isE9 = true;
		if (Configs.getInstance() != null) {
			Configs.Config config = Configs.getInstance().getConfig();
			if (config != null)
				isE9 = config.isHasTicketCard();
		}

		if (isE9) {
	    	GameEvents.GameEvent nextEvent = GameEvents.getInstance().getNextEvent();

	    	// Looks up game tickets in the VALID state for the next event returned by GameEvents.
	    	Tickets.List lstTmp = Tickets.getInstance().getTicketsList(Tickets.Ticket.Type.Game, nextEvent, Tickets.Ticket.TicketState.VALID, true);
			// Both a null and an empty ticket list count as having no tickets.
			if (lstTmp == null || lstTmp.size() <= 0) {
				itemsResult = new ArrayList<Object>();

				itemsResult.add(null);
			}
		}

		return itemsResult;
    }

}
