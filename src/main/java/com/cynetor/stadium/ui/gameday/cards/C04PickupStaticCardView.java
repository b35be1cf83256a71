/*
 * Renders a game-day card for one food pickup order: the stand image with the order's QR code, a
 * status ribbon, instructions, location and a cancel button, above a bottom strip that shows
 * directions once the order is assigned and the order number and client name before that. activate
 * registers with Stadium for order changes and deactivate removes that registration. Each change
 * looks the order up again by UUID and refreshes the views through updateContent, which then
 * relays out. The cancel button sends at most one request at a time and marks the order cancelled
 * on a 200 reply. Static factory methods let the card host list pickup orders, build one card per
 * order and match a card to its order.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.controls.DashControl;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.RoundedTextButtonControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.ui.ExploreStadiumNavigatePanel;
import com.cynetor.vnfoodmerchandise.ui.FoodOrdersPanel;
import com.cynetor.vntickets.ui.TicketDetailPanel;

import java.util.ArrayList;

public class C04PickupStaticCardView extends CardContentPanel
{
	/**
	 * The order shown; updateOrder replaces it with the current copy from Stadium, and it may be
	 * null, in which case updateContent leaves the views unchanged.
	 */
	protected Order m_Order;
	/**
	 * In-flight cancel request, non-null only between cancelOrder and didLoad or deactivate;
	 * cancelOrder checks it so taps cannot send a second request.
	 */
	protected Http.JsonRequest m_Request;

	/**
	 * Registered in activate and removed in deactivate, so order refreshes happen only while the
	 * card is active.
	 */
	protected Stadium.Listener m_StadiumListner = new Stadium.Listener()
	{
		@Override
		public void onOrdersChanged()
		{
			updateOrder();
		}
	};

	protected View.OnClickListener m_DirectionsListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			didDirections();
		}
	};


	/**
	 * onArrivalTimeCalculated ignores the time; didNavigtion reopens the game-day panel on this
	 * card's type.
	 */
	protected ExploreStadiumNavigatePanel.Listener m_NavigationListener = new ExploreStadiumNavigatePanel.Listener()
	{
		@Override
		public void onArrivalTimeCalculated(int min)
		{
		}

		@Override
		public void didNavigtion()
		{
			MainPanel mainPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
			mainPanel.showGameDayPanel(cardType);
		}
	};

	// FRONT
	protected ImageControl m_BackImageControl;
	protected TicketDetailPanel.QRCodeView m_QRCodeView;
	protected View m_StatusLayer;
	protected TextView m_StatusLabel;
	protected View m_InfoLayer;
	protected TextView m_TitleLabel;

	protected TextView m_InstructionLabel;
	protected TextView m_LocationLabel;

	protected RoundedTextButtonControl m_ButtonCancel;



	// DIRECTIONS LAYER
	protected ViewGroup m_DirectionsLayer;
	protected View m_DirectionsSplitter;
	protected ImageView m_DirectionsIcon;
	protected TextView m_DirectionsLabel;
	protected ImageView m_DirectionsArrow;


	// DETAILS LAYER
	protected ViewGroup m_DetailsLayer;
	protected View m_DetailsSplitter;
	protected TextView m_DetailsOrderTitle;
	protected TextView m_DetailsOrderValue;
	protected DashControl m_DetailsDashControl;
	protected TextView m_DetailsNameTitle;
	protected TextView m_DetailsNameValue;


	public C04PickupStaticCardView(Context context)
	{
		super(context, Card.Type.Pickup);

		m_BackImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
		m_QRCodeView = TicketDetailPanel.QRCodeView.create(this);
		// Left-to-right red gradient behind the status text, drawn as its own layer so it can be
		// sized to the measured label.
		m_StatusLayer = Utils.Layer.create(this, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFFBA0000, 0xFF870000}));
		m_StatusLabel = Utils.Label.create(this, "", Screen.isSmall() ? 13 : 16, Color.WHITE, Font.Style.Book);
		m_InfoLayer = Utils.Layer.create(this, 0x80FFFFFF);
		m_TitleLabel = Utils.Label.create(this, "", Screen.isSmall() ? 18 : 24, Color.BLACK, Font.Style.Bold);
		m_InstructionLabel = Utils.Label.create(this, "", Screen.isSmall() ? 13 : 20, 0xFF191919, Font.Style.Book, true);
		m_LocationLabel = Utils.Label.create(this, "", Screen.isSmall() ? 13 : 20, 0xFF595959, Font.Style.Book, true);

		// Uses the context directly rather than a create helper, so it needs the explicit addView
		// below.
		m_ButtonCancel = new RoundedTextButtonControl(context, "Cancel this Order", Screen.isSmall() ? 17 : 24, Color.WHITE, 0xFF0180B3, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancelOrder();
			}
		});
		// Content height is fixed per screen size (28 or 40) before measuring; measure in
		// layoutContent only forces the width.
		m_ButtonCancel.m_ContentH = Screen.isSmall() ? 28 : 40;
		addView(m_ButtonCancel);

		// DIRECTIONS LAYER
		m_DirectionsLayer = BaseView.create(this, m_DirectionsListener);
		m_DirectionsSplitter = Utils.Splitter.create(m_DirectionsLayer, 0xFFA5ACAF);
		m_DirectionsIcon = Utils.Icon.create(m_DirectionsLayer, R.drawable.gdp_directions_to_stadium_45x45);
		m_DirectionsLabel = Utils.Label.create(m_DirectionsLayer, "Get Directions", Screen.isSmall() ? 16 : 20, 0xFF191919, Font.Style.Book);
		m_DirectionsArrow = Utils.Icon.create(m_DirectionsLayer, R.drawable.next_indicator_g_05x13);

		// DETAILS LAYER
		m_DetailsLayer = BaseView.create(this);
		m_DetailsSplitter = Utils.Splitter.create(m_DetailsLayer, 0xFFA5ACAF);
		m_DetailsOrderTitle = Utils.Label.create(m_DetailsLayer, "ORDER #", Screen.isSmall() ? 15 : 18, 0xFF595959, Font.Style.Book, Gravity.LEFT);
		m_DetailsOrderValue = Utils.Label.create(m_DetailsLayer, "", Screen.isSmall() ? 19 : 28, 0xFF191919, Font.Style.Bold, Gravity.LEFT);
		m_DetailsDashControl = DashControl.create(m_DetailsLayer, 0xFFA5ACAF, Screen.ddpY(8), Screen.ddpY(4));
		m_DetailsNameTitle = Utils.Label.create(m_DetailsLayer, "NAME", Screen.isSmall() ? 15 : 18, 0xFF595959, Font.Style.Book, Gravity.LEFT);
		m_DetailsNameValue = Utils.Label.create(m_DetailsLayer, "", Screen.isSmall() ? 19 : 28, 0xFF191919, Font.Style.Bold, Gravity.LEFT);

		// Moved to the end of the child list so it draws above the views added after the base
		// class created it.
		infoButton.bringToFront();
	}


	/**
	 * Chains to the view-building constructor first; nothing is filled in until activate or
	 * onPanelDidShow calls updateContent.
	 */
	public C04PickupStaticCardView(Context context, Order order)
	{
		this(context);
		m_Order = order;
	}


	/**
	 * The directions and details strips are stacked on the same bottom band, and updateContent
	 * keeps at most one visible; the rest of the card is laid out in the height left above
	 * whichever is visible.
	 */
	@Override
	protected void layoutContent(int x, int y, int width, int height)
	{
		super.layoutContent(x, y, width, height);

		int gutterX = Screen.ddpX(6);
		int gutterY = Screen.ddpY(6);
		int buttonH;
		int labelW;
		int labelH;
		int w;
		int h;

		int directionsH = getDirectionsHeight();
		int detailsH = getDetailsHeight();

		// Directions Layer, anchored to the bottom of the content
		w = width;
		h = directionsH;
		// Both strips end exactly at y + height, e.g. y 0, height 600, strip 80 gives a top of
		// 520.
		int layerY = y + height - h;
		m_DirectionsLayer.layout(x, layerY, x + w, layerY + h);
		layoutDirections();

		// Details Layer, anchored to the bottom of the content
		w = width;
		h = detailsH;
		layerY = y + height - h;
		m_DetailsLayer.layout(x, layerY, x + w, layerY + h);
		layoutDetails();


		// Only the visible strip's height is taken from the card area; if neither is visible the
		// full height remains.
		if(m_DetailsLayer.getVisibility() == View.VISIBLE) height = Math.max(height - detailsH, 0);
		else if(m_DirectionsLayer.getVisibility() == View.VISIBLE) height = Math.max(height - directionsH, 0);

		// Back Image Control
		x += gutterX;
		width = Math.max(width - (2 * gutterX), 0);
		y += gutterY;
		height = Math.max(height - gutterY, 0);
		// Image height is the smaller of 110% of the width and 80% of the height, e.g. width 300
		// and height 500 give min(330, 400) = 330.
		h = Math.round(Math.min(width * 1.1f, height * 0.8f));
		m_BackImageControl.layout(x, y, x + width, y + h);
		// The image is split into a lower third for the info overlay and an upper two thirds for
		// the QR code and status ribbon; 330 gives h1 110 and h2 220.
		int h1 = (h / 3);
		int h2 = h - h1;

		// QR Image
		int side = (2 * Math.min(width, h)) / 5;
		m_QRCodeView.measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
		int w1 = m_QRCodeView.getMeasuredWidth();
		int h2a = m_QRCodeView.getMeasuredHeight();
		int x1 = x + ((width - w1) / 2);
		int y1 = y + ((h2 - h2a) / 2);
		m_QRCodeView.layout(x1, y1, x1 + w1, y1 + h2a);

		// Status Label & Layer
		m_StatusLabel.measure(0, 0);
		labelW = m_StatusLabel.getMeasuredWidth();
		labelH = m_StatusLabel.getMeasuredHeight();
		// The ribbon pads the label by 10 horizontally and 3 vertically, and sits on the left edge
		// flush with the bottom of the upper band.
		w1 = labelW + (2 * Screen.ddpX(10));
		int h2b = labelH + (2 * Screen.ddpY(3));
		x1 = x;
		y1 = y + h2 - h2b;
		m_StatusLayer.layout(x1, y1, x1 + w1, y1 + h2b);

		x1 = x + ((w1 - labelW) / 2);
		y1 = y + h2 - h2b + ((h2b - labelH) / 2);
		m_StatusLabel.layout(x1, y1, x1 + labelW, y1 + labelH);

		// Info Layer
		x1 = x;
		y1 = y + h2;
		w1 = width;
		h2a = h1;
		m_InfoLayer.layout(x1, y1, x1 + w1, y1 + h2a);

		// Instructional Label
		int outerGutterX = Screen.ddpX(10);
		x1 = x + (Screen.isSmall() ? 0 : outerGutterX);
		w1 = width - (Screen.isSmall() ? 0 : (2 * outerGutterX));
		w1 = Math.max(w1, 0);
		// Height limit is the info overlay's height, and the label's top takes one third of the
		// overlay's free space so it sits above centre.
		m_InstructionLabel.measure(MeasureSpec.makeMeasureSpec(w1, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h2a, MeasureSpec.AT_MOST));
		labelH = m_InstructionLabel.getMeasuredHeight();
		y1 = y + h2 + ((h2a - labelH) / 3);
		m_InstructionLabel.layout(x1, y1, x1 + w1, y1 + labelH);

		// Title Label
		x1 = x + (Screen.isSmall() ? 0 : outerGutterX);
		y1 += labelH + Screen.ddpY(Screen.isSmall() ? 8 : 18);
		int w2 = width - (Screen.isSmall() ? 0 : (2 * outerGutterX));
		w2 = Math.max(w2, 0);
		// h still holds the image height here, so h2b is the height left below the image; h is
		// then reused as the spacing between title, location and button.
		h2b = Math.max(height - h, 0);
		h = Screen.isSmall() ? 0 : Screen.ddpY(3);
		m_TitleLabel.measure(0, 0);
		labelH = m_TitleLabel.getMeasuredHeight();
		// The location label may only use what remains below the title and one spacer, clamped at
		// zero so the measure spec stays valid.
		int h3 = Math.max(h2b - labelH - h, 0);
		m_LocationLabel.measure(MeasureSpec.makeMeasureSpec(w2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h3, MeasureSpec.AT_MOST));
		h3 = m_LocationLabel.getMeasuredHeight();
		m_TitleLabel.layout(x1, y1, x1 + w2, y1 + labelH);
		y1 += labelH + h;
		m_LocationLabel.layout(x1, y1, x1 + w2, y1 + h3);
		y1 += h3 + h;

		// Buttons
		m_ButtonCancel.measure(MeasureSpec.makeMeasureSpec(w2, MeasureSpec.EXACTLY), 0);
		buttonH = m_ButtonCancel.getMeasuredHeight();
		w1 = m_ButtonCancel.getMeasuredWidth();
		m_ButtonCancel.layout(x1, y1, x1 + w1, y1 + buttonH);
	}

	/**
	 * Strip height in scaled units: 40 on medium screens, 80 on large, otherwise 25.
	 */
	private int getDirectionsHeight()
	{
		int h = 25;
		if(Screen.isMedium()) h = 40;
		else if(Screen.isLarge()) h = 80;
		return Screen.ddpY(h);
	}

	/**
	 * Same screen-size choice as the directions strip: 90 on medium, 110 on large, otherwise 70.
	 */
	private int getDetailsHeight()
	{
		int h = 70;
		if(Screen.isMedium()) h = 90;
		else if(Screen.isLarge()) h = 110;
		return Screen.ddpY(h);
	}

	/**
	 * Coordinates are relative to the directions layer, so layoutContent must lay out the layer
	 * first for getWidth and getHeight to be current.
	 */
	protected void layoutDirections()
	{
		int x = 0;
		int y = 0;
		int w = m_DirectionsLayer.getWidth();
		int h = m_DirectionsLayer.getHeight();
		int splitterH = Math.max(Screen.ddpY(1), 1);

		// Layout Splitter
		m_DirectionsSplitter.layout(x, y, x + w, y + splitterH);

		// Layout Content
		int paneGutterX = Screen.ddpX(6);
		int paneGutterY = Screen.ddpY(6);
		// Both gutters scale with the strip width, 3% each, e.g. 9 px on a 300 px strip.
		int innerGutterX = (int)(w * 0.03);
		int outerGutterX = (int)(w * 0.03);
		x += paneGutterX;
		y += paneGutterY;
		w = Math.max(w - (2 * paneGutterX), 0);
		h = Math.max(h - (2 * paneGutterY), 0);

		m_DirectionsIcon.measure(0, 0);
		// Icon is scaled to the padded height, keeping its aspect ratio, e.g. measured 90x90 and h
		// 60 give width 60; a zero measured height gives width 0.
		int iconW = m_DirectionsIcon.getMeasuredHeight() > 0 ? m_DirectionsIcon.getMeasuredWidth() * h / m_DirectionsIcon.getMeasuredHeight() : 0;
		int iconH = h;
		// iconH equals h, so this offset is always 0 and the icon fills the padded height from its
		// top-left corner.
		int offset = (h - iconH) / 2;
		m_DirectionsIcon.layout(x + offset, y + offset, x + offset + iconW, y + offset + iconH);
		x += offset + iconW + innerGutterX;
		w = Math.max(w - offset - iconW - innerGutterX - outerGutterX, 0);

		m_DirectionsArrow.measure(0, 0);
		int arrowW = m_DirectionsArrow.getMeasuredWidth();
		int arrowH = m_DirectionsArrow.getMeasuredHeight();
		// Arrow is right-aligned and vertically centred; the label then gets the width between
		// icon and arrow less two more gutters.
		m_DirectionsArrow.layout(x + w - arrowW, y + ((h - arrowH) / 2), x + w, y + ((h - arrowH) / 2) + arrowH);
		w = Math.max(w - arrowW - innerGutterX - outerGutterX, 0);

		m_DirectionsLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		int labelH = m_DirectionsLabel.getMeasuredHeight();
		m_DirectionsLabel.layout(x, y + ((h - labelH) / 2), x + w, y + ((h - labelH) / 2) + labelH);
	}

	/**
	 * Lays out two columns, ORDER # and NAME, each a title above a value, split by a vertical
	 * dashed line; like layoutDirections it needs the layer already laid out.
	 */
	protected void layoutDetails()
	{
		int x = 0;
		int y = 0;
		int w = m_DetailsLayer.getWidth();
		int h = m_DetailsLayer.getHeight();
		int splitterH = Math.max(Screen.ddpY(1), 1);

		// Layout Splitter
		m_DetailsSplitter.layout(x, y, x + w, y + splitterH);

		// Layout Content
		int l1 = Screen.ddpX(6);
		int l2 = Screen.ddpY(6);
		int l3 = Screen.ddpX(10);
		int l4 = Screen.ddpY(10);
		int l5 = Screen.ddpY(3);

		x += l1 + l3;
		y += l2 + l4;
		w = Math.max(w - (2 * (l1 + l3)), 0);
		h = Math.max(h - (2 * (l2 + l4)), 0);

		int w11;
		int h11;
		int w12;
		int h12;
		int w21;
		int h21;
		int w22;
		int h22;
		int w1;
		int h1;
		int w2;
		int h2;
		int h0;

		m_DetailsOrderTitle.measure(0, 0);
		w11 = m_DetailsOrderTitle.getMeasuredWidth();
		h11 = m_DetailsOrderTitle.getMeasuredHeight();

		m_DetailsOrderValue.measure(0, 0);
		w12 = m_DetailsOrderValue.getMeasuredWidth();
		h12 = m_DetailsOrderValue.getMeasuredHeight();

		m_DetailsNameTitle.measure(0, 0);
		w21 = m_DetailsNameTitle.getMeasuredWidth();
		h21 = m_DetailsNameTitle.getMeasuredHeight();

		m_DetailsNameValue.measure(0, 0);
		w22 = m_DetailsNameValue.getMeasuredWidth();
		h22 = m_DetailsNameValue.getMeasuredHeight();

		// Each column is as wide as its wider label, and each row as tall as its taller label, so
		// both columns line up.
		w1 = Math.max(w11, w12);
		w2 = Math.max(w21, w22);
		h1 = Math.max(h11, h21);
		h2 = Math.max(h12, h22);
		h0 = h1 + l5 + h2;

		int x1 = x;
		// The title-plus-value block of height h0 is centred vertically in the padded area.
		int y1 = y + ((h - h0) / 2);
		int x2 = x1;
		int y2 = y1 + h1 + l5;

		// A quarter of the spare width goes before each column and on each side of the dash, e.g.
		// w 300, w1 100, w2 120 give 80 / 4 = 20.
		int dw = Math.max(w - w1 - w2, 0);
		dw = dw / 4;

		// A quarter of exactly 1 is replaced with 5 scaled units; 0 and other values stay as
		// computed.
		if(dw == 1)
		{
			dw = Screen.ddpX(5);
		}
		x1 += dw;
		x2 += dw;

		m_DetailsOrderTitle.layout(x1, y1, x1 + w1, y1 + h1);
		m_DetailsOrderValue.layout(x2, y2, x2 + w1, y2 + h2);
		x1 += w1 + dw;
		x2 += w1 + dw;

		int w3 = Math.max(Screen.ddpX(1), 1);
		// The dash line is at least 1 px wide and spans the full padded height, not just the text
		// rows.
		m_DetailsDashControl.layout(x1, y, x1 + w3, y + h);
		x1 += dw;
		x2 += dw;

		m_DetailsNameTitle.layout(x1, y1, x1 + w2, y1 + h1);
		m_DetailsNameValue.layout(x2, y2, x2 + w2, y2 + h2);
	}

	/**
	 * Initial refresh uses the order given at construction; later changes arrive through the
	 * stadium listener.
	 */
	@Override public void activate()
	{
		super.activate();

		m_QRCodeView.activate();

		Stadium.getInstance().addListener(m_StadiumListner);
		updateContent();
	}

	@Override
	public void deactivate()
	{
		super.deactivate();

		// Cancels the pending request and clears it, so didLoad is not awaited and a new cancel
		// can be sent after reactivation.
		if(m_Request != null)
		{
			m_Request.cancel();
			m_Request = null;
		}

		m_QRCodeView.deactivate();

		Stadium.getInstance().removeListener(m_StadiumListner);
	}




	/**
	 * OK closes the game-day panel and opens the food orders list; NO only dismisses the dialog.
	 */
	private void showOnOrderFailedMessage()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		String title = String.format("Order Failed");
		alert.setTitle(title);
        alert.setMessage("Would you like to see order details?");

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				MainPanel mainPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
				mainPanel.hideGameDayPanel();
				mainPanel.pushContentPanelToStack(new FoodOrdersPanel(getContext()));
			}
		});

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});

		alert.show();
	}

	@Override
	public void onPanelDidShow()
	{
		super.onPanelDidShow();

		updateContent();
	}

	/**
	 * Replaces the held order with the matching entry of the current list by UUID; a null order or
	 * a null list gives null, and updateContent then leaves the views as they were.
	 */
	protected void updateOrder()
	{
		Order.List orders = Stadium.getInstance().getOrders();
		m_Order = (m_Order != null) && (orders != null) ? orders.getOrder(m_Order.getOrderUuid()) : null;
		updateContent();
	}

	/**
	 * All state-driven visibility is decided here, so layout is redone at the end; nothing changes
	 * when there is no order.
	 */
	protected void updateContent()
	{
		if(m_Order != null)
		{
			String qrText;
			String clientName;
			String vendorName;

			boolean assigned = m_Order.isAssigned();
			qrText = m_Order.getSubmissionResult() != null ? m_Order.getSubmissionResult().getOrderNumber() : null;
			clientName = m_Order.getSubmissionResult() != null ?  m_Order.getSubmissionResult().getClientName() : null;
			Stand stand = m_Order.getStand();
			vendorName = stand != null ? stand.getName() : null;
			if(vendorName == null) vendorName = m_Order.getStandName();
			String category = stand != null ? stand.getCategory() : null;
			String section = stand != null ? stand.getSection() : null;

			m_BackImageControl.update(stand != null ? stand.getStandImageUrl() : null);
			m_QRCodeView.setQRBarcode(qrText, null);
			// The QR code appears only once the order is assigned; before that the number appears
			// in the details strip.
			m_QRCodeView.setVisibility(assigned ? View.VISIBLE : View.GONE);

			m_StatusLabel.setText(Order.State.toDisplayString(m_Order.getOrderState(), m_Order.getVendorType(), m_Order.getProductType()));

			m_TitleLabel.setText(assigned ? vendorName : null);
			m_InstructionLabel.setText(getInstructionText());
			m_LocationLabel.setText(assigned && category != null && section != null ? String.format("%s near section %s", category, section) : null);

			m_DetailsOrderValue.setText(qrText);
			// Each details title is hidden when Utils.Str.lenght of its value is not above zero,
			// and the dash appears only when both titles show.
			m_DetailsOrderTitle.setVisibility(Utils.Str.lenght(qrText) > 0 ? View.VISIBLE : View.GONE);
			m_DetailsNameValue.setText(clientName);
			m_DetailsNameTitle.setVisibility(Utils.Str.lenght(clientName) > 0 ? View.VISIBLE : View.GONE);
			m_DetailsDashControl.setVisibility(m_DetailsOrderTitle.getVisibility() == View.VISIBLE && m_DetailsNameTitle.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

			// Assigned orders show the directions strip, others the details strip; exactly one is
			// visible, which layoutContent relies on when sizing the card.
			m_DirectionsLayer.setVisibility(assigned ? View.VISIBLE : View.GONE);
			m_DetailsLayer.setVisibility(!assigned ? View.VISIBLE : View.GONE);

			m_ButtonCancel.setVisibility(!m_Order.getIsOrderCancellable() ? View.GONE : View.VISIBLE);

			// Needed because which bottom strip is visible changes the height available to
			// everything else in layoutContent.
			doLayout();
		}
	}

	/**
	 * Assigned orders get the express-line text; otherwise the state decides, and states outside
	 * the listed cases give an empty string.
	 */
	private String getInstructionText()
	{
		String text = "";
		boolean assigned = m_Order.isAssigned();

		if(assigned)
		{
			text = "Order received, pickup in the Express line. Items prepared upon arrival.";
		}
		else
		{
			int state = m_Order.getOrderState();
			// Relies on the numeric order of Order.State constants: every state from Bumped to
			// Assigned, both included, gets the waiting text.
			if(state >= Order.State.Bumped && state <= Order.State.Assigned) text = "Please wait in the Express Pickup area. Listen for your name and order # to be called.";
			else if(state == Order.State.Completed) text = "You have picked up this order.";
			else text = "";
		}

		return text;
	}

	/**
	 * Only one cancel request can be in flight. Repeat taps do nothing until didLoad clears
	 * m_Request. Without a stadium host, user auth or order, nothing is sent.
	 */
	protected void cancelOrder()
	{
		if(m_Request == null)
		{
			Environments.Environment env = Environments.getInstance().getEnvironment();
			String hostname = env != null ? env.getStadiumHost() : null;
			OAuth userAuth = User.getInstance().getUserAuthProvider();
			if(hostname != null && userAuth != null && m_Order != null)
			{
				// The hostname is concatenated with no separator, giving hostname +
				// "v2/orders/<uuid>/cancel.json".
				String url = hostname + "v2/orders/" + m_Order.getOrderUuid() + "/" + "cancel" + ".json";
				m_Request = new Http.JsonRequest(url, Request.Method.POST, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>()
				{
					@Override
					public void onResponse(Http.ObjectQueryResponse response)
					{
						didLoad(response);
					}
				});
				// The reply comes back later through didLoad; until then m_Request blocks further
				// cancels.
				Requests.getInstance().getQueue().add(m_Request);
			}
		}
	}

	/**
	 * Any reply clears m_Request so the user can retry; only code 200 marks the order cancelled
	 * and refreshes the card.
	 */
	protected void didLoad(Http.ObjectQueryResponse response)
	{
		m_Request = null;

		int rc = response.getResponseCode();
		if(rc == 200)
		{
			m_Order.setOrderCancelled();
			updateContent();
		}
	}



	protected void didDirections()
	{
	}


	/**
	 * Opens the back side of the card as a popup for the same order.
	 */
	@Override
	protected void didInfo()
	{
		m_ContentStack.showPopupPanel(new C04PickupBackView(getContext(), m_Order));
	}


	/**
	 * Supplies the orders that get pickup cards, or null when Stadium has no order list yet.
	 */
	public static ArrayList<?> getAvailableSourceItems()
	{
		Order.List orders = Stadium.getInstance().getOrders();
		return orders != null ? orders.getPickupCardOrders(): null;
	}

	/**
	 * Anything that is not an Order yields a card with a null order, which stays blank because
	 * updateContent skips it.
	 */
	public static CardContentPanel createInstance(Context context, Object sourceItem)
	{
		Order order = (sourceItem != null) && (sourceItem instanceof Order) ? (Order)sourceItem : null;
		return new C04PickupStaticCardView(context, order);
	}

	/**
	 * Matches by order UUID, so a refreshed copy of the same order still counts; any null item,
	 * order or UUID gives false.
	 */
	@Override
	public boolean isSourceOf(Object sourceItem)
	{
		Order order = (sourceItem != null) && (sourceItem instanceof Order) ? (Order)sourceItem : null;
		return ((order != null) && (order.getOrderUuid() != null) && (m_Order != null) && (m_Order.getOrderUuid() != null) && m_Order.getOrderUuid().equals(order.getOrderUuid()));
	}
}
