/*
 * Builds a scrolling Android screen that lists a user's seats or parking passes for one event.
 * Valid tickets and refunded-or-transferred tickets appear in separate sections, followed by
 * notes, related child events and buy or transfer buttons. While the panel is active it listens to
 * the shared Tickets store: status and availability changes rebuild every row through
 * buildContentList, while a single ticket change only swaps that ticket into its existing row.
 * Each row is a small BaseDataType item that creates its matching nested ListItemView, and each
 * view measures itself from the parent width and then places its children in doLayout. Clicks come
 * back to onClick, which reads the clicked view's tag (a Ticket, a GameEvent or an Integer from
 * Tag) and pushes the next panel.
 */
package com.cynetor.vntickets.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.GameEvents.GameEvent;
import com.cynetor.vncore.data.ParkingLots;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.data.tickets.Tickets.Ticket;
import com.cynetor.vncore.data.tickets.Tickets.Ticket.TicketState;
import com.cynetor.vncore.ui.controls.CornerTriangleControl;
import com.cynetor.vncore.ui.controls.DashControl;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.RoundedCornerControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.ui.core.ListViewAdapter.BaseDataType;
import com.cynetor.vncore.ui.core.ListViewAdapter.ListItemInterface;
import com.cynetor.vncore.ui.core.ListViewAdapter.ListItemView;
import com.cynetor.vncore.ui.core.ListViewAdapter.SpacingListItemView;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.Utils.Icon;
import com.cynetor.vncore.utils.Utils.Label;
import com.cynetor.vncore.utils.Utils.Layer;
import com.cynetor.vncore.utils.Utils.Str;
import com.cynetor.vntickets.R;

import org.json.JSONObject;

