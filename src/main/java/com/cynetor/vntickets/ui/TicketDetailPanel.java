/*
 * Shows one ticket or parking pass in a scrolling column under a header bar, and defines two views
 * it uses: a tout heading with a seat, lot or price band, and a QR code square. The panel is keyed
 * by barcode: update looks the ticket up afresh in Tickets, clears the column and rebuilds it; it
 * runs on activate, on any Tickets status change, and on a change to the ticket with this barcode.
 * The listener is registered only between activate and deactivate, and deactivate also releases
 * the QR bitmap. QRCodeView encodes its data at its own square side, redrawing only when the data
 * or that side changes.
 */
package com.cynetor.vntickets.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.GameEvents.GameEvent;
import com.cynetor.vncore.data.tickets.TicketPrice;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.data.tickets.Tickets.Ticket;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.Utils.Label;

import org.json.JSONObject;

/**
 * One ticket or parking pass: the event tout, its seat or lot, its QR code and barcode.
 */
public class TicketDetailPanel extends ContentPanel
{
	/**
	 * Side of the QR square in design units, scaled with Screen.ddpX in update.
	 */
	protected static final int m_QRCodeSize = 300;

	protected ScrollView m_ContentScrollView;
	protected LinearLayout m_ContentLayoutView;
	protected QRCodeView m_QRCodeView;

	/**
	 * m_Barcode is the lookup key kept across reloads; m_Ticket is replaced by each newer object
	 * Tickets returns but kept when the lookup fails. A m_GameEvent passed in is used for the tout
	 * in place of the ticket's own event.
	 */
	protected Ticket m_Ticket;
	protected GameEvent m_GameEvent;
	protected String m_Barcode;

	// Tickets holds listeners weakly, so the panel keeps this one.
	protected Tickets.Listener m_TicketsListener = new Tickets.Listener()
	{
		public void onStatusChanged()
		{
			update();
		}
		public void onTicketChanged(Ticket ticket)
		{
			// Only a change to the ticket with this panel's barcode triggers a rebuild; other
			// tickets are ignored.
			if ( ticket != null && Utils.Str.equals( ticket.getBarcode(), m_Barcode ) )
			{
				update();
			}
		}
	};

	/**
	 * Builds the header and the empty scroll column shared by both public constructors; the title
	 * is set later, in update.
	 */
	private TicketDetailPanel(Context context)
	{
		super(context);

		m_HeaderBar = HeaderBar.create( this, "" );

		m_ContentLayoutView = new LinearLayout( getContext() );
		m_ContentLayoutView.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
		m_ContentLayoutView.setOrientation( LinearLayout.VERTICAL );
		m_ContentLayoutView.setBackgroundColor( m_BackgroundColor );

		m_ContentScrollView = new ScrollView( getContext() );
		m_ContentScrollView.addView( m_ContentLayoutView );
		addView( m_ContentScrollView );
	}

	public TicketDetailPanel(Context context, Ticket ticket, GameEvent ge)
	{
		this(context);

		m_Ticket = ticket;
		m_GameEvent = ge;
		// A null ticket leaves the barcode null too.
		m_Barcode = ( ticket != null ) ? ticket.getBarcode() : null;
	}

	/**
	 * The "ticket" action: param is a JSONObject whose "barcode" names one of the user's tickets.
	 * A ticket not loaded yet shows once Tickets has it.
	 */
	public TicketDetailPanel(Context context, Object param)
	{
		this(context);

		// A param that is not a JSONObject, or one without a barcode, leaves m_Barcode null;
		// m_Ticket may be null here as well, and update repeats the lookup each time it runs.
		JSONObject json = ( param instanceof JSONObject ) ? (JSONObject)param : null;
		m_Barcode = ( json != null ) ? Utils.JSON.optString( json, "barcode", null ) : null;
		m_Ticket = Tickets.getInstance().getTicket( m_Barcode );
	}

	@Override
	public void activate()
	{
		super.activate();

		Tickets.getInstance().addListener( m_TicketsListener );
		// Builds at once from what Tickets holds; later changes arrive through the listener.
		update();
	}

	@Override
	public void deactivate()
	{
		super.deactivate();

		Tickets.getInstance().removeListener( m_TicketsListener );
		// Frees the QR bitmap; the next update builds a new QR view in any case.
		if ( m_QRCodeView != null ) m_QRCodeView.deactivate();
	}

