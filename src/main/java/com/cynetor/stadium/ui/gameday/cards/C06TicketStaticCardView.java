/*
 * Builds a game-day ticket card. With exactly one ticket it shows that ticket's QR code and seat;
 * with several it shows a count badge. Either way it also shows the event's teams or name, date
 * and time, and gate-open times. createInstance receives a Tickets.List as its source item.
 * activate registers one listener on Tickets and GameEvents that re-runs updateContent, which sets
 * texts, visibilities and the inner gutter that layoutContent later reads. SeatView is a nested
 * strip of section/row/seat columns split by dashed dividers, and getAvailableSourceItems supplies
 * the ticket list that becomes the card's source.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.gameday.CardContentPanel;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.DashControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vntickets.ui.TicketDetailPanel;

import java.util.ArrayList;

public class C06TicketStaticCardView extends CardContentPanel {
	
	/**
	 * One listener instance is shared by both data sources so that deactivate can remove the same
	 * object it added; any status change refreshes the whole card.
	 */
	protected DataActivity.Listener m_DataListner = new DataActivity.Listener() {
		@Override
		public void onStatusChanged () {
			updateContent();
		}
	};
	
	/**
	 * Lays out up to three title/value columns (section, row, seat) in one horizontal strip; the
	 * row column and its divider are dropped for suite seats.
	 */
	public static class SeatView extends BaseView {
		
		/**
		 * Base height, turned into pixels in onMeasure through Utils.AppView.getViewHeight and
		 * then Screen.ddpY.
		 */
		protected int m_ContentH = 60;
		
		protected TextView m_SectionTitleView;
		protected TextView m_SectionValueView;
		protected DashControl m_DashControl1;
		protected TextView m_RowTitleView;
		protected TextView m_RowValueView;
		protected DashControl m_DashControl2;
		protected TextView m_SeatTitleView;
		protected TextView m_SeatValueView;
		
		protected Seat m_Seat;
		
		public SeatView (Context context) {
			super(context);
			
			m_SectionTitleView = Utils.Label.create(this, "Section", 24, 0xFFAA0000, Font.Style.Book, Gravity.CENTER);
			m_SectionValueView = Utils.Label.create(this, "", 36, 0xFF191919, Font.Style.Bold, Gravity.CENTER);
			m_DashControl1 = DashControl.create(this, 0xFFA5ACAF, Screen.ddpY(8), Screen.ddpY(4));
			m_RowTitleView = Utils.Label.create(this, "Row", 24, 0xFFAA0000, Font.Style.Book, Gravity.CENTER);
			m_RowValueView = Utils.Label.create(this, "", 36, 0xFF191919, Font.Style.Bold, Gravity.CENTER);
			m_DashControl2 = DashControl.create(this, 0xFFA5ACAF, Screen.ddpY(8), Screen.ddpY(4));
			m_SeatTitleView = Utils.Label.create(this, "Seat", 24, 0xFFAA0000, Font.Style.Book, Gravity.CENTER);
			m_SeatValueView = Utils.Label.create(this, "", 36, 0xFF191919, Font.Style.Bold, Gravity.CENTER);
		}
		
		public Seat getSeat () {
			return m_Seat;
		}
		
		public static SeatView create (ViewGroup parent) {
			SeatView view = new SeatView(parent.getContext());
			parent.addView(view);
			return view;
		}
		
		// Takes the full offered width and a fixed content height.
		@Override
		protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
			int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
			
			// The height ignores heightMeasureSpec, so the parent cannot shrink or stretch this
			// strip through measurement.
			int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
			
			setMeasuredDimension(contentWidth, contentHeight);
		}
		
		@Override
		protected void doLayout (int contentWidth, int contentHeight) {
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
			// measure(0, 0) passes an UNSPECIFIED spec, so each label reports its natural text
			// size.
			m_SectionTitleView.measure(0, 0);
			int tw1 = m_SectionTitleView.getMeasuredWidth();
			int th1 = m_SectionTitleView.getMeasuredHeight();
			m_SectionValueView.measure(0, 0);
			int tw2 = m_SectionValueView.getMeasuredWidth();
			int th2 = m_SectionValueView.getMeasuredHeight();
			
			m_RowTitleView.measure(0, 0);
			int tw3 = m_RowTitleView.getMeasuredWidth();
			int th3 = m_RowTitleView.getMeasuredHeight();
			m_RowValueView.measure(0, 0);
			int tw4 = m_RowValueView.getMeasuredWidth();
			int th4 = m_RowValueView.getMeasuredHeight();
			
			m_SeatTitleView.measure(0, 0);
			int tw5 = m_SeatTitleView.getMeasuredWidth();
			int th5 = m_SeatTitleView.getMeasuredHeight();
			m_SeatValueView.measure(0, 0);
			int tw6 = m_SeatValueView.getMeasuredWidth();
			int th6 = m_SeatValueView.getMeasuredHeight();
			
			// Titles share one row height and values another; the two rows plus the gY gap are
			// centred vertically, e.g. h=100, th_1=20, gY=5, th_2=30 gives ty1=22 and ty2=47.
			int th_1 = Math.max(Math.max(th1, th3), th5);
			int th_2 = Math.max(Math.max(th2, th4), th6);
			
			int gY = Screen.ddpX(5);
			int ty1 = y + (h - th_1 - gY - th_2) / 2;
			int ty2 = ty1 + th_1 + gY;
			
			// Each column is as wide as the wider of its title and value.
			int tw_1 = Math.max(tw1, tw2);
			int tw_2 = Math.max(tw3, tw4);
			int tw_3 = Math.max(tw5, tw6);
			
			int gap;
			// Free width is split into equal gaps around and between the columns: four gaps for
			// three columns, three for two in a suite. For example, w=300 with columns 60, 40 and
			// 50 gives gap=37. Max(...,0) keeps gaps at zero instead of negative when the text
			// overflows.
			boolean bSuite = m_Seat != null ? m_Seat.inSuite() : false;
			if (!bSuite)
				gap = Math.max(w - tw_1 - tw_2 - tw_3, 0) / 4;
			else
				gap = Math.max(w - tw_1 - tw_3, 0) / 3;
			
			// The divider is at least one pixel wide even where ddpX(1) rounds to zero.
			int dw = Math.max(Screen.ddpX(1), 1);
			
			int tx = x + gap;
			m_SectionTitleView.layout(tx, ty1, tx + tw_1, ty1 + th_1);
			m_SectionValueView.layout(tx, ty2, tx + tw_1, ty2 + th_2);
			
			tx += tw_1;
			// The divider sits centred inside the gap after the column, e.g. gap=37 and dw=2 puts
			// it 17 px past the column's right edge; it spans the full strip height.
			int dx = tx + (gap - dw) / 2;
			m_DashControl1.layout(dx, y, dx + dw, y + h);
			
			tx += gap;
			if (!bSuite) {
				m_RowTitleView.layout(tx, ty1, tx + tw_2, ty1 + th_1);
				m_RowValueView.layout(tx, ty2, tx + tw_2, ty2 + th_2);
				
				tx += tw_2;
				dx = tx + (gap - dw) / 2;
				m_DashControl2.layout(dx, y, dx + dw, y + h);
				
				tx += gap;
			}
			
			m_SeatTitleView.layout(tx, ty1, tx + tw_3, ty1 + th_1);
			m_SeatValueView.layout(tx, ty2, tx + tw_3, ty2 + th_2);
			
			tx += tw_3;
			tx += gap;
		}
		
		/**
		 * A null seat is treated as a non-suite seat with null texts. checkScreen hides all three
		 * title labels on screens that are not large, leaving only the values.
		 */
		public void setSeat (Seat seat, boolean checkScreen) {
			m_Seat = seat;
			
			try {
				boolean bSuite = m_Seat != null ? m_Seat.inSuite() : false;
				String sectionTitleTxt = !bSuite ? "Section" : "Suite";
				
				m_SectionTitleView.setText(sectionTitleTxt);
				m_RowTitleView.setVisibility(!bSuite ? View.VISIBLE : View.GONE);
				m_RowValueView.setVisibility(!bSuite ? View.VISIBLE : View.GONE);
				m_DashControl2.setVisibility(!bSuite ? View.VISIBLE : View.GONE);
				
				m_SectionValueView.setText(seat != null ? seat.getSection() : null);
				m_RowValueView.setText(seat != null ? seat.getRow() : null);
				m_SeatValueView.setText(seat != null ? seat.getSeat() : null);
				
				if (checkScreen && !Screen.isLarge()) {
					m_SectionTitleView.setVisibility(View.GONE);
					m_RowTitleView.setVisibility(View.GONE);
					m_SeatTitleView.setVisibility(View.GONE);
				}
			} catch (NullPointerException ex) {
			
			}
			
			// Column widths depend on the new texts and visibilities, so layout is redone at once
			// with the current size rather than waiting for the next layout pass.
			doLayout(getWidth(), getHeight());
		}
	}
	
	
	protected ImageView m_BackImageView;
	protected View m_BackImageLayer;
	protected TicketDetailPanel.QRCodeView m_QRCodeView;
	protected View m_QuantityIcon;
	protected TextView m_QuantityView;
	protected TextView m_EventView;
	protected TextView m_HomeTeamView;
	protected TextView m_VSView;
	protected TextView m_GuestTeamView;
	protected TextView m_DescriptionView;
	protected TextView m_GatesOpenView;
	protected View m_SeatSplitter;
	protected SeatView m_SeatView;
	
	/**
	 * Source ticket list; null is handled as zero tickets everywhere.
	 */
	protected Tickets.List m_Tickets;
	/**
	 * Set by updateContent to 8 with several tickets, otherwise 2, and converted with Screen.ddpY
	 * in layoutContent.
	 */
	protected int m_InnerGutterY; // dp
	
	/**
	 * Children are created back to front, so the translucent layer draws over the background image
	 * and the QR code and badge draw above both. infoButton is brought to the front so the
	 * inherited info button stays on top, and tapping the quantity badge triggers the same
	 * inherited info listener.
	 */
	public C06TicketStaticCardView (Context context) {
		super(context, Card.Type.Ticket);
		
		m_BackImageView = Utils.Icon.create(this, R.drawable.ticket_detail_top, ImageView.ScaleType.CENTER_CROP);
		m_BackImageLayer = Utils.Layer.create(this, 0xA0C0C0C0);
		m_QRCodeView = TicketDetailPanel.QRCodeView.create(this);
		
		ShapeDrawable d = new ShapeDrawable(new OvalShape());
		Paint p = d.getPaint();
		p.setColor(0xFFAA0000);
		m_QuantityIcon = Utils.Layer.create(this, d);
		m_QuantityView = Utils.Label.create(this, "", 32, 0xFFFFFFFF, Font.Style.Bold, Gravity.CENTER, true);
		
		// Smaller font sizes are used on small screens.
		m_EventView = Utils.Label.create(this, "", !Screen.isSmall() ? 24 : 19, 0xFF191919, Font.Style.Bold, Gravity.CENTER, true);
		m_HomeTeamView = Utils.Label.create(this, "", !Screen.isSmall() ? 24 : 19, 0xFF191919, Font.Style.Bold);
		m_VSView = Utils.Label.create(this, "VS", !Screen.isSmall() ? 24 : 19, 0xFFAA0000, Font.Style.Bold);
		m_GuestTeamView = Utils.Label.create(this, "", !Screen.isSmall() ? 24 : 19, 0xFF191919, Font.Style.Bold);
		m_DescriptionView = Utils.Label.create(this, "", !Screen.isSmall() ? 22 : 17, 0xFF191919, Font.Style.Bold, true);
		m_GatesOpenView = Utils.Label.create(this, "", !Screen.isSmall() ? 20 : 15, 0xFF595959, Font.Style.Book, Gravity.CENTER, true);
		
		m_SeatSplitter = Utils.Splitter.create(this, 0xFFA5ACAF);
		m_SeatView = SeatView.create(this);
		
		infoButton.bringToFront();
		m_QuantityIcon.setOnClickListener(infoClickListener);
	}
	
	public C06TicketStaticCardView (Context context, Tickets.List tickets) {
		this(context);
	
		m_Tickets = tickets;
	}
	
	public static CardContentPanel createInstance (Context context, Object sourceItem) {
		// Any source that is not a Tickets.List, including null, yields a card with no tickets.
		Tickets.List tickets = sourceItem != null && sourceItem instanceof Tickets.List ? (Tickets.List)sourceItem : null; 
		return new C06TicketStaticCardView(context, tickets);
	}
	
	@Override
	protected void layoutContent (int x, int y, int w, int h) {
		super.layoutContent(x, y, w, h);
		
		final int gx = Screen.ddpX(6);
		final int gy = Screen.ddpY(6);
		
		int th = 0;
		// When visible, the seat strip takes the bottom 20% of the height, with a splitter just
		// above it. For h=500 the strip is 100 px high at y+400, the splitter is at y+399, and 399
		// px remain for the rest.
		if (m_SeatView.getVisibility() == View.VISIBLE) {
			th = (int)(h * 0.2);
			int ts = y + h - th;
			m_SeatView.layout(x, ts, x + w, ts + th);
			
			th = Math.max(h - th, 0);
			
			int sh = Math.max(Screen.ddpY(1), 1);
			ts = y + th - sh;
			m_SeatSplitter.layout(x, ts, x + w, ts + sh);
			
			th = Math.max(th - sh, 0);
		} else {
			// Without a seat strip, a bottom gutter of gy is kept instead.
			th = Math.max(h - gy, 0);
		}
		
		// The rest of the content is inset by gx on each side and by gy at the top.
		x += gx;
		w = Math.max(w - gx * 2, 0);
		y += gy;
		h = Math.max(th - gy, 0);
		
		// The image height is 88% of the inset width, e.g. w=400 gives 352, independent of the
		// available height.
		int iy = Math.round(w * 0.88f);
		m_BackImageView.layout(x, y, x + w, y + iy);
		
		m_BackImageLayer.layout(x, y, x + w, y + iy);
		
		// The QR code is a square of 3/5 of the image's shorter side, centred on the image; w=400
		// and iy=352 give 211.
		int max = Math.min(w, iy) * 3 / 5;
		m_QRCodeView.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY));
		int qrCodeW = m_QRCodeView.getMeasuredWidth();
		int qrCodeH = m_QRCodeView.getMeasuredHeight();
		int qrCodeX = x + (w - qrCodeW) / 2;
		int qrCodeY = y + (iy - qrCodeH) / 2;
		m_QRCodeView.layout(qrCodeX, qrCodeY, qrCodeX + qrCodeW, qrCodeY + qrCodeH);
		
		// The count badge uses the same size and centre as the QR code; updateContent shows at
		// most one of the two.
		int qs = Math.min(w, iy) * 3 / 5;
		int ix = x + (w - qs) / 2;
		int iconY = y + (iy - qs) / 2;
		m_QuantityIcon.layout(ix, iconY, ix + qs, iconY + qs);
		
		m_QuantityView.measure(0, 0);
		int qw = m_QuantityView.getMeasuredWidth();
		int qh = m_QuantityView.getMeasuredHeight();
		// The count text is centred inside the circle.
		int qx = ix + (qs - qw) / 2;
		int qy = iconY + (qs - qh) / 2;
		m_QuantityView.layout(qx, qy, qx + qw, qy + qh);
		
		// Everything below is laid out in the space left under the image.
		y += iy;
		h = Math.max(h - iy, 0);
		
		// An exact full-width spec lets the centred event name centre across the card.
		m_EventView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
		int ew = m_EventView.getMeasuredWidth();
		int eh = m_EventView.getMeasuredHeight();
		
		m_HomeTeamView.measure(0, 0);
		int ew1 = m_HomeTeamView.getMeasuredWidth();
		int eh1 = m_HomeTeamView.getMeasuredHeight();
		m_VSView.measure(0, 0);
		int ew2 = m_VSView.getMeasuredWidth();
		int eh2 = m_VSView.getMeasuredHeight();
		m_GuestTeamView.measure(0, 0);
		int ew3 = m_GuestTeamView.getMeasuredWidth();
		int eh3 = m_GuestTeamView.getMeasuredHeight();
		
		// AT_MOST caps the description at the content width so it wraps instead of overflowing,
		// then it is centred.
		m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
		int dw = m_DescriptionView.getMeasuredWidth();
		int dh = m_DescriptionView.getMeasuredHeight();
		
		m_GatesOpenView.measure(0, 0);
		int gw = m_GatesOpenView.getMeasuredWidth();
		int gh = m_GatesOpenView.getMeasuredHeight();
		
		int gY = Screen.ddpY(m_InnerGutterY);
		int gX = Screen.ddpX(5);
		int eh_ = Math.max(Math.max(eh1, eh3), eh2);
		
		// The title row, description and gates text are stacked with gY gaps and centred as one
		// block in the remaining height.
		int h_ = eh_ + gY + dh + gY + gh;
		int ty = y + (h - h_) / 2;
		
		// VS is centred horizontally, and the event name shares its top because only one of the
		// event name or the team row is visible.
		int tx = x + (w - ew2) / 2;
		int ty_ = ty + (eh_ - eh2) / 2;
		m_VSView.layout(tx, ty_, tx + ew2, ty_ + eh2);
		m_EventView.layout(x, ty_, x + ew, ty_ + eh);

		// The home team sits left of VS with a gX gap, each team label centred vertically within
		// the row height eh_.
		tx -= ew1 + gX;
		ty_ = ty + (eh_ - eh1) / 2;
		m_HomeTeamView.layout(tx, ty_, tx + ew1, ty_ + eh1);
		
		// Moves from the home team's left edge past it, the gap, VS and a second gap to the guest
		// team's left edge.
		tx += ew1 + ew2 + gX * 2;
		ty_ = ty + (eh_ - eh3) / 2;
		m_GuestTeamView.layout(tx, ty_, tx + ew3, ty_ + eh3);
		
		ty += eh_ + gY;
		
		tx = x + (w - dw) / 2;
		m_DescriptionView.layout(tx, ty, tx + dw, ty + dh);
		
		ty += dh + gY;
		tx = x + (w - gw) / 2;
		m_GatesOpenView.layout(tx, ty, tx + gw, ty + gh);
	}
	
	@Override
	public void activate () {
		super.activate();
		
		m_QRCodeView.activate();
		
		Tickets.getInstance().addListener(m_DataListner);
		GameEvents.getInstance().addListener(m_DataListner);
		
		updateContent();
	}
	
	@Override
	public void deactivate () {
		// Mirrors activate, so the listener no longer refreshes an inactive card.
		super.deactivate();
		
		m_QRCodeView.deactivate();
		
		Tickets.getInstance().removeListener(m_DataListner);
		GameEvents.getInstance().removeListener(m_DataListner);
	}
	
	protected void updateContent () {
		// The event comes from the first ticket; the ticket, seat and QR data are used only when
		// there is exactly one. With zero tickets the event texts are left unchanged, and the
		// badge text reads, e.g., 3 as "3\nTICKETS" and 1 as "1\nTICKET".
		int ticketsCount = m_Tickets != null ? m_Tickets.size() : 0;
		
		GameEvents.GameEvent gameEvent = ticketsCount > 0 ? m_Tickets.get(0).getGameEvent(false) : null;
		Tickets.Ticket ticket = ticketsCount == 1 ? m_Tickets.get(0) : null;
		Seat seat = ticket != null ? ticket.getSeat() : null;
		
		String qrData = null;
		String qrWraning = null;
		if (ticket != null) {
			qrData = ticket.getQRCodeData();
			qrWraning = ticket.getQRCodeWarning();
		}
		
		m_QRCodeView.setQRBarcode(qrData, qrWraning);
		m_QuantityView.setText(String.format("%d\n%s", ticketsCount, ticketsCount != 1 ? "TICKETS" : "TICKET"));
		
		if (gameEvent != null) {
			// The premium gates line comes first and the regular gates line goes below it; either
			// may be absent, and if both are null the text is empty.
			String gateOpen = "";
			if ( gameEvent.getPremiumGatesOpen() != null )
				gateOpen = "Premium Gates Open: " + gameEvent.getPremiumGatesOpen();
			
			if ( gameEvent.getGatesOpen() != null )
			{
				if ( !gateOpen.equals( "" ) ){ //  put below the premium gates line
					gateOpen = gateOpen + "\n";
				}
				gateOpen = gateOpen + "Gates Open: " + gameEvent.getGatesOpen();
			}
			
			
			m_GatesOpenView.setText (gateOpen);
			
			// NFL events show home and away team names with a "short name - date @ time" line.
			// Other events show the event name plus whichever of date and time exist, falling back
			// to the date alone, which may be null.
			if (gameEvent.isNFL()) {
				m_HomeTeamView.setText(gameEvent.getHomeTeam() != null ? gameEvent.getHomeTeam().getName() : null);
				m_GuestTeamView.setText(gameEvent.getAwayTeam() != null ? gameEvent.getAwayTeam().getName() : null);
				String desc = String.format("%s - %s @ %s", gameEvent.getShortName(), gameEvent.getDateString(), gameEvent.getTimeString());
				m_DescriptionView.setText(desc);
			} else {
				m_EventView.setText(gameEvent.getEventName());
				
				if (gameEvent.getDateString() != null && gameEvent.getTimeString() != null)
					m_DescriptionView.setText(String.format("%s @ %s", gameEvent.getDateString(), gameEvent.getTimeString()));
				else if (gameEvent.getTimeString() != null)
					m_DescriptionView.setText("@" + gameEvent.getTimeString());
				else
					m_DescriptionView.setText(gameEvent.getDateString());
			}
		}
		
		// Seat texts are set before visibilities; checkScreen is on, so titles are hidden on
		// screens that are not large.
		m_SeatView.setSeat(seat, true);
		
		// A null event counts as non-NFL, so the event name view stays visible and the team row is
		// hidden.
		m_EventView.setVisibility(gameEvent != null && gameEvent.isNFL()? View.GONE : View.VISIBLE);
		m_HomeTeamView.setVisibility(gameEvent != null && gameEvent.isNFL()? View.VISIBLE : View.GONE);
		m_VSView.setVisibility(gameEvent != null && gameEvent.isNFL()? View.VISIBLE : View.GONE);
		m_GuestTeamView.setVisibility(gameEvent != null && gameEvent.isNFL()? View.VISIBLE : View.GONE);
		
		// The seat strip, splitter and QR code appear only for exactly one ticket and the badge
		// only for more than one, so zero tickets shows neither. layoutContent reads the seat
		// strip's visibility to split the height.
		m_SeatView.setVisibility(ticketsCount == 1 ? View.VISIBLE : View.GONE);
		m_SeatSplitter.setVisibility(ticketsCount == 1 ? View.VISIBLE : View.GONE);
		m_QRCodeView.setVisibility(ticketsCount == 1 ? View.VISIBLE : View.GONE);
		
		m_QuantityIcon.setVisibility(ticketsCount > 1 ? View.VISIBLE : View.GONE);
		m_QuantityView.setVisibility(ticketsCount > 1 ? View.VISIBLE : View.GONE);
		
		m_InnerGutterY = ticketsCount > 1 ? 8 : 2; // dp
	}
	
	/**
	 * Returns null rather than an empty list when there are no valid game tickets for the next
	 * event or when the config turns the card off. Otherwise the whole Tickets.List is the single
	 * item, which createInstance receives.
	 */
	public static ArrayList<?> getAvailableSourceItems () {
		GameEvents.GameEvent event = GameEvents.getInstance().getNextEvent();
		Tickets.List tickets = Tickets.getInstance().getTicketsList(
			Tickets.Ticket.Type.Game, event, Tickets.Ticket.TicketState.VALID, true);
		
		// If Configs or its config is missing, the card is allowed by default.
		boolean bHasTicket = true;
		
		if (Configs.getInstance() != null) {
			Configs.Config config = Configs.getInstance().getConfig();
			if (config != null) bHasTicket = config.isHasTicketCard();
		}
		
		ArrayList<Object> list = null;
		if (bHasTicket && tickets != null && tickets.size() > 0) {
			list = new ArrayList<Object>();
			list.add(tickets);
		}
		
		return list;
	}
	

}
