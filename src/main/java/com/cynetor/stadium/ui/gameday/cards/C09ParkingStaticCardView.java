/*
 * Shows a game-day parking card for a list of parking tickets. It draws a background chosen by the
 * tickets' shared lot type, then a QR code when there is exactly one pass or a count bubble when
 * there are several, plus the lot, event and open-lots text and two buttons to save and navigate
 * to a parking spot. updateContent builds every shown value from m_Tickets, the first ticket's
 * game event and the park spot saved in Settings. It runs at construction, on activate, after
 * marking a spot, and on each model change while the card is active. The saved spot is a JSON
 * string of map key and x/y point, written by markSpot and read back by findSpot.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.ParkingLotType;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.RoundedTextButtonControl;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vnexplore.ui.ExploreStadiumNavigatePanel;
import com.cynetor.vntickets.ui.TicketDetailPanel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class C09ParkingStaticCardView extends CardContentPanel
{
	protected RoundedTextButtonControl m_SetSpotBtn, m_FindSpotBtn;
	protected TextView m_QuantityView, m_LotView, m_DescriptionView, m_OpenLotsView;
	protected View m_QuantityIcon;
	protected Tickets.List m_Tickets;
	protected ImageView m_BackImageView;
	protected TicketDetailPanel.QRCodeView m_QRCodeView;

	/**
	 * A single listener instance is kept in a field so the object added to both models in activate
	 * is the same one removed in deactivate; any status change from either model triggers a full
	 * refresh.
	 */
	protected DataActivity.Listener m_DataListner = new DataActivity.Listener()
	{
		@Override
		public void onStatusChanged()
		{
			updateContent();
		}
	};

	public C09ParkingStaticCardView(Context context)
	{
		super(context, Card.Type.Parking);

		m_BackImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
		m_QRCodeView = TicketDetailPanel.QRCodeView.create(this);

		ShapeDrawable bubbleDrawable = new ShapeDrawable(new OvalShape());
		bubbleDrawable.getPaint().setColor(0xffffffff);
		// White oval drawn behind the pass count; updateContent shows it only when there is more
		// than one ticket.
		m_QuantityIcon = Utils.Layer.create(this, bubbleDrawable);

		m_QuantityView = Utils.Label.create(this, "", 32, 0xff191919, Font.Style.Bold, Gravity.CENTER, true);

		// #ffffff
		m_SetSpotBtn = new RoundedTextButtonControl(context, "Mark My Spot", (Screen.isSmall()) ? 17 : 24, 0xffffffff, 0xff0180b3, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				markSpot();
			}
		});
		m_SetSpotBtn.m_ContentH = (Screen.isSmall()) ? 30 : 60;
		addView(m_SetSpotBtn);

		// #ffffff
		m_FindSpotBtn = new RoundedTextButtonControl(context, "Find My Spot", (Screen.isSmall()) ? 17 : 24, 0xffffffff, 0xff0180b3, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				findSpot();
			}
		});
		m_FindSpotBtn.m_ContentH = (Screen.isSmall()) ? 30 : 60;
		addView(m_FindSpotBtn);

		m_LotView = Utils.Label.create(this, "", (Screen.isSmall()) ? 23 : 32, 0xffffffff, Font.Style.Bold);

		m_DescriptionView = Utils.Label.create(this, "", (Screen.isSmall()) ? 17 : 24, 0xffffffff, Font.Style.Bold, true);

		m_OpenLotsView = Utils.Label.create(this, "", (Screen.isSmall()) ? 16 : 20, 0xffffffff, Font.Style.Book, true);

		// bringToFront moves the info button to the end of the child order so it draws above the
		// views added after it; taps on the count bubble run the same handler.
		infoButton.bringToFront();
		m_QuantityIcon.setOnClickListener(infoClickListener);

		// Even when called through the two-argument constructor, m_Tickets is still null here, so
		// the card shows zero passes until activate or a data change refreshes it.
		updateContent();
	}

	public C09ParkingStaticCardView(Context context, Tickets.List tickets)
	{
		this(context);

		m_Tickets = tickets;
	}

	static public CardContentPanel createInstance(Context context, Object sourceItem)
	{
		// A null source or any object that is not a ticket list yields null tickets, which the
		// card treats as zero passes.
		Tickets.List tickets = (sourceItem != null && sourceItem instanceof Tickets.List) ? (Tickets.List)sourceItem : null;
		return new C09ParkingStaticCardView(context, tickets);
	}

	@Override
	protected void layoutContent(int left, int top, int w, int h)
	{
		// Lays out a top section (background, QR code, count bubble and three labels) above the
		// two stacked buttons. The buttons are measured first because their heights fix the top
		// section, e.g. h=600 with 60-high buttons and a 6 gutter leaves 600-126=474.
		super.layoutContent(left, top, w, h);

		final int H_GUTTER = Screen.ddpX(6);
		final int V_GUTTER = Screen.ddpY(6);
		final int H_INNER_GUTTER = V_GUTTER;

		left += H_GUTTER;
		top += V_GUTTER;
		w = Math.max(w - (H_GUTTER * 2), 0);
		h = Math.max(h - (V_GUTTER * 2), 0);
		// Buttons are inset by a further horizontal gutter on each side of the already-inset
		// content width.
		final int buttonW = w - H_GUTTER * 2;

		m_SetSpotBtn.measure(0, 0);
		final int setSpotBtnH = m_SetSpotBtn.getMeasuredHeight();
		m_FindSpotBtn.measure(0, 0);
		final int findSpotBtnH = m_FindSpotBtn.getMeasuredHeight();

		final int bottomSectionH = setSpotBtnH + findSpotBtnH + H_INNER_GUTTER;
		final int topSectionH = h - bottomSectionH;

		m_BackImageView.layout(left, top, left + w, top + topSectionH);

		// Clamping h to the top section keeps the QR code and bubble sized to fit above the
		// buttons, e.g. w=400, h=474 gives a size of 400*3/5=240, with side margins of 80 and a
		// top offset of 40.
		h = Math.min(h, topSectionH);
		final int QR_CODE_SIZE = Math.min(w, h) * 3 / 5;
		m_QRCodeView.measure(MeasureSpec.makeMeasureSpec(QR_CODE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(QR_CODE_SIZE, MeasureSpec.EXACTLY));
		final int QR_CODE_W = m_QRCodeView.getMeasuredWidth();
		final int QR_CODE_H = m_QRCodeView.getMeasuredHeight();
		int iconLeft = left + ((w - QR_CODE_W) / 2);
		// the QR code sits half as far from the top as from the sides
		int iconTop = top + ((w - QR_CODE_W) / 2) / 2;
		m_QRCodeView.layout(iconLeft, iconTop, iconLeft + QR_CODE_W, iconTop + QR_CODE_H);
		final int qrBottom = iconTop + QR_CODE_H;

		final int ICON_SIZE = Math.min(w, h) * 3 / 5;
		iconLeft = left + ((w - ICON_SIZE) / 2);
		// The bubble uses the full side margin as its top offset, 80 in the example, while the QR
		// code sits at 40. Only one of the two is ever visible, so they never overlap on screen.
		iconTop = top + ((w - ICON_SIZE) / 2);
		m_QuantityIcon.layout(iconLeft, iconTop, iconLeft + ICON_SIZE, iconTop + ICON_SIZE);

		m_QuantityView.measure(0, 0);
		final int quantW = m_QuantityView.getMeasuredWidth();
		final int quantH = m_QuantityView.getMeasuredHeight();
		// Centres the count text inside the bubble's square.
		int tnTxtLeft = iconLeft + (ICON_SIZE - quantW) / 2;
		int tnTxtTop = iconTop + (ICON_SIZE - quantH) / 2;
		m_QuantityView.layout(tnTxtLeft, tnTxtTop, tnTxtLeft + quantW, tnTxtTop + quantH);

		m_LotView.measure(0, 0);
		final int lotW = m_LotView.getMeasuredWidth();
		final int lotH = m_LotView.getMeasuredHeight();
		// The description width is capped at the content width; the other two labels are measured
		// unconstrained.
		m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
		final int cTxtW = m_DescriptionView.getMeasuredWidth();
		final int cTxtH = m_DescriptionView.getMeasuredHeight();
		m_OpenLotsView.measure(0,0);
		final int openLotsViewH = m_OpenLotsView.getMeasuredHeight();
		final int openLotsViewW = m_OpenLotsView.getMeasuredWidth();
		final int INNER_V_GUTTER = Screen.ddpY(0);
		int txtLeft = left + ((w - lotW) / 2);
		// The text block always starts below the QR code's bottom edge, even when the QR code is
		// hidden, so the labels keep the same position in both modes.
		int txtTop = qrBottom + H_INNER_GUTTER;
		m_LotView.layout(txtLeft, txtTop, txtLeft + lotW, txtTop + lotH);
		txtTop += lotH + INNER_V_GUTTER;

		txtLeft = left + ((w - cTxtW) / 2);
		m_DescriptionView.layout(txtLeft, txtTop, txtLeft + cTxtW, txtTop + cTxtH);
		txtTop += cTxtH + INNER_V_GUTTER;

		txtLeft = left + ((w - openLotsViewW) / 2);
		m_OpenLotsView.layout(txtLeft, txtTop, txtLeft + openLotsViewW, txtTop + openLotsViewH);

		// Buttons start just below the top section and are separated by a small fixed gap.
		top += topSectionH + H_INNER_GUTTER;
		m_SetSpotBtn.layout(left + H_GUTTER, top, left + H_GUTTER + buttonW, top + setSpotBtnH);
		top += setSpotBtnH + Screen.ddpY(2);
		m_FindSpotBtn.layout(left + H_GUTTER, top, left + H_GUTTER + buttonW, top + findSpotBtnH);
	}

	@Override
	public void activate()
	{
		// The QR view is activated along with the card, and both models get the listener; the
		// immediate refresh picks up anything that changed while the card was inactive.
		super.activate();

		m_QRCodeView.activate();

		final Tickets ticketsModel = Tickets.getInstance();
		ticketsModel.addListener(m_DataListner);

		final GameEvents gamesModel = GameEvents.getInstance();
		gamesModel.addListener(m_DataListner);

		updateContent();
	}

	@Override
	public void deactivate()
	{
		// Removes exactly the listener added in activate; without this, the models would keep
		// refreshing a card that is no longer shown.
		super.deactivate();

		m_QRCodeView.deactivate();

		final Tickets ticketsModel = Tickets.getInstance();
		ticketsModel.removeListener(m_DataListner);

		final GameEvents gamesModel = GameEvents.getInstance();
		gamesModel.removeListener(m_DataListner);
	}

	protected void updateContent()
	{
		final int N_TICKETS = (m_Tickets != null) ? m_Tickets.size() : 0;

		// Event details come from the first ticket even when there are several, while seat, lot
		// and QR data below are used only for exactly one ticket.
		final GameEvents.GameEvent gameEvent = (N_TICKETS > 0) ? m_Tickets.get(0).getGameEvent(false) : null;
		final Tickets.Ticket ticket = (N_TICKETS == 1) ? m_Tickets.get(0) : null;
		final Seat seat = (ticket != null) ? ticket.getSeat() : null;

		final String lotName = (ticket != null) ? ticket.getParkingLotName() : null;
		final String lotSection = (ticket != null) ? ticket.getParkingLotSection() : null;
		String parkingText = null;
		// Lot name plus section gives text like "North Lot B". Without both, the seat's section is
		// used, and with neither the lot label is set to null.
		if (lotName != null && lotSection != null)
		{
			parkingText = String.format("%s Lot %s", lotName, lotSection);
		}
		else if (seat != null)
		{
			parkingText = seat.getSection();
		}

		// tickets of mixed lot types fall back to no lot type
		int parkingLotType = ParkingLotType.Unknown;

		if (m_Tickets != null)
		{
			// Tickets with an unknown lot type are skipped, the first known type is adopted, and a
			// later differing type resets to unknown and stops the scan. For example, [Unknown, A,
			// A] gives A, while [A, B] gives Unknown.
			for (final Tickets.Ticket loopTicket : m_Tickets)
			{
				if (loopTicket.getParkingLotType() == ParkingLotType.Unknown)
				{
					continue;
				}

				if (parkingLotType == ParkingLotType.Unknown)
				{
					parkingLotType = loopTicket.getParkingLotType();
				}
				else if (parkingLotType != loopTicket.getParkingLotType())
				{
					parkingLotType = ParkingLotType.Unknown;
					break;
				}
			}
		}

		final int backImageId = ParkingLotType.getCardImageId(parkingLotType);
		m_BackImageView.setImageResource(backImageId);

		final String qrCodeData = (ticket != null) ? ticket.getQRCodeData() : null;
		final String qrCodeWarn = (ticket != null) ? ticket.getQRCodeWarning() : null;
		// For zero or several tickets, both values passed here are null; the QR view is then
		// hidden just below.
		m_QRCodeView.setQRBarcode(qrCodeData, qrCodeWarn);

		// Produces two lines, e.g. 3 gives "3\nPASSES", 1 gives "1\nPASS" and 0 gives "0\nPASSES".
		m_QuantityView.setText(String.format("%d\n%s", N_TICKETS, (N_TICKETS != 1) ? "PASSES" : "PASS"));
		m_LotView.setText(parkingText); 
		

		// With no game event, the description and open-lots labels keep whatever text they had
		// before.
		if (gameEvent != null)
		{
			String lotsOpenText = "";
			if (gameEvent.getLotsOpen() != null)
			{
				lotsOpenText = "Lots Open: " + gameEvent.getLotsOpen();
			}
			m_OpenLotsView.setText(lotsOpenText);
			// NFL events show the short name and time. Other events fall back in turn to date and
			// time, then "@" with the time, then the date alone, which may be null.
			if (gameEvent.isNFL())
			{
				final String shortName = gameEvent.getShortName();
				final String timeString = gameEvent.getTimeString();
				m_DescriptionView.setText(String.format("%s @ %s", shortName, timeString));
			} else if (gameEvent.getDateString() != null && gameEvent.getTimeString() != null){
				m_DescriptionView.setText(String.format("%s @ %s", gameEvent.getDateString(), gameEvent.getTimeString()));
			} else if (gameEvent.getTimeString() != null){
				m_DescriptionView.setText("@" + gameEvent.getTimeString());
			} else {
				m_DescriptionView.setText(gameEvent.getDateString());
			}
		}

		// One ticket shows the QR code, more than one shows the count bubble, and zero shows
		// neither.
		m_QRCodeView.setVisibility((N_TICKETS == 1) ? View.VISIBLE : View.GONE);
		m_QuantityIcon.setVisibility((N_TICKETS > 1) ? View.VISIBLE : View.GONE);
		m_QuantityView.setVisibility((N_TICKETS > 1) ? View.VISIBLE : View.GONE);
		
		final Settings appSettings = Settings.getInstance();
		// Only the colour changes: the button stays clickable with no saved spot, and findSpot
		// then does nothing.
		final boolean disableFindSpotBtn = (appSettings.getParkSpot() == null);
		final int findSpotBtnColor = (disableFindSpotBtn) ? 0xff6a6a6a : 0xff0180b3;
		m_FindSpotBtn.setBackColor(findSpotBtnColor);
	}
	
	/**
	 * Saves the current Meridian map id and point as JSON in Settings, then reads it back to
	 * confirm. A missing location or JSON failure clears the stored spot, so a failed mark also
	 * discards any earlier one. The refresh updates the find button's colour before the dialog
	 * appears.
	 */
	private void markSpot()
	{
		String message = null;
		Settings appSettings = null;
		final Meridian meridian = Meridian.getInstance();
		final MeridianLocation location = meridian.getLocation();

		if (location != null)
		{
			try
			{
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("key", location.getMap().getId());
				jsonObj.put("x", location.getPoint().x);
				jsonObj.put("y", location.getPoint().y);
				String parkSpotJsonStr = jsonObj.toString();
				
				appSettings = Settings.getInstance();
				appSettings.setParkSpot(parkSpotJsonStr);

				if (appSettings.getParkSpot() != null) {
					message = "Your parking spot has been stored.";
				} else {
					message = "Cannot store your parking spot at this time.";
				}
			} catch (JSONException ex) {
				message = "Cannot store your parking spot at this time.";
				// appSettings is still null if the exception came before it was assigned, so it is
				// fetched here before clearing.
				if (appSettings == null) {
					appSettings = Settings.getInstance();
				}
				appSettings.setParkSpot(null);
			}
		} else {
			message = "Cannot store your parking spot at this time.";
			if (appSettings == null) {
				appSettings = Settings.getInstance();
			}
			appSettings.setParkSpot(null);
		}
		
		updateContent();

		showMarkSpotMessage(message);
	}
	
	/**
	 * Shows the message in a dialog whose OK button only dismisses it; a null message shows
	 * nothing.
	 */
	private void showMarkSpotMessage(String message) {

		if (message != null) {

			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

			String title = "Bayside\u00ae Arena";
			alert.setTitle(title);
			alert.setMessage(message);

			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});

			alert.show();
		}
	}
	
	/**
	 * Parses the saved spot, resolves its map key through Meridian and builds a destination
	 * location. It then hides the game-day panel and pushes a navigation panel to that point.
	 * Nothing happens if no spot is saved, the JSON fails to parse, or there is no main panel.
	 */
	private void findSpot() {

		final Settings appSettings = Settings.getInstance();
		final String parkSpotJsonStr = appSettings.getParkSpot();
		if (parkSpotJsonStr != null) {
			try {

				JSONObject jsonObj = new JSONObject(parkSpotJsonStr);

				final Meridian meridian = Meridian.getInstance();
				EditorKey key = meridian.mapKeyForIdentifier(jsonObj.optString("key"));

				// org.json's optDouble returns NaN for a missing or non-numeric coordinate.
				float x = (float)jsonObj.optDouble("x");
				float y = (float)jsonObj.optDouble("y");
				PointF point = new PointF(x, y);

				MeridianLocation destLocation = new MeridianLocation();
				destLocation.setMap(key);
				destLocation.setPoint(point);

				MainActivity activity = MainActivity.getInstance();
				final MainPanel mainPanel = activity.getMainFrame().getMainPanel();
				if (mainPanel != null)
				{
					Context context = getContext();
					ExploreStadiumNavigatePanel navigatePanel = new ExploreStadiumNavigatePanel(context, null, destLocation, ExploreStadiumNavigatePanel.NavigationQuery.All);
					mainPanel.hideGameDayPanel();
					mainPanel.getContentPanelStack().push(navigatePanel);
				}
			}
			catch (JSONException e)
			{
			}

		}
	}
	
	/**
	 * Returns null when the next event has no valid park tickets. Otherwise it returns a
	 * one-element list holding the whole ticket list, so a single card covers every pass and
	 * createInstance receives that list as its source item.
	 */
	static public ArrayList<?> getAvailableSourceItems()
	{
		final GameEvents gamesModel = GameEvents.getInstance();
		final GameEvents.GameEvent nextEvent = gamesModel.getNextEvent();

		ArrayList<Object> resultTickets = null;

		final Tickets ticketsModel = Tickets.getInstance();
		Tickets.List validTickets = ticketsModel.getTicketsList(Tickets.Ticket.Type.Park, nextEvent, Tickets.Ticket.TicketState.VALID, true);
		if (validTickets != null && validTickets.size() > 0)
		{
			resultTickets = new ArrayList<>();
			resultTickets.add(validTickets);
		}

		return resultTickets;
	}
}