	@Override
	public String getAnalyticsPanelName()
	{
		return "TicketDetailPanel";
	}

	@Override
	protected void doLayout(int contentWidth, int contentHeight)
	{
		int x = 0;
		int y = 0;
		int w = contentWidth;
		int h = contentHeight;

		int headerBarHeight = Screen.ddpY( m_HeaderBar.m_ContentHeight );
		m_HeaderBar.layout( x, y, x+w, y+headerBarHeight );
		y += headerBarHeight;
		h = Math.max( h-headerBarHeight, 0 );

		m_ContentScrollView.layout( x, y, x+w, y+h );
		m_ContentLayoutView.measure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY ), MeasureSpec.UNSPECIFIED );
		m_ContentLayoutView.layout( 0, 0, w, m_ContentLayoutView.getMeasuredHeight() );
	}

	/**
	 * Takes the current copy of the ticket from Tickets (a reload replaces the objects) and
	 * rebuilds the content.
	 */
	protected void update()
	{
		Ticket ticket = Tickets.getInstance().getTicket( m_Barcode );
		// A failed lookup keeps the ticket already held, such as the one passed to the
		// constructor.
		if ( ticket != null ) m_Ticket = ticket;

		Context context = getContext();
		m_ContentLayoutView.removeAllViews();
		// The old QR view left the column with removeAllViews; clearing the field keeps deactivate
		// from touching it.
		m_QRCodeView = null;

		if ( m_Ticket == null )
		{
			m_ContentLayoutView.addView( new ListItem.Spacing( context, 60 ) );
			// With no ticket, the text depends on Tickets' status: Loading shows the wait text,
			// any other status the not-found text. The header title is left unchanged.
			String text = ( Tickets.getInstance().getStatus() == DataActivity.Status.Loading ) ? "Loading Tickets..." : "Sorry, this ticket could not be found.";
			Label.create( m_ContentLayoutView, text, 20, 0xff7f7f7f, Font.Style.Book, Gravity.CENTER_HORIZONTAL, true );
			doLayout();
			return;
		}

		int ticketType = m_Ticket.getType();
		m_HeaderBar.getTitleView().setText( ticketType == Ticket.Type.Park ? "Parking Pass" : "Ticket" );

		// The event given to the constructor is used first, then the ticket's own; with neither,
		// no tout or sponsor bar is added.
		GameEvent event = ( m_GameEvent != null ) ? m_GameEvent : m_Ticket.getGameEvent( false );
		if ( event != null )
		{
			m_ContentLayoutView.addView( new TicketDetailToutView( context, event, m_Ticket, ticketType, null ) );

			Configs.ConfigImageSpec sponsorsSpec = event.getSponsorBar();
			// The sponsor bar is added only when the spec and its data are both present.
			if ( sponsorsSpec != null && sponsorsSpec.getData() != null )
			{
				m_ContentLayoutView.addView( new TicketsListPanel.SponsorsView( context, sponsorsSpec ) );
			}
		}

		m_ContentLayoutView.addView( new ListItem.Spacing( context, 10 ) );
		// Parking passes always get the lot row; other tickets get a seat row only when the
		// ticket's own event is known, even if m_GameEvent was supplied.
		if ( ticketType == Ticket.Type.Park )
		{
			m_ContentLayoutView.addView( new TicketsListPanel.ParkListItemView( context, m_Ticket, null, false ) );
		}
		else if ( m_Ticket.getGameEvent( false ) != null )
		{
			// The seat row reads the ticket's own event from GameEvents.
			m_ContentLayoutView.addView( new TicketsListPanel.SeatListItemView( context, m_Ticket, null, false ) );
		}
		m_ContentLayoutView.addView( new ListItem.Spacing( context, 20 ) );

		// The code carries the ticket's QR data, or its barcode when the server sent none.
		String qrData = ( m_Ticket.getQRCodeData() != null ) ? m_Ticket.getQRCodeData() : m_Ticket.getDisplayBarcode();
		// create adds the QR view to the column; it is then given a fixed square size centred
		// horizontally, and the bitmap is drawn once the view has that size.
		int qrSize = Screen.ddpX( m_QRCodeSize );
		m_QRCodeView = QRCodeView.create( m_ContentLayoutView );
		LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams( qrSize, qrSize );
		qrParams.gravity = Gravity.CENTER_HORIZONTAL;
		m_QRCodeView.setLayoutParams( qrParams );
		// A non-empty warning replaces the code in the square.
		m_QRCodeView.setQRBarcode( qrData, m_Ticket.getQRCodeWarning() );

		m_ContentLayoutView.addView( new ListItem.Spacing( context, 10 ) );
		Label.create( m_ContentLayoutView, m_Ticket.getDisplayBarcode() != null ? m_Ticket.getDisplayBarcode() : "", 20, 0xff595959, Font.Style.Book, Gravity.CENTER_HORIZONTAL );

		// At most one flag shows, checked in this order: unpaid, then used, then being
		// transferred; name makes the text say "pass" for parking.
		String flag = null;
		String name = ( ticketType == Ticket.Type.Park ) ? "pass" : "ticket";
		if ( !m_Ticket.getPaid() ) flag = "This " + name + " is unpaid.";
		else if ( m_Ticket.isUsed() ) flag = "This " + name + " has been used.";
		else if ( m_Ticket.isTransfering() ) flag = "This " + name + " is being transferred.";
		if ( flag != null )
		{
			m_ContentLayoutView.addView( new ListItem.Spacing( context, 10 ) );
			Label.create( m_ContentLayoutView, flag, 20, 0xffaa0000, Font.Style.Bold, Gravity.CENTER_HORIZONTAL, true );
		}

		m_ContentLayoutView.addView( new ListItem.Spacing( context, 30 ) );

		doLayout();
	}

	/**
	 * The event heading of the tickets list, with a band below it naming the ticket's seat or
	 * lot, or the price being bought; the background image runs on behind the band.
	 */
	public static class TicketDetailToutView extends TicketsListPanel.TicketsListHeadingView
	{
		protected TextView m_InfoView;
		/**
		 * Heading height as a fraction of width, used when the back image reports a ratio of 0 or
		 * less.
		 */
		protected float m_DefaultHeightRatio = 0.6f;

		public TicketDetailToutView(Context context, GameEvent ge, Ticket ticket, int ticketType, TicketPrice price)
		{
			super( context, ticketType, ge );

			// A price takes precedence over a ticket: the band shows its name and formatted price;
			// otherwise the lot name for parking or the seat text; with neither the band is
			// hidden.
			String info = null;
			if ( price != null )
			{
				info = price.getName() + "  " + Utils.Str.formatPrice( price.getPrice() );
			}
			else if ( ticket != null )
			{
				info = ( ticketType == Ticket.Type.Park ) ? ticket.getParkingLotDisplayName() : ( ticket.getSeat() != null ? ticket.getSeat().toString() : null );
			}

			m_InfoView = Label.create( this, info, 22, 0xffffffff, Font.Style.Bold, Gravity.CENTER );
			m_InfoView.setBackgroundColor( 0x99000000 );
			// A null or empty info hides the band, which makes measureInfo return 0.
			m_InfoView.setVisibility( ( info != null && info.length() > 0 ) ? VISIBLE : GONE );
		}

		/**
		 * Events without a tout image still get a heading, at a default ratio.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth = MeasureSpec.getSize( widthMeasureSpec );
			double ratio = m_BackImageControl.getHeightRatio();
			// Height is width times the ratio plus the band; for example, 1000 px wide with no
			// image ratio gives 600 px plus the band height.
			setMeasuredDimension( contentWidth, (int)( contentWidth * ( ratio > 0 ? ratio : m_DefaultHeightRatio ) ) + measureInfo( contentWidth ) );
		}

		/** The band's height, or 0 without a band. */
		protected int measureInfo(int contentWidth)
		{
			// A height spec of 0 is MeasureSpec.UNSPECIFIED, so the band takes the height its text
			// needs at the full width; 10 scaled units are added to that.
			m_InfoView.measure( MeasureSpec.makeMeasureSpec( contentWidth, MeasureSpec.EXACTLY ), 0 );
			return ( m_InfoView.getVisibility() != GONE ) ? m_InfoView.getMeasuredHeight() + Screen.ddpY( 10 ) : 0;
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			// The parent lays out its heading in the area above the band; the back image is then
			// laid out again over the full height, and the band fills the bottom infoH pixels.
			int infoH = measureInfo( contentWidth );
			super.doLayout( contentWidth, contentHeight - infoH );

			m_BackImageControl.measure( MeasureSpec.makeMeasureSpec( contentWidth, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( contentHeight, MeasureSpec.EXACTLY ) );
			m_BackImageControl.layout( 0, 0, contentWidth, contentHeight );
			m_InfoView.layout( 0, contentHeight - infoH, contentWidth, contentHeight );
		}
	}

	/**
	 * A white square with the QR code drawn to its full size; a warning, when given, shows in
	 * place of the code. The bitmap is released while the view is deactivated.
	 */
	public static class QRCodeView extends BaseView
	{
		protected ImageView m_CodeView;
		protected TextView m_WarningView;
		protected String m_Data;
		/**
		 * m_CodeSize is the side the current bitmap was drawn at, and 0 forces the next updateCode
		 * to redraw. m_Active starts true, so a view sized before any activate call draws at once.
		 */
		protected boolean m_Active = true;
		protected int m_CodeSize = 0;

		public QRCodeView(Context context)
		{
			super(context);

			setBackgroundColor( 0xffffffff );
			m_CodeView = Utils.Icon.create( this, ImageView.ScaleType.FIT_XY );
			m_WarningView = Label.create( this, "", 20, 0xff191919, Font.Style.Bold, Gravity.CENTER, true );
			m_WarningView.setVisibility( GONE );
		}

		public static QRCodeView create(ViewGroup parent)
		{
			QRCodeView view = new QRCodeView( parent.getContext() );
			parent.addView( view );
			return view;
		}

		public void setQRBarcode(String data, String warning)
		{
			boolean hasWarning = ( warning != null && warning.length() > 0 );
			// With a warning, the code is null, so switching between warning and code counts as a
			// change of data.
			String code = hasWarning ? null : data;

			m_WarningView.setText( hasWarning ? warning : "" );
			m_WarningView.setVisibility( hasWarning ? VISIBLE : GONE );

			// Unchanged data keeps the bitmap; changed data resets m_CodeSize so updateCode
			// redraws even at the same side.
			if ( !Utils.Str.equals( code, m_Data ) )
			{
				m_Data = code;
				m_CodeSize = 0;
				updateCode();
			}
		}

		public void activate()
		{
			m_Active = true;
			updateCode();
		}

		public void deactivate()
		{
			m_Active = false;
			// Dropping the bitmap and resetting the size makes the next activate draw it again.
			m_CodeView.setImageBitmap( null );
			m_CodeSize = 0;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged( w, h, oldw, oldh );
			// A new size draws the code again, since its side no longer matches m_CodeSize.
			updateCode();
		}

		/**
		 * Encodes the data at the view's side, so the modules stay sharp; only when the data or the
		 * size changed.
		 */
		protected void updateCode()
		{
			// Uses the shorter dimension, so a 600 by 600 view draws a 600 px bitmap and a later
			// call at the same size does nothing. Nothing is drawn while deactivated or before the
			// view has a size.
			int side = Math.min( getWidth(), getHeight() );
			if ( m_Active && side > 0 && side != m_CodeSize )
			{
				Bitmap bitmap = Utils.Image.createQRBitmap( m_Data, side );
				m_CodeView.setImageBitmap( bitmap );
				m_CodeSize = side;
			}
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			// The image is a square of the shorter side, centred; for example, 600 by 500 gives
			// side 500 at x 50, y 0.
			int side = Math.min( contentWidth, contentHeight );
			int x = ( contentWidth - side ) / 2;
			int y = ( contentHeight - side ) / 2;
			m_CodeView.layout( x, y, x+side, y+side );

			int gutter = Screen.ddpX( 10 );
			int w = Math.max( contentWidth - gutter*2, 0 );
			// The warning is measured to at most the width less a 10-unit gutter on each side, its
			// height is capped at the view's, and it is centred on both axes.
			m_WarningView.measure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.AT_MOST ), 0 );
			int warnW = m_WarningView.getMeasuredWidth();
			int warnH = Math.min( m_WarningView.getMeasuredHeight(), contentHeight );
			x = ( contentWidth - warnW ) / 2;
			y = ( contentHeight - warnH ) / 2;
			m_WarningView.layout( x, y, x+warnW, y+warnH );
		}
	}
}