public class TicketsListPanel extends ContentPanel 
	implements View.OnClickListener
{
	protected ListView m_ListView;
	protected ListViewAdapter m_ListAdaptor;
	
	/**
	 * Selects seat rows (Ticket.Type.Game) or parking rows (Ticket.Type.Park) and the wording of
	 * the header, headings, notes and buttons. Only the three-argument constructor assigns it.
	 */
	protected int m_TicketType;
	/**
	 * The event whose tickets are listed. Only the three-argument constructor sets it, and
	 * buildContentList and the heading row read its sponsor bar, UUID, logos and child events, so
	 * those calls need it set.
	 */
	protected GameEvent m_GameEvent = null;
	
	/**
	 * Rows handed to the adapter, in display order. buildContentList clears and refills it, and
	 * updateTicketItem edits items inside it in place.
	 */
	protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList( this );
	
	/**
	 * Registered in activate and removed in deactivate, so it reacts only while the panel is
	 * active. Status and available-event changes rebuild the whole list because they can add or
	 * remove entire sections, while a ticket change only replaces the data of that ticket's row.
	 */
	protected Tickets.Listener m_TicketEventListner = new Tickets.Listener() 
	{
		public void onStatusChanged()
		{
			buildContentList();
		}
		public void onTicketChanged(Ticket ticket)
		{
			updateTicketItem(ticket);
		}
		public void onAvailableEventsChanged()
		{
			buildContentList();
		}
	};
	
	/**
	 * Creates the header with an empty title, the adapter and a ListView with zero divider height;
	 * gaps between rows come from SpacingListItemView items instead of dividers. The ticket type
	 * and the event stay unset here.
	 */
	public TicketsListPanel(Context ctx)
	{
		super(ctx);
		
		m_HeaderBar = HeaderBar.create( this, "" );

		m_ListAdaptor = new ListViewAdapter( getContext() , 100 );
		
		m_ListView = new ListView( getContext() );
		m_ListView.setBackgroundColor( m_BackgroundColor );
		m_ListView.setAdapter( m_ListAdaptor );
		m_ListView.setDividerHeight( 0 );
		
		addView( m_ListView );
	}
	
	/**
	 * Runs the view setup above, then stores the type and the event and picks the header title. A
	 * type other than Game or Park leaves the title text null.
	 */
	public TicketsListPanel(Context ctx, int ticketType, GameEvent ge)
	{
		this(ctx);

		m_TicketType = ticketType;
		m_GameEvent = ge;
		
        String headerBarTitle = null;
        switch ( m_TicketType )
        {
        case Ticket.Type.Game:
            headerBarTitle = "Event Tickets";
            break;

        case Ticket.Type.Park:
            headerBarTitle = "Parking Passes";
            break;
        }

	    m_HeaderBar.getTitleView().setText( headerBarTitle );
	}
	
	/**
	 * Stacks the header bar above the list: the header takes its scaled content height and the
	 * list fills the rest, clamped at zero. For example, with a content height of 800 and a header
	 * of 56, the list sits at y 56 with height 744.
	 */
	protected void doLayout(int contentWidth, int contentHeight)
	{
		int x = 0;
		int y = 0;
		int w = contentWidth;
		int h = contentHeight;

		if ( m_HeaderBar != null )
		{
			int headerBarHeight = Screen.ddpY( m_HeaderBar.m_ContentHeight );
			
			m_HeaderBar.layout( x, y, x+w, y+headerBarHeight );
			
			y += headerBarHeight;
			h = Math.max( h-headerBarHeight, 0 );
		}
		
		if ( m_ListView != null )
		{
			// The list is measured at the exact width and at most the remaining height before it
			// is laid out, so it gets its final size before positioning.
			m_ListView.measure( View.MeasureSpec.makeMeasureSpec( contentWidth, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( h, View.MeasureSpec.AT_MOST ) );
			m_ListView.layout( x, y, x+w, y+h );
		}
	}

	/**
	 * Registers the listener first and then builds, so the rows reflect the store's current state
	 * each time the panel becomes active, and any later change triggers a rebuild.
	 */
	@Override
	public void activate()
	{
		super.activate();
		
		Tickets.getInstance().addListener( m_TicketEventListner );
		buildContentList();
	}
	
	/**
	 * Removes the same listener instance that activate added, so store changes no longer rebuild
	 * rows while the panel is inactive.
	 */
	public void deactivate()
	{
		super.deactivate();
		
		Tickets.getInstance().removeListener( m_TicketEventListner );
	}

	/**
	 * The name depends only on the ticket type. Any type other than Game or Park yields an empty
	 * string.
	 */
	@Override
	public String getAnalyticsPanelName() 
	{
	    String pageName = "";
	    switch ( m_TicketType )
	    {
	    case Ticket.Type.Game:
    	    pageName = "TicketsListPanel";
	        break;
	        
	    case Ticket.Type.Park:
    	    pageName = "ParkingListPanel";
	        break;
	    }
		
		return pageName;
	}
	
	/**
	 * Rebuilds every row from scratch in display order: the event heading, then either a status
	 * message or the ticket sections, then a final spacer. It then hands the list to the adapter
	 * and relays out the panel. Each call throws away all earlier items, so a ticket swapped into
	 * a row by updateTicketItem is replaced by fresh store data.
	 */
	protected void buildContentList( )
	{
		m_ContentList.clear( );
		
		// The heading row is added whatever the status, so the event banner stays visible during
		// loading and after a connection failure.
		m_ContentList.add( new TicketsListHeadingView.Item( m_GameEvent, m_TicketType ) );
		
		int status = Tickets.getInstance().getStatus();
		// Status values 2 and 4 each show one message row after a spacer. Every other status value
		// falls through to the full ticket listing below.
		if ( status == 2 )
		{
			m_ContentList.add( new SpacingListItemView.Item(60) );
			m_ContentList.add( new TextListItemView.Item("Loading Tickets...", Gravity.CENTER_HORIZONTAL) );
		}
		else if ( status == 4 )
		{
			m_ContentList.add( new SpacingListItemView.Item(60) );
			m_ContentList.add( new TextListItemView.Item("Sorry, unable to connect to the server. Please check your connection. (tickets)") );
		}
		else
		{
			// Sponser
			Configs.ConfigImageSpec sponsersSpec = m_GameEvent.getSponsorBar();
			// The sponsor row is inserted only when the event has a sponsor bar spec and that spec
			// has data. Otherwise no row is added and the list goes straight to the spacer.
			if ( sponsersSpec != null && sponsersSpec.getData() != null )
			{
				m_ContentList.add( new SponsorsView.Item( sponsersSpec ) );
			}
			
            // Noun used in the section heading and, lower-cased, in the empty-list message:
            // "Seats" for games and "Parking Passes" for parking.
            String ticketName = null;
            switch ( m_TicketType )
            {
            case Ticket.Type.Game:
                ticketName = "Seats";
                break;

            case Ticket.Type.Park:
                ticketName = "Parking Passes";
                break;
            }

			// Both counters are filled only from valid tickets in the loop below. The
			// non-transferable count decides whether the manual-entry note appears, and the
			// transferable count gates the transfer button.
			int nonTransferableValidCount = 0;
			int transferableValidCount = 0;
			// Both queries use the same type and event and differ only in state: VALID tickets
			// fill the "My ..." section and DISABLED ones fill the refunded-or-transferred
			// section.
			Tickets.List tickets = Tickets.getInstance().getTicketsList( m_TicketType, m_GameEvent, TicketState.VALID, false );
			Tickets.List disabledTickets = Tickets.getInstance().getTicketsList( m_TicketType, m_GameEvent, TicketState.DISABLED, false );
			
			String validTicketsHeading = ticketName.toUpperCase();
			
			// bFirst puts a 4-unit spacer only between consecutive ticket rows and never before
			// the first one. Three tickets give row, spacer, row, spacer, row.
			boolean bFirst;
			
			m_ContentList.add( new SpacingListItemView.Item(15) );
			if ( tickets.size() > 0 )
			{
			    m_ContentList.add( new HeadingListItemView.Item("My " + validTicketsHeading) );

				m_ContentList.add( new SpacingListItemView.Item(10) );
				
				bFirst = true;
				for ( Ticket ticket : tickets )
				{
					if ( bFirst ) bFirst = false;
					else m_ContentList.add( new SpacingListItemView.Item(4) );

		            // Game tickets become seat rows and Park tickets become parking rows. Another
		            // type adds no row, but the ticket still counts toward the two counters.
		            switch ( m_TicketType )
		            {
		            case Ticket.Type.Game:
		                m_ContentList.add( new SeatListItemView.Item(ticket) );
		                break;
		                
		            case Ticket.Type.Park:
		                m_ContentList.add( new TicketsListPanel.ParkListItemView.Item(ticket) );
		                break;
		            }
		            
					if ( !ticket.isTransferrable() ) ++nonTransferableValidCount;
					else ++transferableValidCount;
				}
			}
			else
			{
				// With no valid tickets, a grey centred line such as "You have no seats." replaces
				// the section, followed by a thin splitter row.
				m_ContentList.add( new TextListItemView.Item( String.format( "You have no %s.", validTicketsHeading.toLowerCase() ), Gravity.CENTER_HORIZONTAL, 0xff7f7f7f) );
				m_ContentList.add( new SplitterView.SplitterItem() );
			}

			// The disabled section uses the same row types and the same 4-unit spacing rule as the
			// valid section, under a fixed heading.
			if ( disabledTickets.size() > 0 )
			{
				bFirst = true;
				
				m_ContentList.add( new SpacingListItemView.Item(30) );

				String listTitle = "REFUNDED OR TRANSFERRED";
			    m_ContentList.add( new HeadingListItemView.Item(listTitle) );

				m_ContentList.add( new SpacingListItemView.Item(10) );
				for ( Ticket ticket : disabledTickets )
				{
					if ( bFirst ) bFirst = false;
					else m_ContentList.add( new SpacingListItemView.Item(4) );

		            switch ( m_TicketType )
		            {
		            case Ticket.Type.Game:
		                m_ContentList.add( new SeatListItemView.Item(ticket) );
		                break;
		                
		            case Ticket.Type.Park:
		                m_ContentList.add( new TicketsListPanel.ParkListItemView.Item(ticket) );
		                break;
		            }
				}
			}
			
			// The notes block appears when at least one valid ticket is non-transferable or at
			// least one ticket is disabled. Each of the two notes is added only under its own
			// condition, and a 15-unit spacer comes before the second note.
			if ( nonTransferableValidCount > 0 || disabledTickets.size() > 0 )
			{
				m_ContentList.add( new SpacingListItemView.Item(30) );

				String message;
				if ( nonTransferableValidCount > 0 )
				{
					switch ( m_TicketType )
					{
						case Ticket.Type.Game:
							message = "Tickets manually added are not transferrable.";
							break;
							
						case Ticket.Type.Park:
							message = "Parking passes manually added are not transferrable.";
							break;

						default:
							message = "Items manually added are not transferrable.";
							break;
					}
					m_ContentList.add( new TextListItemView.Item( message, Gravity.CENTER ) );
				}

				if ( disabledTickets.size() > 0 )
				{
					m_ContentList.add( new SpacingListItemView.Item(15) );
					
					switch ( m_TicketType )
					{
						case Ticket.Type.Game:
							message = "Tickets shown as \"Refunded or Transferred\" have been removed from your account because they were refunded, transferred, or cancelled for another reason.";
							break;
							
						case Ticket.Type.Park:
							message = "Passes shown as \"Refunded or Transferred\" have been removed from your account because they were refunded, transferred, or cancelled for another reason.";
							break;

						default:
							message = "Items shown as \"Refunded or Transferred\" have been removed from your account because they were refunded, transferred, or cancelled for another reason.";
							break;
					}
					m_ContentList.add( new TextListItemView.Item( message, Gravity.CENTER ) );
				}
			}
			
			// Parking lists skip related events. For other types, each event in the global list
			// whose parent UUID equals this event's UUID adds a grey upper-cased name caption and
			// an upcoming-event row, in the order the global list holds them.
			if ( m_TicketType != Ticket.Type.Park )
			{
				GameEvents.List events = GameEvents.getInstance().getList();
				if ( events != null )
				{
					for ( GameEvent event : events )
					{
						String parentUuid = event.getParentEventUUID();
						if ( parentUuid != null && parentUuid.equals(m_GameEvent.getEventUUID()) )
						{
                            m_ContentList.add( new SpacingListItemView.Item(15) );
                            m_ContentList.add( new TextListItemView.Item(event.getEventName().toUpperCase(), Gravity.CENTER_HORIZONTAL, 0xff7f7f7f) );
                            
                            m_ContentList.add( new SpacingListItemView.Item(3) );
							m_ContentList.add( new UpcomingEventItem( event, m_TicketType ) );
						}
					}
				}
			}
			
        	// The transfer button needs both at least one transferable valid ticket and the config
        	// flag that allows multiple transfers. Its Tag.Transfer value sends the click to the
        	// transfer panel.
        	Configs.Config config = Configs.getInstance().getConfig();
			if ( transferableValidCount > 0 && config.isCanTransferMultiple() ) 
			{
	            String text;
	            switch ( m_TicketType )
	            {
	            case Ticket.Type.Game:
                    text = "Transfer Tickets";
	                break;

	            case Ticket.Type.Park:
	                text = "Transfer Parking Pass";
	                break;
	                
	            default:
                    text = "Transfer Tickets";
	                break;
	            }

				m_ContentList.add( new SpacingListItemView.Item(15) );
				m_ContentList.add( new PopupButtonListItemView.Item( Tag.Transfer, text ) );
			}
			
			// The buy button is added when the store reports tickets of this type available for
			// this event's UUID. Its Tag.Buy value sends the click to the purchase list.
			if ( Tickets.getInstance().hasAvailable( m_TicketType, m_GameEvent.getEventUUID(), false ) )
			{
				m_ContentList.add( new SpacingListItemView.Item(15) );

                String purchaseTitle = null;
                switch ( m_TicketType )
                {
                case Ticket.Type.Game:
                    purchaseTitle = "Buy Ticket";
                    break;

                case Ticket.Type.Park:
                    purchaseTitle = "Buy Parking Pass";
                    break;
                }
                
                m_ContentList.add( new PopupButtonListItemView.Item( Tag.Buy, purchaseTitle ) );
			}
		}
		
		m_ContentList.add( new SpacingListItemView.Item(30) );
		
		
		// The adapter receives the rebuilt list and is told its data changed before the panel
		// relays out, so the ListView rebuilds its rows from the new items.
		m_ListAdaptor.Update( m_ContentList );
		m_ListAdaptor.notifyDataSetChanged();

		doLayout();
	}

	/**
	 * Finds the first seat or parking row whose ticket has the same barcode as the changed ticket
	 * and puts the new Ticket object into that item, then passes the list back to the adapter.
	 * Rows are matched by barcode rather than by object identity, so an updated instance of the
	 * same ticket still finds its row. A null ticket leaves the items unchanged, and so does a
	 * barcode that matches no row.
	 */
	private void updateTicketItem(Ticket ticket)
	{
		if ( ticket != null )
		{
			for ( BaseDataType item : m_ContentList )
			{
				if ( item instanceof SeatListItemView.Item )
				{
					SeatListItemView.Item seatItem = (SeatListItemView.Item)item;
					if ( seatItem.m_Ticket != null && Str.equals( seatItem.m_Ticket.getBarcode(), ticket.getBarcode() ) )
					{
						seatItem.m_Ticket = ticket;
						break;
					}
				}
				else if ( item instanceof ParkListItemView.Item )
				{
					ParkListItemView.Item parkItem = (ParkListItemView.Item)item;
					if ( parkItem.m_Ticket != null && Str.equals( parkItem.m_Ticket.getBarcode(), ticket.getBarcode() ) )
					{
						parkItem.m_Ticket = ticket;
						break;
					}
				}
			}
			// The list is handed back even when no row matched, so the adapter always receives the
			// current items after a ticket event.
			m_ListAdaptor.Update( m_ContentList );
		}
	}
	
	////////////////////////////////////////////////////////////
	//// onClick
	////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) 
	{
		// Tags come from each row's update: seat and parking rows tag themselves with their
		// Ticket, and button rows tag themselves with an Integer from Tag. Views without a tag are
		// ignored.
		Object oTag = v.getTag();
		if ( oTag != null )
		{
			if ( oTag instanceof Ticket )
			{
				Ticket ticket = (Ticket)oTag;
				// Only valid tickets open the detail panel. Taps on refunded or transferred rows
				// do nothing.
				if ( ticket.getTicketState() == TicketState.VALID )
				{
					pushContentPanel( new TicketDetailPanel( getContext(), ticket, m_GameEvent ) );
				}
			}
			else if ( oTag instanceof GameEvent && v instanceof TicketsHomePanel.EventListItemView )
			{
				GameEvent event = (GameEvent)oTag;
				TicketsHomePanel.EventListItemView eventView = (TicketsHomePanel.EventListItemView)v;
				
				// For an event row, a child event with tickets available for that event and none
				// held in its group opens the purchase list directly. Otherwise, if the group
				// holds tickets or has any available, another TicketsListPanel is pushed for that
				// event. For example, a non-child event with count 0 and group availability true
				// opens a list panel. When neither condition holds, the tap is ignored.
				if ( event.isChild() && eventView.hasAvailableForEvent && eventView.ticketsCountForGroup == 0 )
				{
					pushContentPanel( new TicketsPurchaseListPanel( getContext(), m_TicketType, event ) );
				}
				else if ( eventView.ticketsCountForGroup > 0 || eventView.hasAvailableForGroup )
				{
					pushContentPanel( new TicketsListPanel( getContext(), m_TicketType, event ) );
				}
			}
			else if ( oTag instanceof Integer )
			{
				int iTag =(Integer)oTag;
				if ( iTag == Tag.Buy )
				{
					pushContentPanel( new TicketsPurchaseListPanel( getContext(), m_TicketType, m_GameEvent ) );
				}
				else if ( iTag == Tag.Transfer )
				{
					pushContentPanel( new TicketsTransferListPanel( getContext(), m_GameEvent, m_TicketType ) );
				}
			}
		}
	}
	
	////////////////////////////////////////////////////////////
	//// Data
	////////////////////////////////////////////////////////////
	public static TicketsListPanel create(Context context, Object param)
	{
		// Builds a panel from a JSON parameter holding "ticket_type" and "event_uuid". It returns
		// null when the parameter is not a JSONObject, when the type string maps to
		// Ticket.Type.Unknown, or when no event has that UUID, so callers must handle a null
		// result.
		TicketsListPanel panel = null;
		
		if ( param != null && param instanceof JSONObject )
		{
			JSONObject jsonParam = (JSONObject)param;
			
			int ticketType = Ticket.Type.fromString( jsonParam.optString( "ticket_type", null ) );
			if ( ticketType != Ticket.Type.Unknown )
			{
				String eventUuid = jsonParam.optString( "event_uuid", null );
				GameEvent event = GameEvents.getInstance().getEvent( eventUuid );
				if ( event != null )
				{
					panel = new TicketsListPanel( context, ticketType, event );
				}
			}
		}
		
		return panel;
	}
	
	/**
	 * Integer tags carried by button rows. Buy and Transfer are the two values that onClick
	 * compares against.
	 */
	public static class Tag
	{
		public static final int Unknwon = 0;
		public static final int SuiteTicket = 1;
		public static final int Ticket = 2;
		public static final int Buy = 3;
		public static final int Transfer = 4;
	}
	
	/**
	 * Banner row at the top of the list. The constructor picks the background image spec by ticket
	 * type (any other type leaves it null) and creates the controls for both the two-logo matchup
	 * layout and the single-image layout; update then decides which set shows.
	 */
	public static class TicketsListHeadingView 
		extends ListViewAdapter.ListItemView
	{
		protected ImageControl m_BackImageControl;
		protected ImageControl m_ImageControl;
		protected ImageControl m_HomeIconView;
		protected TextView m_VSView;
		protected ImageControl m_GuestIconView;
		protected TextView m_TitleView;
		protected TextView m_DescriptionView;
		
		protected int m_TicketType = Ticket.Type.Unknown;
		
		protected GameEvent gameEvent;
		
		protected int m_OuterGutterX = 20;
		protected int m_OuterGutterY = 20;
		protected int m_InnerGutterX = 15;
		protected int m_InnerGutterY = 10;
		
		public TicketsListHeadingView(Context context, int ticketType, GameEvent gEvent)
		{
			super(context);
			
			m_TicketType = ticketType;
			gameEvent = gEvent;
			
			Configs.ConfigImageSpec imageSpec = null;
            switch ( m_TicketType )
            {
            case Ticket.Type.Game:
                imageSpec = gameEvent.getTicketsListTout();
                break;
                
            case Ticket.Type.Park:
                imageSpec = gameEvent.getParkingListTout();
                break;

            default:
                break;
            }

			m_BackImageControl = ImageControl.create( this, ScaleType.CENTER_CROP, imageSpec );
			
			m_ImageControl = ImageControl.create( this );
			m_HomeIconView = ImageControl.create( this );
			m_VSView = Label.create( this, "VS", 24, 0xffffffff, Font.Style.Regular );
			m_GuestIconView = ImageControl.create( this );
			m_TitleView =  Label.create( this, "", 32, 0xffffffff, Font.Style.Book );
			m_DescriptionView =  Label.create( this, "", 20, 0xfff2f2f2, Font.Style.Book, true );
			
			update();
		}
		
		/**
		 * Height follows the background image's aspect, not the text. A width of 400 with a height
		 * ratio of 0.5 gives a banner 200 tall.
		 */
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth = MeasureSpec.getSize( widthMeasureSpec );
			int contentHeight = (int)(contentWidth * m_BackImageControl.getHeightRatio());
			
			setMeasuredDimension( contentWidth, contentHeight );
		}
		
		/**
		 * The background fills the whole view. After the outer gutters are removed (top only,
		 * vertically), the top half of the remaining height holds the logos and the bottom half
		 * holds the title and description.
		 */
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;

			m_BackImageControl.measure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( h, MeasureSpec.EXACTLY ) );
			m_BackImageControl.layout( x, y, x+w, y+h );

			int outerGutterY = Screen.ddpY( m_OuterGutterY );
			y += outerGutterY;
			h = Math.max( h-outerGutterY, 0 );

			int outerGutterX = Screen.ddpX( m_OuterGutterX );
			x += outerGutterX;
			w = Math.max( w-outerGutterX*2, 0 );
			
			// Both logos are measured at a fixed 80 by 80 before scaling and are centred
			// vertically within the top band of height h/2.
			int iconWrapSize = h/2;
			int iconWidth = Screen.ddpX(80);
			int iconHeight = Screen.ddpY(80);
			
			m_HomeIconView.measure( MeasureSpec.makeMeasureSpec( iconWidth, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( iconHeight, MeasureSpec.EXACTLY ) );
			int homeIconH = m_HomeIconView.getMeasuredHeight();
			int homeIconW = m_HomeIconView.getMeasuredWidth();

			m_GuestIconView.measure( MeasureSpec.makeMeasureSpec( iconWidth, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( iconHeight, MeasureSpec.EXACTLY ) );
			int guestIconH = m_GuestIconView.getMeasuredHeight();
			int guestIconW = m_GuestIconView.getMeasuredWidth();
			
			m_VSView.measure( 0, 0 );
			int vsH = m_VSView.getMeasuredHeight();
			int vsW = m_VSView.getMeasuredWidth();

			// The VS label is centred horizontally, with the guest logo placed to its left and the
			// home logo to its right, each one inner gutter away. For example, x 20, w 360 and vsW
			// 40 give vsX 180.
			int vsX = x + (w-vsW)/2; 
			int vsY = y + (iconWrapSize-vsH)/2;
			m_VSView.layout( vsX, vsY, vsX+vsW, vsY+vsH );

			int innerGutterX = Screen.ddpX( m_InnerGutterX );
			
			int guestIconX = vsX-innerGutterX-guestIconW;
			int guestIconY = y + (iconWrapSize-guestIconH)/2;
			m_GuestIconView.layout( guestIconX, guestIconY, guestIconX+guestIconW, guestIconY+guestIconH );

			int homeIconX = vsX + vsW + innerGutterX;
			int homeIconY = y + (iconWrapSize-homeIconH)/2; 
			m_HomeIconView.layout( homeIconX, homeIconY, homeIconX+homeIconW, homeIconY+homeIconH );
			
			y += iconWrapSize;
			h = Math.max( h-iconWrapSize, 0 );

			m_TitleView.measure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.AT_MOST ), 0 );
			int titleH = m_TitleView.getMeasuredHeight();
			int titleW = m_TitleView.getMeasuredWidth();

			m_DescriptionView.measure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.AT_MOST ), 0 );
			int descrH = m_DescriptionView.getMeasuredHeight();
			int descrW = m_DescriptionView.getMeasuredWidth();
			
			int innerGutterY = Screen.ddpY( m_InnerGutterY );
			// Title and description are stacked with an inner gap, the pair centred vertically in
			// the lower band, and each line centred horizontally on its own width.
			int textH = titleH + innerGutterY + descrH;
			int textY = y + (h - textH)/2;

			int titleX = x + (w-titleW)/2;
			
			m_TitleView.layout( titleX, textY, titleX+titleW, textY+titleH );
			textY += titleH + innerGutterY;

			int descrX = x + (w-descrW)/2;
			m_DescriptionView.layout( descrX, textY, descrX+descrW, textY+descrH );
			
			int maxImageHeight = textY - innerGutterX*2;
			
			// The single event image is measured with its height capped. If it comes back shorter
			// than 120 scaled pixels but not zero, both sides grow by the same factor, so 90 by 60
			// becomes 180 by 120 with ratio 2; the int assignment truncates the scaled width. The
			// image is centred horizontally and placed innerGutterY from the top of the view, not
			// below the outer gutter.
			m_ImageControl.measure( MeasureSpec.UNSPECIFIED, MeasureSpec.makeMeasureSpec( maxImageHeight, MeasureSpec.AT_MOST ) );
			int IconH = m_ImageControl.getMeasuredHeight(); 
			int IconW = m_ImageControl.getMeasuredWidth();

			int minHeight = Screen.ddpY( 120 );
			if ( IconH < minHeight && IconH > 0 )
			{
				double ratio = (double)minHeight/IconH;
				IconW *= ratio;
				IconH = minHeight; 
			}
			
			int IconX = x + (w-IconW)/2;
			int IconY =  innerGutterY;
			m_ImageControl.layout( IconX, IconY, IconX+IconW, IconY+IconH );
		}

		/**
		 * Non-empty home and away logos select the matchup layout, with the formatted date as
		 * title and the short name plus time as description. Otherwise the single event image
		 * shows, with the event name as title and the date plus time as description. Each branch
		 * sets the visibility of every control, so a reused view switching between the two layouts
		 * shows no leftover pieces.
		 */
		private void update()
		{
			m_BackImageControl.update();

			String home = gameEvent.getHomeLogo();
			String guest = gameEvent.getAwayLogo();
			if ( home != null && home.length() > 0 && guest != null && guest.length() > 0 )
			{
				m_VSView.setVisibility( VISIBLE );
				m_HomeIconView.setVisibility( VISIBLE );
				m_GuestIconView.setVisibility( VISIBLE );
				m_ImageControl.setVisibility( GONE );

				m_HomeIconView.update( home );
				m_GuestIconView.update( guest );
				
				m_TitleView.setText( gameEvent.getFormatedDate() );
				m_DescriptionView.setText( com.cynetor.vntickets.utils.Utils.Common.getEventDescription( gameEvent.getShortName(), gameEvent.getTimeString() ) );
			}
			else
			{
				m_VSView.setVisibility( GONE );
				m_HomeIconView.setVisibility( GONE );
				m_GuestIconView.setVisibility( GONE );
				m_ImageControl.setVisibility( VISIBLE );

				m_ImageControl.update( gameEvent.getEventImageUrl() );

				m_TitleView.setText( gameEvent.getEventName() );
				m_DescriptionView.setText( com.cynetor.vntickets.utils.Utils.Common.getEventDescription( gameEvent.getDateString(), gameEvent.getTimeString() ) );
			}
		}

		
		/**
		 * Only the event is taken from the item. The ticket type and the background image spec
		 * chosen at construction stay as they were, and the view relays out with the new texts.
		 */
		public void update(BaseDataType data) 
		{
			if ( data != null && data instanceof Item )
			{
				Item item = (Item)data;
                gameEvent = item.m_GameEvent;
				
				update();
				doLayout();
			}
		}

		public static class Item extends BaseDataType
		{
			public GameEvent m_GameEvent;
            public int m_TicketType;
			
			public Item(GameEvent ge, int ticketType)
			{
				m_GameEvent = ge;
				m_TicketType = ticketType;
			}
			
			public ListViewAdapter.ListItemView create(Context ctx, OnClickListener listner) 
			{
				return new TicketsListHeadingView( ctx, m_TicketType, m_GameEvent );
			}

			/**
			 * Each item class in this file returns a different number from getType, with values 2
			 * through 10 across the nine classes.
			 */
			public int getType() 
			{
				return 2;
			}
		}
	}

	
	/**
	 * Grey section heading such as "MY SEATS". The row's height equals the measured height of its
	 * text.
	 */
	public static class HeadingListItemView 
		extends ListViewAdapter.ListItemView
	{
		protected TextView m_TitleView;
		protected int m_OutsideGutterX = 30;
		
		public HeadingListItemView( Context ctx )
		{
			super(ctx);
			
			m_TitleView = Label.create( this, "", 20, 0xff7f7f7f, Font.Style.Regular );
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth = MeasureSpec.getSize( widthMeasureSpec );
			
			// A 30-unit scaled gutter is kept on each side. A width of 360 with a gutter of 30
			// leaves at most 300 for the text, and a negative result is clamped to zero.
			int titleW = Math.max( contentWidth - Screen.ddpX(m_OutsideGutterX)*2, 0 );
			m_TitleView.measure( MeasureSpec.makeMeasureSpec( titleW, MeasureSpec.AT_MOST ), 0 );
			int contentHeight = m_TitleView.getMeasuredHeight();
			
			setMeasuredDimension( contentWidth, contentHeight );
		}
		
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
			x += Screen.ddpX(m_OutsideGutterX);
			w = Math.max( w - Screen.ddpX(m_OutsideGutterX)*2, 0 );
			
			int titleW = m_TitleView.getMeasuredWidth();
			int titleH = m_TitleView.getMeasuredHeight();
			
			// The title was already measured in onMeasure, so layout only centres it in both axes
			// within the gutters.
			int titleX = x + (w-titleW)/2;
			int titleY = y + (h-titleH)/2;
			m_TitleView.layout( titleX, titleY, titleX+titleW, titleY+titleH );
		}
		
		@Override
		public void update(BaseDataType data)
		{
			if ( data != null && data instanceof Item )
			{
				Item item = (Item)data;
				m_TitleView.setText( item.m_Title );
			}
		}
		
		private static class Item extends BaseDataType
		{
			public String m_Title;
			
			public Item( String title )
			{
				m_Title = title;
			}
			
			public int getType()
			{
				return 3;
			}
			
			public ListItemView create(Context context, OnClickListener listener)
			{
				return new HeadingListItemView( context );
			}
		}
	}
	
	
	/**
	 * Shows a ticket's Section, Row and Seat columns, with optional dashed separators, or a
	 * centred location name in their place. update decides which pieces are visible, and doLayout
	 * positions all of them whether visible or not.
	 */
	public static class SeatInfoView 
		extends BaseView
	{
		private Ticket ticket;
		protected TextView m_SectionTitleView;
		protected TextView m_SectionValueView;
		protected DashControl m_DashControl1;
		protected TextView m_RowTitleView;
		protected TextView m_RowValueView;
		protected DashControl m_DashControl2;
		protected TextView m_SeatTitleView;
		protected TextView m_SeatValueView;
		protected TextView m_LocationNameLabel;
		
		private boolean hasSeparators;
		/**
		 * Height as a fraction of width, used only when the parent gives a zero height.
		 */
		private double heightRatio = 0.2;
		private int m_InnerGutterY = 5;
		
		public SeatInfoView( Context ctx, Ticket _ticket, boolean hasSeparator )
		{
			super( ctx );
			
			ticket = _ticket;
			hasSeparators = hasSeparator;
			
			m_SectionTitleView = Label.create( this, "Section", 22, 0xffaa0000, Font.Style.Regular, Gravity.CENTER );
			m_SectionValueView = Label.create( this, "", 36, 0xff191919, Font.Style.Bold, Gravity.CENTER );
			m_DashControl1 = DashControl.create( this, 0xffa5acaf, Screen.ddpY(8), Screen.ddpY(4) );
			if ( !hasSeparators )
			{
				m_DashControl1.setVisibility( View.GONE );
			}
			
			m_RowTitleView = Label.create( this, "Row", 22, 0xffaa0000, Font.Style.Regular, Gravity.CENTER );
			m_RowValueView = Label.create( this, "", 36, 0xff191919, Font.Style.Bold, Gravity.CENTER );

			m_DashControl2 = DashControl.create( this, 0xffa5acaf, Screen.ddpY(8), Screen.ddpY(4) );
			if ( !hasSeparators )
			{
				m_DashControl2.setVisibility( View.GONE );
			}
			
			
			m_SeatTitleView = Label.create( this, "Seat", 22, 0xffaa0000, Font.Style.Regular, Gravity.CENTER );
			m_SeatValueView = Label.create( this, "", 36, 0xff191919, Font.Style.Bold, Gravity.CENTER );
			
			m_LocationNameLabel = Label.create( this, "", 22, 0xff7f7f7f, Font.Style.Book, Gravity.CENTER, true );
			
			update();
		}
		
		/**
		 * Uses the height from the spec when it is non-zero; otherwise height is 0.2 of the width,
		 * so a width of 300 gives 60. SeatListItemView always passes an exact height, so there the
		 * fallback does not apply.
		 */
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth = MeasureSpec.getSize( widthMeasureSpec );
			int contentHeight = MeasureSpec.getSize( heightMeasureSpec );
			if ( contentHeight == 0 )
			{
				contentHeight = (int)(contentWidth * heightRatio);
			}
			
			setMeasuredDimension( contentWidth, contentHeight );
		}
		
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
			// The location label is centred on the whole view, independent of the columns, so it
			// fills the space they leave when they are hidden.
			m_LocationNameLabel.measure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.AT_MOST ), 0 );
			int locW = m_LocationNameLabel.getMeasuredWidth();
			int locH = m_LocationNameLabel.getMeasuredHeight();
			int locX = contentWidth/2 - locW/2;
			int locY = contentHeight/2 - locH/2;
			m_LocationNameLabel.layout( locX, locY, locX+locW, locY+locH );

			m_SectionTitleView.measure( 0, 0 );
			int sectionTitleW = m_SectionTitleView.getMeasuredWidth();
			int sectionTitleH = m_SectionTitleView.getMeasuredHeight();

			m_SectionValueView.measure( 0, 0 );
			int sectionValueW = m_SectionValueView.getMeasuredWidth();
			int sectionValueH = m_SectionValueView.getMeasuredHeight();
			
			m_RowTitleView.measure( 0, 0 );
			int rowTitleW = m_RowTitleView.getMeasuredWidth();
			int rowTitleH = m_RowTitleView.getMeasuredHeight();

			m_RowValueView.measure( 0, 0 );
			int rowValueW = m_RowValueView.getMeasuredWidth();
			int rowValueH = m_RowValueView.getMeasuredHeight();

			m_SeatTitleView.measure( 0, 0 );
			int seatTitleW = m_SeatTitleView.getMeasuredWidth();
			int seatTitleH = m_SeatTitleView.getMeasuredHeight();

			m_SeatValueView.measure( 0, 0 );
			int seatValueW = m_SeatValueView.getMeasuredWidth();
			int seatValueH = m_SeatValueView.getMeasuredHeight();
			
			// Titles share the tallest title height and values share the tallest value height, so
			// the three columns line up. The two-line block is centred vertically: h 100, titleH
			// 20, gutter 5 and valueH 40 give titleY 17 and valueY 42.
			int titleH = Math.max( Math.max(sectionTitleH, rowTitleH), seatTitleH );
			int valueH = Math.max( Math.max(sectionValueH, rowValueH), seatValueH );
			
			int innerGutterY = Screen.ddpY( m_InnerGutterY );
			int titleY = y + (h-titleH-innerGutterY-valueH)/2;
			int valueY = titleY+titleH+innerGutterY;
			
			// Each column is as wide as the wider of its title and its value.
			int sectionW = Math.max( sectionTitleW, sectionValueW );
			int rowW = Math.max( rowTitleW, rowValueW );
			int seatW = Math.max( seatTitleW, seatValueW );
			
			Seat seat = ticket.getSeat();
			boolean bSuite = (seat != null ? seat.inSuite() : false);
			
			// Outside a suite, the free width becomes two gaps between three columns that sit
			// flush at both edges: w 300 with widths 60, 40 and 50 gives gaps of 75. In a suite
			// there are three gaps around two columns: (300-60-50)/3 gives 63, and the first
			// column starts 63 in.
			int gutterX;
			if ( !bSuite )
			{	
				gutterX = Math.max( (w-sectionW-rowW-seatW), 0)/2;
			}
			else
			{	
				gutterX = Math.max( (w-sectionW-seatW), 0)/3;
			}
			
			// Separators are at least 1 px wide, span the full height, and are centred in the gap
			// after a column.
			int dashW =  Math.max( Screen.ddpX( 1 ), 1 );
			int itemX = x;
			int dashX; 
			
			if ( bSuite )
			{
				itemX += gutterX;
			}
			
			m_SectionTitleView.layout( itemX, titleY, itemX+sectionW, titleY+titleH );
			m_SectionValueView.layout( itemX, valueY, itemX+sectionW, valueY+valueH );

			itemX += sectionW;
			dashX = itemX + (gutterX-dashW)/2;
			m_DashControl1.layout( dashX, y, dashX+dashW, y+h );
			itemX += gutterX;

			// The Row column and the second separator are positioned only outside a suite. In a
			// suite, update also hides them.
			if ( !bSuite )
			{
				m_RowTitleView.layout( itemX, titleY, itemX+rowW, titleY+titleH );
				m_RowValueView.layout( itemX, valueY, itemX+rowW, valueY+valueH );

				itemX += rowW;
				dashX = itemX + (gutterX-dashW)/2;
				m_DashControl2.layout( dashX, y, dashX+dashW, y+h );
				itemX += gutterX;
			}
			
			m_SeatTitleView.layout( itemX, titleY, itemX+seatW, titleY+titleH );
			m_SeatValueView.layout( itemX, valueY, itemX+seatW, valueY+valueH );
		}
		
		/**
		 * Replaces the ticket and refreshes texts and visibility. The caller must relayout if the
		 * sizes change.
		 */
		public void setTicket(Ticket _ticket)
		{
			ticket = _ticket;
			
			update();
		}
		
		/**
		 * Reads the location name from the ticket's event, fetched with getGameEvent(false). A
		 * seat in a suite relabels the first column "Suite". A null seat counts as not in a suite
		 * and leaves the value texts null.
		 */
		public void update()
		{
			GameEvent event = ticket.getGameEvent(false);
			
			String locName = event.getLocationDisplayName();
			m_LocationNameLabel.setText( locName );
			
			Seat seat = ticket.getSeat();
			boolean bSuite = (seat != null ? seat.inSuite() : false);
			String sectionTitleTxt = (!bSuite ? "Section" : "Suite");
			// Section and Seat columns show only when there is no location name, and the Row column
			// also needs the seat not to be in a suite. Otherwise the centred location label is
			// what remains.
			boolean noLocation = (locName == null || locName.equals( "" ));
			boolean seatVisible = (noLocation && !bSuite);
			
			m_SectionTitleView.setText( sectionTitleTxt );
			m_SectionTitleView.setVisibility( noLocation ? View.VISIBLE : View.GONE );
			
			m_RowTitleView.setVisibility( seatVisible ? View.VISIBLE : View.GONE );
			m_RowValueView.setVisibility( seatVisible ? View.VISIBLE : View.GONE );
			m_SeatTitleView.setVisibility( noLocation ? View.VISIBLE : View.GONE );
			m_SeatValueView.setVisibility( noLocation ? View.VISIBLE : View.GONE );
			
			// The second separator shows only when the Row column shows and separators were
			// requested. The first separator's visibility is set only in the constructor.
			m_DashControl2.setVisibility( (!seatVisible || !hasSeparators) ? GONE : VISIBLE );

			m_SectionValueView.setText( seat != null ? seat.getSection() : null );
			m_RowValueView.setText( seat != null ? seat.getRow() : null );
			m_SeatValueView.setText( seat != null ? seat.getSeat() : null );
		}
	}
	
	
	/**
	 * Card row for one seat ticket. It shows a background image, a SeatInfoView, an arrow, a
	 * status flag badge in the top-right corner with triangle edges, and a rounded overlay that
	 * appears for refunded tickets. The row tags itself with its Ticket so that onClick can open
	 * the detail panel.
	 */
	public static class SeatListItemView 
		extends ListViewAdapter.ListItemView
	{
		private Ticket ticket;
		private boolean hasArrow;

		protected ImageControl m_ImageView;
		protected SeatInfoView m_SeatInfoView;
		protected ImageView m_ArrowView;
		
		protected RoundedCornerControl m_CountBackPanel;
		protected CornerTriangleControl m_CountEdges;
		protected TextView m_CountView;
		protected View m_BlurView;
		
		protected int m_BackPanelRadius = 5;
		
		protected int m_OutsideGutterX = 10;
		protected int m_OuterGutterX = 15;
		protected int m_OuterGutterY = 20;
		protected int m_InnerGutterX = 10;
		
		protected int m_InnerGutterY = 5;
		
		public SeatListItemView( Context ctx, Ticket _ticket, OnClickListener listner, boolean hasArrow )
		{
			super( ctx );
			
			ticket = _ticket;
			this.hasArrow = hasArrow;
			GameEvent event = ticket.getGameEvent(false);
			
			// A ticket with no event gets a null background spec.
			Configs.ConfigImageSpec spec = (event != null) ? event.getTicketsListBackground() : null;
			
			m_ImageView = ImageControl.create( this, ScaleType.FIT_XY, spec );
			m_ImageView.update();
			
			// Seat rows always ask for the dashed separators between columns.
			m_SeatInfoView = new SeatInfoView( ctx, ticket, true );
			addView( m_SeatInfoView );
			
			m_ArrowView = Icon.create( this, R.drawable.next_indicator_08x13 );
			if ( !hasArrow ) m_ArrowView.setVisibility( View.GONE );
			
			addView( (m_BlurView = new View( ctx )) );
			Drawables.setRounded( m_BlurView, Integer.MAX_VALUE, m_BackPanelRadius );

			m_CountBackPanel = RoundedCornerControl.create( this, m_BackPanelRadius, 0xffff0000 );
			m_CountBackPanel.setGradientColors( 0xffba0000, 0xff870000 );

			m_CountEdges = CornerTriangleControl.create( this, 0xff44080a, 0, CornerTriangleControl.Corners.TOP_LEFT | CornerTriangleControl.Corners.BOTTOM_RIGHT );

			m_CountBackPanel.setCorners( RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT );

			m_CountView = Label.create( this, "", 16, 0xffffffff, Font.Style.Regular );
			
			setOnClickListener( listner );
			
			update();
		}
		
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth = MeasureSpec.getSize( widthMeasureSpec );
			int outsideGutterX = Screen.ddpX( m_OutsideGutterX );
			
			int w = contentWidth - outsideGutterX*2;
			// The card body is as tall as its image ratio applied to the width inside the side
			// gutters, plus a quarter of the badge height for the triangle overhang. For example,
			// width 400, gutters of 10, ratio 0.5, text height 20 and rounding 5 give 190 + 30/4 =
			// 197.
			int contentHeight = (int)(w * m_ImageView.getHeightRatio());
			
			int rounding = Screen.ddpX( m_BackPanelRadius );
			
			m_CountView.measure( 0, 0 );
			int countH = m_CountView.getMeasuredHeight() + rounding*2;
			contentHeight += countH/4;  // for the triangle edge
			
			setMeasuredDimension( contentWidth, contentHeight );
		}
		
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
			int outsideGutterX = Screen.ddpX( m_OutsideGutterX );
			x += outsideGutterX;
			w = Math.max( w-outsideGutterX*2, 0 );
			
			
			int rounding = Screen.ddpX( m_BackPanelRadius );
			m_CountView.measure( 0, 0 );
			int countW = m_CountView.getMeasuredWidth() + rounding*2;
			int countH = m_CountView.getMeasuredHeight() + rounding*2;
			
			// The badge is shifted right by a quarter of its height, so it overhangs the card's
			// right edge. The triangle control starts that same amount to its left and reaches the
			// same amount below it, framing the corner.
			int countX = x+w-countW+countH/4;  // countH/4 is used for the triangle edge
			
			m_CountBackPanel.layout( countX, y, countX+countW, y+countH );
			m_CountView.layout( countX+rounding, y+rounding, countX+countW-rounding, y+countH-rounding );
			m_CountEdges.setTriangleHeight( countH/4 );
			m_CountEdges.layout( countX-countH/4, y, countX+countW, y+countH+countH/4 ); // countH/4 is used for the triangle edge
			
			
			// The card body starts below the badge overhang, so the badge sits above the card's
			// top edge by countH/4.
			y += countH/4; // for the triangle edge
			h -= countH/4;
			
			m_BlurView.layout( x, y, x+w, y+h );
			
			m_ImageView.layout( x, y, x+w, y+h );

			
			int outerGutterX = Screen.ddpX( m_OuterGutterX );
			x += outerGutterX;
			w = Math.max( w - outerGutterX*2, 0 );
			
			int outerGutterY = Screen.ddpY( m_OuterGutterY );
			y += outerGutterY;
			h = Math.max( h - outerGutterY*2, 0 );

			// A band two-thirds of the inner height wide is left empty on the left of the seat
			// info. An inner height of 120 leaves 80.
			x += h*2/3;
			w = Math.max( w - h*2/3, 0 );
			
			
			int innerGutterX = Screen.ddpX( m_InnerGutterX );
			
			m_ArrowView.measure( 0, 0 );
			int arrowW = m_ArrowView.getMeasuredWidth();
			int arrowH = m_ArrowView.getMeasuredHeight();
			
			int arrowX = x + w - arrowW;
			int arrowY = y + (h-arrowH)/2;
			
			m_ArrowView.layout( arrowX, arrowY, arrowX+arrowW, arrowY+arrowH );
			
			// The seat info is measured exactly to the space left of the arrow and the inner
			// gutter, and to the full inner height.
			w = Math.max( w-arrowH-innerGutterX, 0 );
			
			m_SeatInfoView.measure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( h, MeasureSpec.EXACTLY ) );
			int seatInfoW = m_SeatInfoView.getMeasuredWidth();
			int seatInfoH = m_SeatInfoView.getMeasuredHeight();
			
			m_SeatInfoView.layout( x, y, x+seatInfoW, y+seatInfoH );
		}
		
		/**
		 * The flag text comes from the first matching case: unpaid, then scanned (used), then
		 * non-transferable, then being transferred. A paid, unscanned, transferable ticket that is
		 * not being transferred shows no flag.
		 */
		private void update()
		{
			m_ImageView.update();
			
			setTag( ticket );
			m_SeatInfoView.setTicket( ticket );
			
			String flagText = "";
			int backPanelStartColor = 0xffba0000;
			int backPanelEndColor = 0xff870000;
			int edgesColor = 0xff44080a;
			boolean ticketRefunded = false;
			if ( ticket != null )
			{
			    if ( !ticket.getPaid() )
                {
                    switch ( ticket.getType() )
                    {
                    case Ticket.Type.Game:
                        flagText = "Unpaid Ticket";
                        break;

                    case Ticket.Type.Park:
                        flagText = "Unpaid Pass";
                        break;

                    default:
                        flagText = "Unpaid";
                        break;
                    }
                }
				else if ( ticket.getScannedTime() != null )
				{
                    switch ( ticket.getType() )
                    {
                    case Ticket.Type.Game:
                        flagText = "Used Ticket";
                        break;

                    case Ticket.Type.Park:
                        flagText = "Used Pass";
                        break;

                    default:
                        flagText = "Used";
                        break;
                    }
				}
				else if ( !ticket.isTransferrable() )
				{
					if ( ticket.getTicketState() == TicketState.VALID )
					{
						flagText = "\uFFFCNon-Transferrable";
					}
					else
					{
						ticketRefunded = true;
					}
						
					// Non-transferable tickets turn the badge grey, whether they are valid (flag
					// shown) or not (flag hidden and the row marked refunded).
					backPanelStartColor = edgesColor = backPanelEndColor = 0xff4c4c4c;
				}
				else if ( ticket.isTransfering() )
				{
					flagText = "Being Transferred";
				}
			}
			
			// The badge, its edges and its text show only when there is flag text.
			int visability = flagText.length() > 0 ? View.VISIBLE : View.GONE;

			m_CountBackPanel.setGradientColors( backPanelStartColor, backPanelEndColor );
			m_CountEdges.setColor( edgesColor );
			
			m_CountView.setText( flagText );
			m_CountView.setVisibility( visability );
			m_CountEdges.setVisibility( visability );
			m_CountBackPanel.setVisibility( visability );
			
			// Refunded rows hide the arrow even when hasArrow is set, and only refunded rows show
			// the overlay.
			m_ArrowView.setVisibility( (!ticketRefunded && hasArrow) ? View.VISIBLE : View.GONE );
			m_BlurView.setVisibility( ticketRefunded ? View.VISIBLE : View.GONE );
		}

		
		@Override
		public void update(BaseDataType data)
		{
			// After the ticket is swapped, the row relays out at its current size, because a
			// different flag text changes the badge width.
			if ( data != null && data instanceof Item )
			{
				Item item = (Item)data;
				ticket = item.m_Ticket;
				
				update();
				doLayout( getWidth(), getHeight() );
			}
		}
		
		private static class Item extends BaseDataType
		{
			public Ticket m_Ticket;
			
			public Item(Ticket ticket)
			{
				m_Ticket = ticket;
			}
			
			public int getType()
			{
				return 4;
			}
			
			public ListItemView create(Context context, OnClickListener listener)
			{
				return new SeatListItemView( context, m_Ticket, listener, true );
			}
		}
	}
	

	/**
	 * Card row for one parking pass. It shows a parking lot background, the lot name, three
	 * title/value columns, an arrow and the same status badge and refunded overlay logic as the
	 * seat row. The row tags itself with its Ticket for onClick.
	 */
	public static class ParkListItemView
		extends ListViewAdapter.ListItemView
	{

		protected ImageControl m_BackgroundView;
		
		protected RoundedCornerControl m_CountBackPanel;
		protected CornerTriangleControl m_CountEdges;
		protected TextView m_CountView;
		protected View m_BlurView;
		protected ImageView m_ArrowView;
		
		protected TextView m_ParkingValueView;
		protected TextView m_DistanceTitleView;
		protected TextView m_DistanceValueView;
		protected TextView m_TailgateTitleView;
		protected TextView m_TailgateValueView;
		protected TextView m_TimeTitleView;
		protected TextView m_TimeValueView;
		
		private boolean hasArrow;
		protected Ticket ticket;
		
		protected int m_ContentH = 136;
		
		protected int m_BackPanelRadius = 5;

		protected int m_OutsideGutterX = 20;
		protected int m_OuterGutterX = 10;
		protected int m_OuterGutterY = 20;
		protected int m_InnerGutterX = 10;
		protected int m_InnerGutterY = 0;

		public ParkListItemView( Context ctx, Ticket _ticket, OnClickListener listner, boolean hasArrow )
		{
			super( ctx );

			ticket = _ticket;
			this.hasArrow = hasArrow;
			// A ticket with no parking lot gets a null background spec.
			ParkingLots.ParkingLot parkingLot = ticket.getParkingLot();	
			Configs.ConfigImageSpec imageSpec = (parkingLot != null) ? parkingLot.getListImageSpec() : null;
			
			m_BackgroundView = ImageControl.create( this, ScaleType.FIT_XY, imageSpec );
			m_BackgroundView.update();
			
			m_ParkingValueView = Label.create( this, "", 28, 0xff000000, Font.Style.Book, Gravity.CENTER );
			m_DistanceTitleView = Label.create( this, "", 18, 0xffaa0000, Font.Style.Regular, Gravity.CENTER );
			m_DistanceValueView = Label.create( this, "", 22, 0xff191919, Font.Style.Book, Gravity.CENTER );
			m_TailgateTitleView = Label.create( this, "", 18, 0xffaa0000, Font.Style.Regular, Gravity.CENTER );
			m_TailgateValueView = Label.create( this, "", 22, 0xff191919, Font.Style.Book, Gravity.CENTER );
			m_TimeTitleView = Label.create( this, "", 18, 0xffaa0000, Font.Style.Regular, Gravity.CENTER );
			m_TimeValueView = Label.create( this, "", 22, 0xff191919, Font.Style.Book, Gravity.CENTER );
			
			m_ArrowView = Icon.create( this, R.drawable.next_indicator_08x13 );
			if ( m_ArrowView != null ) m_ArrowView.setVisibility( hasArrow ? View.VISIBLE : View.GONE );
			
			addView( (m_BlurView = new View( ctx )) );
			Drawables.setRounded( m_BlurView, Integer.MAX_VALUE, m_BackPanelRadius );

			m_CountBackPanel = RoundedCornerControl.create( this, m_BackPanelRadius, 0xffff0000 );
			m_CountBackPanel.setGradientColors( 0xffba0000, 0xff870000 );

			m_CountEdges = CornerTriangleControl.create( this, 0xff44080a, 0, CornerTriangleControl.Corners.TOP_LEFT | CornerTriangleControl.Corners.BOTTOM_RIGHT );

			m_CountBackPanel.setCorners( RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT );

			m_CountView = Label.create( this, "", 16, 0xffffffff, Font.Style.Regular );
			
			setOnClickListener( listner );
			
			update();
		}
		
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth = MeasureSpec.getSize( widthMeasureSpec );
			// Height is the image ratio applied to the full width, without the side gutters and
			// without extra room for the badge overhang used by the seat row.
			int contentHeight = (int)(contentWidth * m_BackgroundView.getHeightRatio());
			
			setMeasuredDimension( contentWidth, contentHeight );
		}
		
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;

			int outsideGutterX = Screen.ddpX( m_OutsideGutterX );
			x += outsideGutterX;
			w = Math.max( w-outsideGutterX*2, 0 );
			
			int rounding = Screen.ddpX( m_BackPanelRadius );
			m_CountView.measure( 0, 0 );
			int countW = m_CountView.getMeasuredWidth() + rounding*2;
			int countH = m_CountView.getMeasuredHeight() + rounding*2;
			
			// Same badge placement as the seat row: shifted right by a quarter of its height, with
			// triangle edges framing that overhang.
			int countX = x+w-countW+countH/4;  // countH/4 is used for the triangle edge
			
			m_CountBackPanel.layout( countX, y, countX+countW, y+countH );
			m_CountView.layout( countX+rounding, y+rounding, countX+countW-rounding, y+countH-rounding );
			m_CountEdges.setTriangleHeight( countH/4 );
			m_CountEdges.layout( countX-countH/4, y, countX+countW, y+countH+countH/4 ); // countH/4 is used for the triangle edge
			
			
			y += countH/4; // for the triangle edge
			h -= countH/4;
			
			m_BlurView.layout( x, y, x+w, y+h );
			
			m_BackgroundView.layout( x, y, x+w, y+h );
			
			int outerGutterX = Screen.ddpX( m_OuterGutterX );
			x += outerGutterX;
			w = Math.max( w-outerGutterX*2, 0 );

			int outerGutterY = Screen.ddpY( m_OuterGutterY );
			y += outerGutterY;
			// Only the top outer gutter is taken off vertically, so the columns below can reach
			// the bottom of the card.
			h = Math.max( h-outerGutterY, 0 );

			int x1 = x;
			int w1 = w;
			m_ParkingValueView.measure( 0, 0 );
			int parkValueH = m_ParkingValueView.getMeasuredHeight();

			m_ArrowView.measure( 0, 0 );
			int arrowW = m_ArrowView.getMeasuredWidth();
			int arrowH = m_ArrowView.getMeasuredHeight();
			// The arrow sits at the right edge and is centred on the whole row height, not on the
			// inner area. It is laid out only when hasArrow is set.
			int arrowX = x1 + w1 - arrowW;
			int arrowY = contentHeight/2 - arrowH/2;
			
			if ( hasArrow ) m_ArrowView.layout( arrowX, arrowY, arrowX+arrowW, arrowY+arrowH );
			
			// The lot name is inset by the arrow width on both sides so it stays centred: x1 plus
			// 8 and width 300 minus 16 for an 8-wide arrow.
			x1 += arrowW;
			w1 = Math.max( w1-arrowW*2, 0 );
			
			m_ParkingValueView.layout( x1, y, x1+w1, y+parkValueH );
			y += parkValueH;
			h = Math.max( h - parkValueH, 0 );

			// A band as wide as the remaining height is left empty on the left before the three
			// columns.
			x += h;
			w = Math.max( w - h, 0 );
			
			m_DistanceTitleView.measure( 0, 0 );
			int distanceTitleW = m_DistanceTitleView.getMeasuredWidth();
			int distanceTitleH = m_DistanceTitleView.getMeasuredHeight();
			
			m_DistanceValueView.measure( 0, 0 );
			int distanceValueW = m_DistanceValueView.getMeasuredWidth();
			int distanceValueH = m_DistanceValueView.getMeasuredHeight();

			m_TailgateTitleView.measure( 0, 0 );
			int tailgateTitleW = m_TailgateTitleView.getMeasuredWidth();
			int tailgateTitleH = m_TailgateTitleView.getMeasuredHeight();
			
			m_TailgateValueView.measure( 0, 0 );
			int tailgateValueW = m_TailgateValueView.getMeasuredWidth();
			int tailgateValueH = m_TailgateValueView.getMeasuredHeight();
			
			m_TimeTitleView.measure( 0, 0 );
			int timeTitleW = m_TimeTitleView.getMeasuredWidth();
			int timeTitleH = m_TimeTitleView.getMeasuredHeight();
			
			m_TimeValueView.measure( 0, 0 );
			int timeValueW = m_TimeValueView.getMeasuredWidth();
			int timeValueH = m_TimeValueView.getMeasuredHeight();
			
			int titleH = Math.max( Math.max(distanceTitleH, tailgateTitleH), timeTitleH );
			int valueH = Math.max( Math.max(distanceValueH, tailgateValueH), timeValueH );
			
			int innerGutterY = Screen.ddpY( m_InnerGutterY );
			int titleY = y + (h-titleH-innerGutterY-valueH)/2;
			int valueY = titleY+titleH+innerGutterY;
			
			int distanceW = Math.max( distanceTitleW, distanceValueW );
			int tailgateW = Math.max( tailgateTitleW, tailgateValueW );
			int timeW = Math.max( timeTitleW, timeValueW );
			
			// The free width becomes two equal gaps between the three columns, clamped at zero
			// when the columns are wider than the space.
			int itemGutterX = Math.max( (w-distanceW-tailgateW-timeW), 0)/2;

			int itemX = x;
			m_DistanceTitleView.layout( itemX, titleY, itemX+distanceW, titleY+titleH );
			m_DistanceValueView.layout( itemX, valueY, itemX+distanceW, valueY+valueH );

			itemX += distanceW + itemGutterX;
			m_TailgateTitleView.layout( itemX, titleY, itemX+tailgateW, titleY+titleH );
			m_TailgateValueView.layout( itemX, valueY, itemX+tailgateW, valueY+valueH );

			itemX += tailgateW + itemGutterX;
			m_TimeTitleView.layout( itemX, titleY, itemX+timeW, titleY+titleH );
			m_TimeValueView.layout( itemX, valueY, itemX+timeW, valueY+valueH );
			
			itemX += timeW;
		}
		
		/**
		 * Reloads the background from the lot's image spec when one exists, sets the lot name,
		 * then applies the same flag priority as the seat row: unpaid, used, non-transferable,
		 * being transferred.
		 */
		private void update()
		{
			setTag( ticket );
			
			ParkingLots.ParkingLot parkingLot = ticket.getParkingLot();
			Configs.ConfigImageSpec imageSpec = parkingLot != null ? parkingLot.getListImageSpec() : null;
			if ( imageSpec != null )
			{
				m_BackgroundView.update( imageSpec.getAbsoluteUrl() );
			}

			String parkingValue = ticket.getParkingLotDisplayName();
			m_ParkingValueView.setText( parkingValue );
			
			String flagText = "";
			int backPanelStartColor = 0xffba0000;
			int backPanelEndColor = 0xff870000;
			int edgesColor = 0xff44080a;
			boolean ticketRefunded = false;
			if ( ticket != null )
			{
                if ( !ticket.getPaid() )
                {
                    switch ( ticket.getType() )
                    {
                    case Ticket.Type.Game:
                        flagText = "Unpaid Ticket";
                        break;

                    case Ticket.Type.Park:
                        flagText = "Unpaid Pass";
                        break;

                    default:
                        flagText = "Unpaid";
                        break;
                    }
                }
                else if ( ticket.getScannedTime() != null )
                {
                    switch ( ticket.getType() )
                    {
                    case Ticket.Type.Game:
                        flagText = "Used Ticket";
                        break;

                    case Ticket.Type.Park:
                        flagText = "Used Pass";
                        break;

                    default:
                        flagText = "Used";
                        break;
                    }
                }
                else if ( !ticket.isTransferrable() )
				{
					if ( ticket.getTicketState() == TicketState.VALID )
					{
						flagText = "\uFFFCNon-Transferrable";
					}
					else
					{
						ticketRefunded = true;
					}
						
					backPanelStartColor = edgesColor = backPanelEndColor = 0xff4c4c4c;
				}
				else if ( ticket.isTransfering() )
				{
					flagText = "Being Transferred";
				}
			}

			int visability = flagText.length() > 0 ? View.VISIBLE : View.GONE;

			m_CountBackPanel.setGradientColors( backPanelStartColor, backPanelEndColor );
			m_CountEdges.setColor( edgesColor );

			m_CountView.setText( flagText );
			m_CountView.setVisibility( visability );
			m_CountEdges.setVisibility( visability );
			m_CountBackPanel.setVisibility( visability );
			
			// Refunded tickets hide the arrow and show the rounded overlay.
			m_ArrowView.setVisibility( (!ticketRefunded) ? View.VISIBLE : View.GONE );
			m_BlurView.setVisibility( ticketRefunded ? View.VISIBLE : View.GONE );
		}
		
		@Override
		public void update(BaseDataType data)
		{
			if ( data != null && data instanceof Item )
			{
				Item item = (Item)data;
				// After the ticket is swapped, the row relays out at its current size, because the
				// flag and name widths may change.
				ticket = item.m_Ticket;
				
				update();
				doLayout( getWidth(), getHeight() );
			}
		}

		private static class Item extends BaseDataType
		{
			public Ticket m_Ticket;
			
			public Item(Ticket ticket)
			{
				m_Ticket = ticket;
			}
			
			public int getType()
			{
				return 5;
			}
			
			public ListItemView create(Context context, OnClickListener listener)
			{
				return new ParkListItemView( context, m_Ticket, listener, true );
			}
		}
	}

	
	/**
	 * Single wrapped line of text used for status messages, notes and captions. Its height equals
	 * the measured text height inside 20-unit side gutters.
	 */
	public static class TextListItemView 
		extends ListViewAdapter.ListItemView
	{
		private String title;
		private int gravity;
		private int color;
		
		protected TextView m_TitleView;
		
		protected int m_OutsideGutterX = 20;
		
		public TextListItemView( Context ctx , String title, int gravity, int color) 
		{
			super(ctx);
			
			this.title = title;
			this.gravity = gravity;
			this.color = color;
			
			m_TitleView = Label.create( this, "", 20, 0xff191919, Font.Style.Regular, true ); 
			
			update();
		}

		/**
		 * Sets new text and repositions it within the current size.
		 */
		public void update( String title )
		{
			m_TitleView.setText( title );

			doLayout( getWidth(), getHeight() );
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth = MeasureSpec.getSize( widthMeasureSpec );
			
			int titleW = Math.max( contentWidth - Screen.ddpX( m_OutsideGutterX )*2, 0 );
			m_TitleView.measure( MeasureSpec.makeMeasureSpec( titleW, MeasureSpec.AT_MOST ), 0 );
			int contentHeight = m_TitleView.getMeasuredHeight();
			
			setMeasuredDimension( contentWidth, contentHeight );
		}
		
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
			int outsideGutterX = Screen.ddpX( m_OutsideGutterX );
			x += outsideGutterX;
			w = Math.max( w-outsideGutterX*2, 0 );
			
			m_TitleView.measure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.AT_MOST ), 0 );
			int titleH = m_TitleView.getMeasuredHeight();
			int titleW = m_TitleView.getMeasuredWidth();
			
			int titleY = y + (h-titleH)/2;
			int titleX = x;
			// CENTER_HORIZONTAL centres the text, LEFT keeps it at the gutter and RIGHT aligns it
			// to the right gutter. Any other gravity value leaves titleX at x.
			switch ( gravity )
			{
			case Gravity.CENTER_HORIZONTAL:
				titleX = x + (w-titleW)/2;
				break;
				
			case Gravity.LEFT:
				titleX = x;
				break;
				
			case Gravity.RIGHT:
				titleX = x + (w-titleW);
				break;
			}
					
			m_TitleView.layout( titleX, titleY, titleX+titleW, titleY+titleH );
		}
		
		private void update()
		{
			m_TitleView.setText( title );
			// A colour of -1 keeps the label's default dark text colour.
			if ( color != -1 ) m_TitleView.setTextColor( color );
		}
		
		@Override
		public void update(BaseDataType data)
		{
			if ( data != null && data instanceof Item )
			{
				Item item = (Item)data;

				this.title = item.m_Title;
				this.gravity = item.m_Gravity;
				this.color = item.m_Color;
				
				update();
				doLayout( getWidth(), getHeight() );
			}
		}
		
		private static class Item extends BaseDataType
		{
			/**
			 * -1 means no colour override. The one- and two-argument constructors keep it, and
			 * only the three-argument form sets a colour.
			 */
			public int m_Color = -1;
			public String m_Title;
			public int m_Gravity;
			
			public Item( String title )
			{
				m_Title = title;
				// Without an explicit gravity, text is placed at the left gutter.
				m_Gravity = Gravity.LEFT;
			}

			public Item( String title, int gravity )
			{
				this( title );
				m_Gravity = gravity;
			}

			public Item( String title, int gravity, int color )
			{
				this( title, gravity);
				m_Color = color;
			}

			@Override
			public int getType()
			{
				return 6;
			}
			
			public ListItemView create(Context context, OnClickListener listener)
			{
				return new TextListItemView( context, m_Title, m_Gravity, m_Color );
			}
		}
	}

	
	/**
	 * Full-width blue gradient button row. The button is the whole row, and its Integer tag tells
	 * onClick which action to take.
	 */
	public static class PopupButtonListItemView 
		extends ListViewAdapter.ListItemView
	{
		protected View m_BackPanel;
		protected TextView m_TextView;
		
		protected int m_BackPanelRadius = 5;
		
		protected int m_ContentH = 60;
		
		protected int m_OutsideGutterX = 20;
		protected int m_InnerGutterX = 15;
		
		
		/**
		 * Registers the click listener but sets no tag. The Integer tag is attached only in
		 * update(BaseDataType).
		 */
		public PopupButtonListItemView( Context ctx, String title, OnClickListener listener )
		{
			super( ctx );

			m_BackPanel = Layer.create( this );
            Drawables.setGradient( m_BackPanel, 0xff2996c7, 0xff0d87bf, GradientDrawable.Orientation.LEFT_RIGHT, m_BackPanelRadius );

			m_TextView = Label.create( this, title, 24, 0xffffffff, Font.Style.Book, Gravity.CENTER );

			setOnClickListener( listener );
		}
	
		public void setTitle( String title )
		{
			m_TextView.setText( title );
		}

		public void setTitle( Spanned title )
		{
			m_TextView.setText( title );
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth = MeasureSpec.getSize( widthMeasureSpec );
			// Fixed height of 60 before scaling, whatever the text.
			int contentHeight = Screen.ddpY( m_ContentH );
			
			setMeasuredDimension( contentWidth, contentHeight );
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
			int outsideGutterX = Screen.ddpX( m_OutsideGutterX );
			x += outsideGutterX;
			w = Math.max( w-outsideGutterX*2, 0 );
			
			m_BackPanel.layout( x, y, x+w, y+h );
			
			m_TextView.measure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.AT_MOST ), 0 );

			int titleH = m_TextView.getMeasuredHeight();
			int titleY = (h-titleH)/2;
			// The text spans the button's full width and is centred vertically; horizontal
			// centring comes from the label's gravity.
			m_TextView.layout( x, titleY, x+w, titleY+titleH );
		}
		
		public void update(BaseDataType data)
		{
			if ( data != null && data instanceof Item )
			{
				Item item = (Item)data;
				
				// Stores the item's Tag value, such as Tag.Buy or Tag.Transfer, as the view tag
				// read by onClick.
				setTag( Integer.valueOf(item.m_Tag) );
				m_TextView.setText( item.m_Title );

				doLayout();
			}
		}
		
		private static class Item extends BaseDataType
		{
			public String m_Title;
			public int m_Tag;

			public Item( int tag, String title )
			{
				m_Tag = tag;
				m_Title = title;
			}

			public ListItemView create(Context context, OnClickListener listener)
			{
				return new PopupButtonListItemView( context, m_Title, listener );
			}
			
			public int getType()
			{
				return 7;
			}
		}
	}
	
	
	/**
	 * Sponsor banner row: one centre-cropped image whose aspect sets the row height.
	 */
	public static class SponsorsView 
		extends ListViewAdapter.ListItemView
	{
		private ImageControl backImageControl;
		
		public SponsorsView(Context context, Configs.ConfigImageSpec imageSpec)
		{
			super(context);
			
			backImageControl = ImageControl.create( this, ScaleType.CENTER_CROP, imageSpec );
			backImageControl.update();
		}
		
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth = MeasureSpec.getSize( widthMeasureSpec );
			int contentHeight = (int)(contentWidth * backImageControl.getHeightRatio());
			
			setMeasuredDimension( contentWidth, contentHeight );
		}

		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;

			backImageControl.measure( MeasureSpec.makeMeasureSpec( w, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( h, MeasureSpec.EXACTLY ) );
			backImageControl.layout( x, y, x+w, y+h );
		}
		
		/**
		 * Does nothing, so the image stays the one given at construction even when the row is
		 * bound to another item.
		 */
		@Override
		public void update(BaseDataType data)
		{
		}


		public static class Item extends BaseDataType
		{
			public Configs.ConfigImageSpec imageSpec;
			
			public Item( Configs.ConfigImageSpec imageSpec )
			{
				this.imageSpec = imageSpec;
			}
			
			public int getType()
			{
				return 8;
			}
			
			public ListItemView create(Context context, OnClickListener listener)
			{
				return new SponsorsView( context,  imageSpec );
			}
		}
	}

	/**
	 * Thin grey rule inset 25 units from each side. It implements ListItemInterface directly
	 * instead of extending ListItemView.
	 */
	private static class SplitterView
		extends BaseView
		implements ListViewAdapter.ListItemInterface
	{
	    private View backPanel = Utils.Layer.create( this );
	    
		public SplitterView( Context context )
		{
			super(context);
			
			backPanel.setBackgroundColor( 0xffa5acaf );
		}
		
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize( widthMeasureSpec );
			
			// The height is fixed at one scaled pixel whatever the spec offers.
			setMeasuredDimension( width, Screen.ddpY( 1 ) );
		}
		
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;

			int gutterX = Screen.ddpX( 25 );

			x += gutterX;
			w -= gutterX*2;
			
			backPanel.layout( x, y, x+w, y+h );
		}
		
		
		/**
		 * The splitter is its own row view.
		 */
		public View getView()
		{
			return this;
		}

		public void update( BaseDataType data )
		{
		}
		
		private static class SplitterItem extends BaseDataType
		{
			public SplitterItem()
			{
			}
			
			public ListItemInterface create(Context context, OnClickListener listener)
			{
				return new SplitterView( context );
			}
			
			public int getType()
			{
				return 10;
			}
		}

	}
	

	/**
	 * Reuses the event item data from the home panel but creates an UpcomingEventView and reports
	 * its own type number, 9, so it stays separate from the home panel's rows.
	 */
	private static class UpcomingEventItem extends TicketsHomePanel.EventListItemView.Item
	{
		public UpcomingEventItem( GameEvent ge, int ticketType)
		{
			super( ge, ticketType );
		}
		
		public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
		{
			return new TicketsHomePanel.UpcomingEventView( context, listener );
		}
		
		public int getType()
		{
			return 9;
		}
	}
}
