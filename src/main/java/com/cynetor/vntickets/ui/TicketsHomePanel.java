/*
 * Builds the pull-to-refresh home screen for either game tickets or parking passes, and runs the
 * sign-in, transfer-acceptance and paper-ticket scan flows started from it. buildContentList turns
 * the shared GameEvents and Tickets singletons into an ordered list of display items, and each
 * item creates its own row view for ListViewAdapter. activate subscribes to both singletons so
 * their status changes rebuild the list, and deactivate unsubscribes and cancels any pending
 * transfer request. Rows report clicks back to onClick through view tags: Integer tags pick an
 * action and GameEvent tags open a ticket list or purchase panel. A batch number given at
 * construction keeps the accept-transfer flow pending until it is accepted, cancelled or reported.
 */
package com.cynetor.vntickets.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.controls.CornerTriangleControl;
import com.cynetor.vncore.ui.controls.ImageControl;
import com.cynetor.vncore.ui.controls.RoundedCornerControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.ui.panels.PullToRefreshContentPanel;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vntickets.R;
import com.cynetor.vntickets.ui.scan.ZXingScannerPanel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panel is handed to m_ContentList and to the row items, and its onClick dispatches on the tag
 * each row or button sets, so one listener serves every row.
 */
public class TicketsHomePanel extends PullToRefreshContentPanel implements View.OnClickListener
{
	/**
	 * Chooses between the Game and Park wording, analytics names and ticket counts everywhere
	 * below. It stays Unknown with the one-argument constructor, which leaves the header title
	 * null and the analytics name empty.
	 */
	protected int m_TicketType = Tickets.Ticket.Type.Unknown;
	
	protected ListViewAdapter m_ListAdaptor;
	protected ListView m_ListView;
	/**
	 * Pending transfer batch number. When it is non-null, activate opens the accept-transfer
	 * popup. It is cleared when the flow is cancelled, when sign-in ends without an account, or
	 * when the result alert's Continue button is pressed.
	 */
	protected String m_Batch;
	/**
	 * In-flight accept request. While it is non-null, acceptInviteBatch sends nothing more.
	 * didAcceptInvite and cancelAcceptInvite reset it.
	 */
	protected Http.StringRequest m_AcceptInviteRequest = null;

	/**
	 * One list object reused across rebuilds. buildContentList clears and refills it in place, and
	 * createUIResources hands it back to the adapter after clearUIResources swapped in an empty
	 * list.
	 */
	protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
	
	/**
	 * Sets the ticket type before create so create can pick the header title from it.
	 */
	public TicketsHomePanel(Context context, int ticketType)
	{
		super(context);
		m_TicketType = ticketType;
		create();
	}
	
	public TicketsHomePanel(Context context)
	{
		super(context);
		create();
	}

	/**
	 * param may be a deep-link Uri (its "batch" query parameter) or a JSONObject ("batch_number",
	 * with a null fallback), and any other type is ignored. With no batch, m_Batch stays null and
	 * no popup opens on activate.
	 */
	public TicketsHomePanel(Context context, int ticketType, Object param)
	{
		super(context);
		m_TicketType = ticketType;
		if (param != null)
		{
			if (param instanceof Uri)
			{
				Uri uri = (Uri) param;
				m_Batch = uri.getQueryParameter("batch");
			}
			else if (param instanceof JSONObject)
			{
				JSONObject json = (JSONObject) param;
				m_Batch = json.optString("batch_number", null);	
			}
		}
	
		create();
	}
		
	/**
	 * Builds the header and the list once per instance. createUIResources repeats the list part
	 * after clearUIResources has dropped it.
	 */
	public void create()
	{
		// Both flags start off. buildContentList turns refreshEnabled on only when a signed-in
		// account email is known, and it drives the progress indicator itself through
		// showProgress.
		refreshEnabled = false;
		manageProgressBarr = false;
		String title = null;
		
		// Only Game and Park have titles, so any other type passes a null title to
		// HeaderBar.create.
		switch (m_TicketType)
        {
            case Tickets.Ticket.Type.Game:
                title = "Tickets";
                break;
            case Tickets.Ticket.Type.Park:
                title = "Parking";
                break;
        }
		
		m_HeaderBar = HeaderBar.create(this, title);
		
		m_ListAdaptor = new ListViewAdapter(getContext(), 10);
		
		// The list view and the adapter must share m_BackgroundColor and zero divider height,
		// because the rows draw their own spacing through spacer items.
		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
		addView(m_ListView);
	}
	
	/**
	 * Stacks the header bar on top and gives the list everything below it. For example, with a
	 * content height of 1000 px and a header whose ddpY height is 120 px, the list is laid out at
	 * y = 120 with h = 880.
	 */
	@Override
	protected void doLayout(int contentWidth, int contentHeight)
	{
		super.doLayout(contentWidth, contentHeight);
		
		int x = 0, y = 0;	
		int w = contentWidth, h = contentHeight;

		if (m_HeaderBar != null)
		{
            int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);

			m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
			y += headerBarHeight;
			// Clamped at zero so a header taller than the content never yields a negative list
			// height.
			h = Math.max(h - headerBarHeight, 0);
		}
		// m_ListView is null between clearUIResources and createUIResources, while another panel
		// is pushed on top.
		if (m_ListView != null)
		{
			// The list is measured with an AT_MOST height but is always laid out to fill the full
			// remaining height h.
			m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),  MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
			m_ListView.layout(x, y, x + w, y + h);
		}
	}
	
	/**
	 * Order matters here. The refresh requests go out first, and then any panels and popup above
	 * this one are dropped. The list is then built from whatever state the singletons already
	 * hold, and only after that are the listeners added, so later changes arrive through them.
	 */
	@Override
	public void activate() 
	{
		super.activate();
		
		Tickets.getInstance().refresh();
		Tickets.getInstance().refreshAvailEvents(m_TicketType);
		
		discardOthersPanels();
		buildContentList();
	
		GameEvents.getInstance().addListener(m_DataListner);
		Tickets.getInstance().addListener(ticketsListener);
		
		// This has to follow discardOthersPanels, because that call closes any popup. Opened
		// earlier, the accept popup would be closed again at once.
		if( m_Batch != null)
		{
			showAccept();
		}
	}
	
	/**
	 * Stops list rebuilds while the panel is inactive. Cancelling the accept request also clears
	 * m_AcceptInviteRequest, so a later accept can send a new one.
	 */
	@Override
	public void deactivate() 
	{
		super.deactivate();
		
		GameEvents.getInstance().removeListener(m_DataListner);
		Tickets.getInstance().removeListener(ticketsListener);
		
		cancelAcceptInvite();
	}

	/**
	 * Name reported to analytics. It is empty for any type other than Game or Park.
	 */
	@Override
	public String getAnalyticsPanelName() 
	{
		String pageName = "";
		
		switch (m_TicketType)
        {
            case Tickets.Ticket.Type.Game:
                pageName = "TicketsHomePanel";
                break;
            case Tickets.Ticket.Type.Park:
                pageName = "ParkingHomePanel";
                break;
        }
		
		return pageName;
	}
	
	/**
	 * When another panel is pushed over this one, the list view is released. onPanelWillPop
	 * rebuilds it when that panel is about to pop.
	 */
	@Override
	public void onPanelDidPush(ContentPanel panel)
	{
		clearUIResources();
	}
	
	@Override
	public void onPanelWillPop(ContentPanel panel)
	{
		createUIResources();
	}
	
	/**
	 * The adapter gets a fresh empty list instead of m_ContentList, so the built items survive and
	 * createUIResources can restore them without a rebuild. System.gc only asks the runtime to
	 * collect the released views.
	 */
	@Override
	public void clearUIResources()
	{
		m_ListAdaptor.Update(new ListViewAdapter.DisplayDataList(this));
		
		removeView(m_ListView);
		m_ListView = null;
		
		System.gc();
	}
	
	/**
	 * Recreates the list view with the same settings as create, rebinds the saved m_ContentList
	 * and lays the panel out again.
	 */
	@Override
	public void createUIResources()
	{
		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		m_ListView.setAdapter(m_ListAdaptor);
		m_ListView.setDividerHeight(0);
		addView(m_ListView);
		
		m_ListAdaptor.Update(m_ContentList);
		
		doLayout();
	}
	
	/**
	 * Pops every panel above this one without the sliding transition (the false argument, as with
	 * the scanner push), and closes any popup that is showing.
	 */
	private void discardOthersPanels()
	{
		getContentPanelStack().popTo(this, false);
		closePopupPanel();
	}
	
	/**
	 * Any GameEvents status change rebuilds the whole list, because the set of upcoming events may
	 * have changed.
	 */
	protected DataActivity.Listener m_DataListner = new DataActivity.Listener() 
	{
		@Override
		public void onStatusChanged() 
		{
			buildContentList();
		}
	};
	
	/**
	 * A Tickets status change rebuilds the list. That is needed for the loading status row, the
	 * account block and the pending count. A change in available events only refreshes the counts
	 * on the event rows already on screen.
	 */
	protected Tickets.Listener ticketsListener = new Tickets.Listener()
	{
		@Override
		public void onStatusChanged()
		{
			buildContentList();
		}
		
		@Override
		public void onAvailableEventsChanged()
		{
			updateTicketsContent();
		}
	};
	
	/**
	 * Builds the rows in a fixed order: the sign-in tout, then a status row or a 15 spacer, then
	 * the events, then the scan card, then the account block. For three upcoming group events the
	 * middle part reads: spacer 15, NextEvent(first), spacer 25, heading, spacer 5,
	 * Upcoming(second), spacer 5, Upcoming(third), spacer 25. It then pushes the list to the
	 * adapter and lays the panel out again.
	 */
	protected void buildContentList()
	{
		GameEvents.List gameEvents = GameEvents.getInstance().getList();
		
		// A null event list counts as zero events, so the loop is skipped and only the fixed rows
		// remain.
		int gameEventsCount = (gameEvents != null) ? gameEvents.size() : 0;
		int displayCount = 0;
		
		m_ContentList.clear();
		
		// The sign-in tout is always the first row. Its button hides itself once an account email
		// is known.
		m_ContentList.add(new TicketsPrimaryToutListItemView.Item(Tag.SignIn, m_TicketType));
		
		// The loading status row replaces the 15 spacer only while Tickets is loading. In either
		// case a row occupies the second position.
		boolean isBusy = (Tickets.getInstance().getStatus() == DataActivity.Status.Loading) ? true: false;
			
		if (isBusy)
		{
			m_ContentList.add(new StatusListItemView.Item(m_TicketType));
		}
		else
		{
			m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(15));
		}

		showProgress(isBusy);
        int ticketsCount = 0;
            
        // Only events that are both a group and upcoming are shown. displayCount tracks how many
        // have been placed so far, and only those shown events add to ticketsCount.
        for (int i = 0; i < gameEventsCount; i++)
        {
            GameEvents.GameEvent gameEvent = gameEvents.get(i);

                if (gameEvent.isGroup())
                {
                    if (gameEvent.isUpcomming())
                    {
                        // The first shown event becomes the large NextEventView. The second one
                        // also inserts the "UPCOMING EVENTS" heading, so a single event never
                        // shows a heading.
                        if (displayCount == 0)
                        {
                            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(15));
                            m_ContentList.add(new NextEventView.Item(gameEvent, m_TicketType));
                        }
                        else
                        {
                            if (displayCount == 1)
                            {
                                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));
                                m_ContentList.add(new HeadingListItemView.Item("UPCOMING EVENTS"));
                            }

                            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));
                            m_ContentList.add(new UpcomingEventView.Item(gameEvent, m_TicketType));
                        }

                        ++displayCount;

                        // Sums the PENDING tickets of the shown events for this ticket type. The
                        // total becomes the pending badge on the scan card.
                        if( Tickets.getInstance() != null )
                            ticketsCount += Tickets.getInstance().getTicketsCount(m_TicketType, gameEvent, Tickets.Ticket.TicketState.PENDING,true);
                    }
                }
        }

        // The closing 25 spacer is added only when at least one event row was placed.
        if (displayCount > 0)
        {
            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));
        }

        // The scan card appears only when the loaded config has ticket scanning enabled. With no
        // Configs instance or no config yet, the card is left out.
        if(Configs.getInstance()!= null)
        {
            Configs.Config config = Configs.getInstance().getConfig();

            if (config != null)
            {
                if ( config.isHasTicketScan() )
                {
                    m_ContentList.add(new ScanListItemView.Item(m_TicketType, ticketsCount));
                    m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));
                }
            }
        }

		// Reset on every rebuild, so after sign-out the next rebuild turns pull-to-refresh off
		// again.
		refreshEnabled = false;
		
		String tmAuthEmail = Tickets.getInstance().getTMUserEmail();
			
		// The account block (email text, refresh button and sign-out button) exists only while an
		// account email is known. Its buttons carry the Refresh and SignOut tags that onClick
		// handles.
		if (tmAuthEmail != null)
		{
			m_ContentList.add(new TextListItemView.Item("Account:\n" + tmAuthEmail));
			m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));
			if( m_TicketType == Tickets.Ticket.Type.Game )
				m_ContentList.add(new PopupButtonListItemView.Item(Tag.Refresh, "Refresh My Tickets"));
			else
				m_ContentList.add(new PopupButtonListItemView.Item(Tag.Refresh, "Refresh My Passes"));
			m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));
			m_ContentList.add(new PopupButtonListItemView.Item(Tag.SignOut, "Sign Out"));
            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));
            refreshEnabled = true;
		}
		
		// Update hands the refilled list to the adapter, notifyDataSetChanged makes the ListView
		// rebind its rows, and the layout pass uses the panel's current size.
		m_ListAdaptor.Update(m_ContentList);
		m_ListAdaptor.notifyDataSetChanged();
        doLayout(getWidth(), getHeight());
    }
	
	/**
	 * Refreshes only the event rows that currently exist as children of the list, which are the
	 * on-screen ones. Rows scrolled out of view pick up current counts when they are rebound
	 * through EventListItemView.update.
	 */
	protected void updateTicketsContent()
	{
		if (m_ListView != null)
		{
			for (int i = 0; i < m_ListView.getChildCount(); i++) 
			{
				View v = m_ListView.getChildAt(i);
			
				if (v != null && v instanceof EventListItemView)
				{
	        		EventListItemView eventView = (EventListItemView) v;
		
	        		eventView.updateTicketsContent();
	        		eventView.doLayout();
				}
			}
		}
	}

	
	/**
	 * Integer tags that PopupButtonListItemView, the tout's sign-in button and the scan button
	 * carry. onClick maps each one to an action, and Unknwon matches no case.
	 */
	public static class Tag
	{
		public static final int Unknwon = 0;
		public static final int SignIn = 1;
		public static final int SignOut = 2;
		public static final int Refresh = 3;
		public static final int Scan = 4;
	}

	/**
	 * An Integer tag selects a panel action. A GameEvent tag, set by EventListItemView.update,
	 * opens that event's tickets, but only when the clicked view is an event row. Untagged views
	 * and any other tag type are ignored.
	 */
	public void onClick(final View view)
	{
		Object oTag = view.getTag();
		
		if (oTag != null)
		{
			if (oTag instanceof Integer)
			{
				int tag = (Integer) oTag;
				
				switch (tag)
				{
				case Tag.SignIn:
					linkTMAccount();
					break;
				case Tag.SignOut:
					unlinkTMAccount();
					break;
				// After the refresh starts, the scroll back to the first row is posted so it runs
				// once the current click handling has finished.
				case Tag.Refresh:
					refreshTickets();
					m_ListView.post(new Runnable()
					{
						public void run()
						{
							m_ListView.smoothScrollToPosition(0);
						}
					});
					break;
				case Tag.Scan:
					scan();
					break;
				}
			}
			else if (oTag instanceof GameEvents.GameEvent)
			{
				GameEvents.GameEvent ge = (GameEvents.GameEvent) oTag;
				
				if (view instanceof EventListItemView)
				{
					EventListItemView eventView = (EventListItemView) view;
					
					listTickets(ge, eventView);
				}
			}
		}
	}
	
	/**
	 * Pull-to-refresh hook. It always reports true, and refreshTickets itself does nothing while
	 * Tickets is already loading.
	 */
	@Override
	protected boolean loadData()
	{
		refreshTickets();
		
		return true;
	}
	
	/**
	 * Scanning requires an account. When signed in, the user goes straight to the pre-scan popup.
	 * Otherwise an alert explains the requirement, and Continue still leads to the pre-scan popup,
	 * where the user can sign in or create an account, while Cancel ends the flow.
	 */
	private void scan()
	{
		String authEmail = Tickets.getInstance().getTMUserEmail();
		
		if (authEmail != null)
		{
			showPreScan();
		}
		else
		{
			AlertDialog.Builder builder;
		
			builder = new AlertDialog.Builder(getContext());
			final AlertDialog messageAlert = builder.create();

            // Picks the word used in the alert, "ticket" for Game and "pass" for anything else.
            String tickets = (m_TicketType == Tickets.Ticket.Type.Game) ? "ticket" : "pass";

			messageAlert.setTitle("Account Required");
			messageAlert.setMessage("You must sign into Northfield Arena Ticket Account or create a new account to add your " + tickets + ".");
			messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{		
					dialog.cancel();
						
					showPreScan();
				}
			});
			messageAlert.show();
		}
	}
	
	/**
	 * Shows the choice popup for scanning and routes its result. SignIn and Create go through the
	 * auth panel first, Existing opens the scanner directly, and any other result closes the popup
	 * and clears m_Batch.
	 */
	private void showPreScan()
	{
		showPopupPanel(new TicketsAcceptTransferPanel(getContext(), m_TicketType, TicketsAcceptTransferPanel.PanelType.Scan, new TicketsAcceptTransferPanel.Listener()
		{
			@Override
			protected void onComplete(TicketsAcceptTransferPanel transferPanel)
			{
				int result = transferPanel.getResult();
								
				switch (result)
				{
					case TicketsAcceptTransferPanel.Result.SignIn:
					doScanSignInPopup();
					break;
						
					case TicketsAcceptTransferPanel.Result.Create:
					doScanCreate();
					break;

					case TicketsAcceptTransferPanel.Result.Existing:
                        doScan();
					break;
							
					default:
						doScanCancel();
					break;
				}
			}
		}));		
	}
	
	/**
	 * When an account is already signed in, the user must confirm replacing it before the auth
	 * panel opens. Otherwise the auth panel opens straight away.
	 */
	private void doScanSignInPopup()
	{
		String authEmail = Tickets.getInstance().getTMUserEmail();
		
		if (authEmail != null)
		{
			signInScanCancelAlertMessageTM(Html.fromHtml("Are you sure you want to sign out from your current account to accept this transfer?<br><br>" + authEmail), "Yes", "No");	
		}
		else
		{
			doScanSignIn();
		}
	}
		
	/**
	 * Yes opens the scan sign-in auth panel. No only dismisses the dialog and leaves the popup
	 * underneath as it was.
	 */
	private void signInScanCancelAlertMessageTM(Spanned spanned, String buttonPositiveTitle, String buttonNegativeTitle)
	{
		AlertDialog.Builder builder;
		
		builder = new AlertDialog.Builder(getContext());
		final AlertDialog messageAlert = builder.create();
		
		messageAlert.setTitle(getResources().getString(R.string.app_name));
		messageAlert.setMessage(spanned);
		messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, buttonPositiveTitle, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			
				doScanSignIn();
			}
		});
		messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, buttonNegativeTitle, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		messageAlert.show();
	}
	
	/**
	 * Swaps the current popup for the auth panel in mode -1. On completion, a known account email
	 * counts as success and opens the scanner. Without one, the popup closes and any pending batch
	 * is dropped, and cancelling just closes the popup.
	 */
	private void doScanSignIn()
	{
		replacePopupPanel(new TicketsAuthPanel(getContext(), -1, new TicketsAuthPanel.Listener()
		{
			@Override
			protected void onCancel(TicketsAuthPanel authPanel)
			{
				closePopupPanel();
			}
			
			@Override
			protected void onComplete(TicketsAuthPanel authPanel)
			{
				String authEmail = Tickets.getInstance().getTMUserEmail();	
				
				if (authEmail != null)
				{
                    doScan();
				}
				else
				{
					closePopupPanel();
					m_Batch = null;
				}
			}
		}));
	}
	
	/**
	 * Same as doScanSignIn but in mode 2. A successful account creation shows a confirmation
	 * dialog before the scanner opens.
	 */
	private void doScanCreate()
	{
		replacePopupPanel(new TicketsAuthPanel(getContext(), 2, new TicketsAuthPanel.Listener()
		{
			@Override
			protected void onCancel(TicketsAuthPanel authPanel)
			{
				closePopupPanel();
			}
			
			@Override
			protected void onComplete(TicketsAuthPanel authPanel)
			{
				String authEmail = Tickets.getInstance().getTMUserEmail();	
				
				if (authEmail != null)
				{
                    doScanCreatedPopup();
				}
				else
				{
					closePopupPanel();
					m_Batch = null;
				}
			}
		}));
	}
	
	private void doScanCancel()
	{	
		closePopupPanel();
		m_Batch = null;
	}
	
	/**
	 * The scanner opens only from the OK button of this confirmation.
	 */
	private void doScanCreatedPopup()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		String title = String.format("Your Northfield Arena Ticket Account has been created.");
		
		alert.setTitle(title);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
                doScan();
			}
		});
		alert.show();
	}

    /**
     * The scanner is a content panel, not a popup. It is pushed, without sliding, before the popup
     * closes: the stack takes no push while the popup fades out.
     */
    private void doScan()
    {
        getContentPanelStack().push(new ZXingScannerPanel(getContext(),m_TicketType, m_ScanListener), false);
        closePopupPanel();
    }

    /**
     * Receives the scanner's result. Both callbacks return the stack to this panel, record the
     * scan in analytics using the alert title as the result, and show the outcome in an alert.
     */
    private ZXingScannerPanel.Listener m_ScanListener = new ZXingScannerPanel.Listener()
    {
        @Override
        public void ticketFound(Tickets.Ticket ticket, String barcode)
        {
            // Pops back with the default transition, unlike ticketNotFound, which passes false.
            m_ContentStack.popTo(TicketsHomePanel.this);

            String title = "Verification failed";

            String message= null;

            String name =  "";

            if( m_TicketType == Tickets.Ticket.Type.Game )
                name = "ticket";
            else
                name = "pass";

            // A found ticket is stored through addScannedTicket whether or not it is still
            // pending, and only the wording differs. A null ticket gets the "Verification failed"
            // title and the failure message.
            if( ticket != null )
            {
                if( Tickets.getInstance() != null )
                    Tickets.getInstance().addScannedTicket(ticket);

                if( ticket.isPending() )
                {
                    title = "Pending Verification";

                    message = "Your " + name + " is being verified. This process may take several hours.";
                }
                else
                {
                    title = "Verification Complete";

                    message = "Your " + name + " has been verified. You can now use it for mobile access at Northfield Arena.";
                }
            }
            else
            {
                message = "We are unable to verify your " + name + ". Use your printed ticket to access Northfield Arena.";
            }

            reportTicketScan(title,barcode, ticket);
            showAlert(title,message);
        }

        @Override
        public void ticketNotFound(String barcode)
        {
            m_ContentStack.popTo(TicketsHomePanel.this, false);

            String title = "Verification Failed";
            String message = "We are unable to verify your " + ((m_TicketType == Tickets.Ticket.Type.Game)? "ticket" : "pass") + ". Use your printed ticket to access Northfield Arena.";

            reportTicketScan(title,barcode, null);
            showAlert(title,message);
        }

        // The OK handler is empty. Pressing an AlertDialog button dismisses the dialog anyway.
        private void showAlert(String title, String message)
        {
            AlertDialog.Builder builder;

            builder = new AlertDialog.Builder(getContext());
            final AlertDialog messageAlert = builder.create();

            messageAlert.setTitle(title);
            messageAlert.setMessage(message);
            messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {

                }
            });
            messageAlert.show();
        }
    };


	/**
	 * Routes an event row tap. A child event with tickets on sale and none owned opens the
	 * purchase list. Otherwise owned tickets or any group availability open the ticket list, and
	 * in every other case nothing happens. For example, a child event with sale availability but 2
	 * owned tickets skips the first branch and opens the ticket list. The counts come from the
	 * row's last updateTicketsContent, which keeps its previous values while Tickets is loading.
	 */
	protected void listTickets(GameEvents.GameEvent ge, EventListItemView eventView)
	{
		if( ge.isChild() && eventView.hasAvailableForEvent && eventView.ticketsCountForGroup == 0 )
		{
			pushContentPanel(new TicketsPurchaseListPanel(getContext(), m_TicketType, ge));
		} 
		else if (eventView.ticketsCountForGroup > 0 || eventView.hasAvailableForGroup)
		{
			pushContentPanel(new TicketsListPanel(getContext(), m_TicketType, ge));		
		}
	}
	
	/**
	 * Does nothing while Tickets is loading, so repeated taps or pulls start no second load. When
	 * tickets are already held, only their barcodes are refreshed. A null or empty list triggers a
	 * full refresh.
	 */
	protected void refreshTickets()
	{
		if (Tickets.getInstance().getStatus() != DataActivity.Status.Loading)
		{
			Tickets.List tickets = Tickets.getInstance().getList();
			
			if (tickets != null && tickets.size() > 0)
			{
				Tickets.getInstance().refreshTicketsBarcodes();
			}
			else
			{
				Tickets.getInstance().refresh();
			}
		}
	}
	
	protected void unlinkTMAccount()
	{
		cancelAlertMessageTM(Html.fromHtml("Sign out of your account?"), "Yes", "No");
	}

			
	/**
	 * Yes unlinks the account before dismissing the dialog, and No only dismisses it.
	 */
	protected void cancelAlertMessageTM(Spanned spanned, String buttonPositiveTitle, String buttonNegativeTitle)
	{
		AlertDialog.Builder builder;
		
		builder = new AlertDialog.Builder(getContext());
		final AlertDialog messageAlert = builder.create();
		
		messageAlert.setTitle(	getResources().getString(R.string.app_name));
		messageAlert.setMessage(spanned);
		messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, buttonPositiveTitle, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				unlink();
				dialog.cancel();
			}
		});
		messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, buttonNegativeTitle, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		messageAlert.show();
		
	}
	

		
	/**
	 * With no account email this does nothing, so no analytics event is sent. Clearing the email
	 * is what makes later rebuilds drop the account block and show the sign-in button again.
	 */
	protected void unlink()
	{
		String emailTM = Tickets.getInstance().getTMUserEmail();
		
		if (emailTM != null)
		{
			Analytics.getInstance().send(Analytics.Categories.PROFILE, Analytics.Actions.TICKET_UNLINK_ACCOUNT, new Analytics.Property[] { new Analytics.Property(Analytics.Properties.TICKET_EMAIL, emailTM) });
			Tickets.getInstance().setTMUserEmail(null);
		}
	}
	
	/**
	 * Sign-in from the tout is pushed as a full content panel rather than a popup, in mode -1.
	 * Both outcomes just close it, and any change in the list comes through the Tickets listener.
	 */
	protected void linkTMAccount()
	{
		pushContentPanel(new TicketsAuthPanel(getContext(), -1, new TicketsAuthPanel.Listener()
		{
			@Override
			protected void onCancel(TicketsAuthPanel authPanel)
			{
				closePanel();
			}
			
			@Override
			protected void onComplete(TicketsAuthPanel authPanel)
			{
				closePanel();
			}
		}));
	}
	
	
		
	/**
	 * Mirror of showPreScan for accepting a transferred batch. The routing is the same, but the
	 * path ends in doAccept instead of the scanner.
	 */
	protected void showAccept()
	{	
		showPopupPanel(new TicketsAcceptTransferPanel(getContext(), m_TicketType, TicketsAcceptTransferPanel.PanelType.Transfer, new TicketsAcceptTransferPanel.Listener()
		{
			@Override
			protected void onComplete(TicketsAcceptTransferPanel transferPanel)
			{
				int result = transferPanel.getResult();
								
				switch (result)
				{
					case TicketsAcceptTransferPanel.Result.SignIn:
						doAcceptSignInPopup();
					break;
						
					case TicketsAcceptTransferPanel.Result.Create:
						doAcceptCreate();
					break;

					case TicketsAcceptTransferPanel.Result.Existing:
						doAccept();
					break;
							
					default:
						doAcceptCancel();
					break;
				}
			}
		}));		
	}
	
	/**
	 * As in the scan flow, an existing account has to be confirmed before the auth panel replaces
	 * it.
	 */
	protected void doAcceptSignInPopup()
	{
		String authEmail = Tickets.getInstance().getTMUserEmail();
		
		if (authEmail != null)
		{
			signInCancelAlertMessageTM(Html.fromHtml("Are you sure you want to sign out from your current account to accept this transfer?<br><br>" + authEmail), "Yes", "No");	
		}
		else
		{
			doAcceptSignIn();
		}
	}
	
	/**
	 * Yes opens the accept sign-in auth panel, and No leaves the accept popup as it was.
	 */
	protected void signInCancelAlertMessageTM(Spanned spanned, String buttonPositiveTitle, String buttonNegativeTitle)
	{
		AlertDialog.Builder builder;
		
		builder = new AlertDialog.Builder(getContext());
		final AlertDialog messageAlert = builder.create();
		
		messageAlert.setTitle(getResources().getString(R.string.app_name));
		messageAlert.setMessage(spanned);
		messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, buttonPositiveTitle, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			
				doAcceptSignIn();
			}
		});
		messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, buttonNegativeTitle, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		messageAlert.show();
	}
	
	/**
	 * On successful sign-in the transfer is accepted right away. Without an account email the
	 * popup closes and the batch is dropped.
	 */
	protected void doAcceptSignIn()
	{
		replacePopupPanel(new TicketsAuthPanel(getContext(), -1, new TicketsAuthPanel.Listener()
		{
			@Override
			protected void onCancel(TicketsAuthPanel authPanel)
			{
				closePopupPanel();
			}
			
			@Override
			protected void onComplete(TicketsAuthPanel authPanel)
			{
				String authEmail = Tickets.getInstance().getTMUserEmail();	
				
				if (authEmail != null)
				{
					doAccept();
				}
				else
				{
					closePopupPanel();
					m_Batch = null;
				}
			}
		}));
	}
	
	/**
	 * Account creation for the accept flow uses mode 0, where the scan flow uses mode 2. Success
	 * leads through a confirmation dialog to doAccept.
	 */
	protected void doAcceptCreate()
	{
		replacePopupPanel(new TicketsAuthPanel(getContext(), 0, new TicketsAuthPanel.Listener()
		{
			@Override
			protected void onCancel(TicketsAuthPanel authPanel)
			{
				closePopupPanel();
			}
			
			@Override
			protected void onComplete(TicketsAuthPanel authPanel)
			{
				String authEmail = Tickets.getInstance().getTMUserEmail();	
				
				if (authEmail != null)
				{
					doAcceptCreatedPopup();
				}
				else
				{
					closePopupPanel();
					m_Batch = null;
				}
			}
		}));
	}
	
	/**
	 * Abandons the transfer. Clearing m_Batch keeps the next activate from reopening the popup.
	 */
	protected void doAcceptCancel()
	{	
		closePopupPanel();
		m_Batch = null;
	}
	
	protected void doAcceptCreatedPopup()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		String title = String.format("Your Northfield Arena Ticket Account has been created.");
		
		alert.setTitle(title);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				doAccept();
			}
		});
		alert.show();
	}

	/**
	 * Closes the popup first, so it is gone before any result alert. A null or empty batch ends
	 * the flow with no request, and m_Batch is left as it was.
	 */
	protected void doAccept()
	{
		closePopupPanel();
		
		if (m_Batch != null && m_Batch.length() > 0)
		{
			acceptInviteBatch(m_Batch);
		}
	}
	
	/**
	 * Sends only when an accept URL exists for the batch, an account is signed in and no request
	 * is already in flight. A repeat call while one is pending is silently ignored. For the batch
	 * AB12 the body is {"ticket_batch_number":"AB12"}.
	 */
	protected void acceptInviteBatch(String batch_number)
	{
		String tmAuthEmail = Tickets.getInstance().getTMUserEmail();
		String acceptInviteUrl = Tickets.getAcceptInviteByBatchUrl(batch_number);

		if (acceptInviteUrl != null && tmAuthEmail != null && m_AcceptInviteRequest == null)
		{
			// The batch number comes from outside the app, so it is quoted as a JSON string.
			String postString = String.format("{\"ticket_batch_number\":%s}", JSONObject.quote(batch_number));
		
			// The request is authorised through the current user's auth provider, and its response
			// is handed to didAcceptInvite.
			m_AcceptInviteRequest = new Http.StringRequest(acceptInviteUrl, postString, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.StringQueryResponse>()
			{
				@Override
				public void onResponse(Http.StringQueryResponse response)
				{
					didAcceptInvite(response);
				}
			});
		
			Requests.getInstance().getQueue().add(m_AcceptInviteRequest);
		}
	}
	
	/**
	 * Clears the in-flight marker first, so the same batch can be sent again later. It builds a
	 * message from the response, reports the attempt to analytics and shows a Continue alert.
	 * m_Batch is cleared only when Continue is pressed.
	 */
	protected void didAcceptInvite(Http.StringQueryResponse response)
	{
		m_AcceptInviteRequest = null;
		
		// Default text. It is kept when a non-200 response has no body to report.
		String message = "Accept Transfer Failed\nSorry, unable to transfer . Please check your connection.";
	
		int responseCode = response.getResponseCode();
		
		// Only HTTP 200 counts as success, and the processing message then depends on the ticket
		// type.
		if (responseCode == 200)
		{
			switch(m_TicketType)
			{
				case Tickets.Ticket.Type.Game:
					message = "Ticket Transfer proccessing, it will take a few minutes to complete.";
					break;
				case Tickets.Ticket.Type.Park:
					message = "Parking Pass Transfer proccessing, it will take a few minutes to complete";
					break;
			}
		}
		else
		{
			// On failure the raw body is the reason, replaced by the value of its "errors" key
			// when the body parses as JSON. A body that fails to parse keeps the raw text. For
			// example, {"errors":"Batch expired"} gives "Ticket Transfer Failed" followed by
			// "Batch expired", or "Parking Pass Transfer Failed" for Park. An empty reason keeps
			// the default message.
			String subReason = "";

			if (response.getString() != null)
			{
				subReason = response.getString();

				try
				{
                    subReason = Utils.JSON.optString(new JSONObject(response.getString()), "errors", subReason);
				}
				catch (JSONException e)
				{
				}
			}
			
			if (!subReason.isEmpty())
			{
				message = "Ticket Transfer Failed\n\n" + subReason; 
			}
			
			if ((m_TicketType == Tickets.Ticket.Type.Park && !subReason.isEmpty()))
			{
				message = "Parking Pass Transfer Failed\n\n" + subReason; 
			}

		
		}
		
		// One-or-zero counts that mark in analytics whether the batch was for game tickets or for
		// parking.
		int ticketCount = (m_TicketType == Tickets.Ticket.Type.Game) ? 1 : 0;
		int parkingCount = (m_TicketType == Tickets.Ticket.Type.Park) ? 1 : 0;

		
		// Sent before the alert, while m_Batch still holds the batch number being reported.
		Analytics.getInstance().send(Analytics.Categories.TICKETS, Analytics.Actions.TICKET_TRANSFER_ACCEPTED, new Analytics.Property[]
		{
			new Analytics.Property(Analytics.Properties.TICKET_EMAIL, Tickets.getInstance().getTMUserEmail()),
			new Analytics.Property(Analytics.Properties.TICKET_ACTIVE_BATCH, m_Batch),
			new Analytics.Property(Analytics.Properties.TICKET_PARKING_COUNT, parkingCount),
			new Analytics.Property(Analytics.Properties.TICKET_GAME_COUNT, ticketCount),
			new Analytics.Property(Analytics.Properties.TICKET_RESPONSE_CODE, responseCode)
		});

		alertMessage(message, "Continue", new DialogInterface.OnClickListener() 
		{
				public void onClick(DialogInterface dialog, int which) 
				{
					didReportAcceptInvite();
				}
		 });
	}
	
	/**
	 * Runs when the result alert is confirmed, ending the transfer flow.
	 */
	protected void didReportAcceptInvite()
	{
		m_Batch = null;
	}
	
	/**
	 * Cancels the pending accept request if there is one, and clears the field so a later accept
	 * can send again.
	 */
	protected void cancelAcceptInvite()
	{
		if (m_AcceptInviteRequest != null)
		{
			m_AcceptInviteRequest.cancel();
			m_AcceptInviteRequest = null;
		}
	}
	
	protected void alertMessage(String message)
	{
		alertMessage(message, "OK", null);
	}
	
	/**
	 * A null buttonTitle shows the alert with no button. A null handler with a title gives a
	 * button that only dismisses the dialog.
	 */
	protected void alertMessage(String message, String buttonTitle, DialogInterface.OnClickListener buttonHandler)
	{
		AlertDialog.Builder builder;
		
		builder = new AlertDialog.Builder(getContext());
		final AlertDialog messageAlert = builder.create();
		
		messageAlert.setTitle(getResources().getString(R.string.app_name));
		messageAlert.setMessage(message);
		
		if (buttonTitle != null)
		{
			messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, buttonTitle, buttonHandler);
		}
		
		messageAlert.show();
	}
	
	/**
	 * Centered bold heading row, used once above the upcoming events.
	 */
	public static class HeadingListItemView extends ListViewAdapter.ListItemView
	{
		/**
		 * Each row item returns a type number that differs from the other item types in this file,
		 * and create builds the matching row view.
		 */
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public String m_Title;
			
			public Item(String title)
			{
				m_Title = title;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new HeadingListItemView(context);
			}
			
			@Override
			public int getType()
			{
				return 3;
			}
		}
		
		protected int m_OutsideGutterX = 30;
		
		protected TextView m_TitleView = Utils.Label.create(this, "", 24, 0xff191919, Font.Style.Bold);
		
		public HeadingListItemView(Context context)
		{
			super(context);
		}
		
		/**
		 * The row's height is the title's measured height. Its width is the full spec width, and
		 * the title may use that width minus the two side gutters. For example, 1080 px minus two
		 * gutters of 60 px leaves 960 px.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth =  MeasureSpec.getSize(widthMeasureSpec);
			int contentHeight = 0;
			
			int titleW = Math.max(contentWidth - Screen.ddpX(m_OutsideGutterX) * 2, 0);
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
			contentHeight = m_TitleView.getMeasuredHeight();
			
			setMeasuredDimension(contentWidth, contentHeight);
		}
		
		/**
		 * Centers the measured title inside the area between the side gutters, both horizontally
		 * and vertically.
		 */
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0, y =0;
			int w = contentWidth, h = contentHeight;
				
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);

			x += outsideGutterX;
			w = Math.max(w - (outsideGutterX * 2), 0);
		
			int titleW = m_TitleView.getMeasuredWidth();
			int titleH = m_TitleView.getMeasuredHeight();
			int titleX = x + (w - titleW)/2;
			int titleY = y + (h - titleH)/2;
			
			m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
		}
		
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				
				m_TitleView.setText(item.m_Title);
			}
		}
	}
	
	/**
	 * Compact row for each shown upcoming event after the first. It has team logos or one event
	 * image, with the title and a date line beside them.
	 */
	public static class UpcomingEventView extends EventListItemView
	{		
		private static class Item extends EventListItemView.Item
		{
			
			public Item(GameEvents.GameEvent ge, int type)
			{
                super(ge, type);
            }
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
			{
				return new UpcomingEventView(context, listener);
			}
			
			@Override
			public int getType()
			{
				return 4;
			}
		}
		
		protected ImageControl m_ImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
        protected ImageControl m_HomeImageControl = ImageControl.create(this);
        protected ImageControl m_GuestImageControl = ImageControl.create(this);
		protected TextView m_TitleView = Utils.Label.create(this, "", 24, 0xff191919, Font.Style.Regular, true);
		protected TextView m_ExtraView = Utils.Label.create(this, "", 18, 0xff7f7f7f, Font.Style.Book, true);
		
		public UpcomingEventView(Context context, View.OnClickListener listener)
		{
			super(context, 120, listener);
		}
		
		/**
		 * The guest logo sits at the left and the home logo at the right edge, both vertically
		 * centered. The single event image also sits at the left, in the same place as the guest
		 * logo. The text column always starts after one icon width plus the inner gutter.
		 */
		@Override
		protected void layoutGameEventContent(int x, int y, int w, int h)
		{
			super.layoutGameEventContent(x, y, w, h);
			int innerGutterX = Screen.ddpX(10);
			int innerGutterY = Screen.ddpY(10);
			
			int iconW = Screen.ddpX(70);
			int iconH = Screen.ddpY(70);

            m_GuestImageControl.measure(MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconH, MeasureSpec.EXACTLY));
            int guestIconH = m_GuestImageControl.getMeasuredHeight();
            int guestIconW = m_GuestImageControl.getMeasuredWidth();
            int guestIconX = x;
            int guestIconY = ((y + h/2) - (guestIconH/2));

            m_GuestImageControl.layout(guestIconX, guestIconY, guestIconX + guestIconW, guestIconY + guestIconH);

            m_HomeImageControl.measure(MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconH, MeasureSpec.EXACTLY));
            int homeIconH = m_HomeImageControl.getMeasuredHeight();
            int homeIconW = m_HomeImageControl.getMeasuredWidth();
            // Uses the guest logo's width, which matches the home logo's because both were
            // measured EXACTLY at iconW.
            int homeIconX = x + w - guestIconW;
            int homeIconY = ((y + h/2) - (homeIconH/2));

            m_HomeImageControl.layout(homeIconX, homeIconY, homeIconX + homeIconW, homeIconY + homeIconH);

            int iconY = y + (h - iconH)/2;
		
			m_ImageView.layout(x, iconY, x + iconW, iconY + iconH);
			
			int x2 = x + iconW + innerGutterX, w2 = Math.max(w - iconW - innerGutterX, 0);
			
			w2 = Math.max(w2, 0);
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w2, MeasureSpec.AT_MOST), 0);
			m_ExtraView.measure(MeasureSpec.makeMeasureSpec(w2, MeasureSpec.AT_MOST), 0);
			
			int titleH = m_TitleView.getMeasuredHeight();
			int extraH = m_ExtraView.getMeasuredHeight();
			int contentY, contentH;
			
			// Title and date line are stacked with a gutter between them and centered as one
			// block. For example, a 30 px title, a 10 px gutter and a 24 px line make a 64 px
			// block, which starts at y + 68 in a 200 px tall area.
			contentH = titleH + innerGutterY + extraH;
			contentY = y + (h - contentH)/2;
			
			m_TitleView.layout(x2, contentY, x2 + m_TitleView.getMeasuredWidth(), contentY + titleH);
			contentY = contentY + titleH + innerGutterY;
			m_ExtraView.layout(x2, contentY, x2 + m_ExtraView.getMeasuredWidth(), contentY + extraH);
		}

        /**
         * Three layouts. When both logo URLs are non-empty, the logos show and the image hides.
         * For NFL events the home logo is then hidden too, and the short name is added to the date
         * line. Without both logos, only the event image shows. The title is set only for group
         * events and is left empty otherwise.
         */
        @Override
        public void updateGameEventContent()
        {
            GameEvents.GameEvent gameEvent = m_Item.m_GameEvent;

            if (gameEvent != null)
            {
                String home  =  gameEvent.getHomeLogo();
                String guest =  gameEvent.getAwayLogo();

                if(home != null && home.length() > 0 && guest != null && guest.length() > 0 )
                {
                    m_HomeImageControl.setVisibility(View.VISIBLE);
                    m_GuestImageControl.setVisibility(View.VISIBLE);

                    m_ImageView.setVisibility(View.GONE);

                    m_HomeImageControl.update(home);
                    m_GuestImageControl.update(guest);

                    if( !gameEvent.isNFL() )
                    {
                        String title = "";

                        if (gameEvent.isGroup())
                            title = gameEvent.getEventName();

                        m_TitleView.setText(title);

                        String extra = m_Item.m_GameEvent.getDateString();
                        String timeString = m_Item.m_GameEvent.getTimeString();

                        // The time is added as " @ time" only when it is non-empty, so an event
                        // without a time shows just its date.
                        if (timeString != null && !timeString.equals(""))
                            extra += " @ " + timeString;

                        m_ExtraView.setText(extra);
                    }
                    else
                    {
                        m_HomeImageControl.setVisibility(View.GONE);

                        String title = "";

                        if (gameEvent.isGroup())
                            title = gameEvent.getEventName();

                        m_TitleView.setText(title);

                        String extra = m_Item.m_GameEvent.getDateString();
                        String timeString = m_Item.m_GameEvent.getTimeString();

                        if (timeString != null && !timeString.equals(""))
                            extra += " @ " + timeString;

                        if (gameEvent.getShortName() != null && gameEvent.getShortName().length() > 0)
                            extra += " " + gameEvent.getShortName();

                        m_ExtraView.setText(extra);
                    }
                }
                else
                {
                    m_HomeImageControl.setVisibility(View.GONE);
                    m_GuestImageControl.setVisibility(View.GONE);

                    m_ImageView.setVisibility(View.VISIBLE);

                    m_ImageView.update(gameEvent.getEventImageUrl());
                    m_ImageView.update(gameEvent.getEventImageUrl());

                    String title = "";

                    if (gameEvent.isGroup())
                        title = gameEvent.getEventName();

                    m_TitleView.setText(title);

                    String extra = m_Item.m_GameEvent.getDateString();
                    String timeString = m_Item.m_GameEvent.getTimeString();

                    if (timeString != null && !timeString.equals(""))
                        extra += " @ " + timeString;

                    m_ExtraView.setText(extra);
                }
            }
        }
	}
	
	/**
	 * Large card for the first shown upcoming event. It has a heading, a logo row or a central
	 * image, the event name and a date line.
	 */
	public static class NextEventView extends EventListItemView
	{		
		private static class Item extends EventListItemView.Item
		{
			public Item(GameEvents.GameEvent ge, int ticketType)
			{
                super(ge, ticketType);
            }
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
			{
				return new NextEventView(context, listener);
			}
			
			@Override
			public int getType()
			{
				return 5;
			}
		}
		
		protected int m_InnerGutterY = 2;
		
		protected TextView m_HeadingView;
		
		protected ImageControl m_ImageControl;
        protected ImageControl m_HomeImageControl;
        protected TextView m_VSView;
        protected ImageControl m_GuestImageControl;

		protected TextView m_EventView;
		protected TextView m_InfoView;

		public NextEventView(Context context, View.OnClickListener listener)
		{
			super(context, 220, listener);
			
			// Overrides the base card's outer gutters before any layout takes place.
			m_OuterGutterX = 20;
			m_OuterGutterY = 20;
			
			m_HeadingView = Utils.Label.create(this, "Next Event", 24, 0xff000000, Font.Style.StagDoubleBold);

			m_ImageControl = ImageControl.create(this);

            m_HomeImageControl = ImageControl.create(this);
            m_VSView = Utils.Label.create(this, "VS", 24, 0xff595959, Font.Style.Regular);
            m_GuestImageControl = ImageControl.create(this);
		
			m_EventView = Utils.Label.create(this, "", 24, 0xff000000, Font.Style.Regular, Gravity.CENTER_HORIZONTAL,true);
			m_InfoView = Utils.Label.create(this, "", 18, 0xff7f7f7f, Font.Style.Book);
		}
		
		/**
		 * Lays the content out top to bottom: the heading, then the logo row, then the event name
		 * and the info line, each centered horizontally and separated by m_InnerGutterY.
		 */
		@Override
		protected void layoutGameEventContent(int x, int y, int w, int h)
		{
			super.layoutGameEventContent(x, y, w, h);
			int innerGutterY = Screen.ddpY(m_InnerGutterY);
			int headingH, eventH, infoH;
			int headingW, eventW, infoW;
			
			m_HeadingView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
			
			headingH = m_HeadingView.getMeasuredHeight();
			headingW = m_HeadingView.getMeasuredWidth();

			int headingX = x + (w - headingW)/2;
			int headingY = y;
			
			m_HeadingView.layout(headingX, headingY, headingX + headingW, headingY + headingH);

            y = y + (headingH + innerGutterY);

            int innerGutterX = Screen.ddpX(15);

            int vsX = 0, vsY = 0;
            int iconW, iconH;
            int vsH, vsW;


            m_VSView.measure(0,0);
            vsH = m_VSView.getMeasuredHeight();
            vsW = m_VSView.getMeasuredWidth();
            // "VS" is centered, and the logos sit one gutter to either side of it. For example,
            // with x = 0, w = 900 and a 40 px "VS", vsX is 430. The guest logo then ends one
            // gutter before 430 and the home logo starts one gutter after 470.
            vsX = x + (w-vsW)/2;

            iconW = Screen.ddpX(80);
            iconH = Screen.ddpY(80);

            m_GuestImageControl.measure(MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconH, MeasureSpec.EXACTLY));
            int guestIconH = m_GuestImageControl.getMeasuredHeight();
            int guestIconW = m_GuestImageControl.getMeasuredWidth();
            int guestIconX = vsX - innerGutterX - guestIconW;
            int guestIconY = y;

            m_GuestImageControl.layout(guestIconX, guestIconY, guestIconX + guestIconW, guestIconY + guestIconH);

            m_HomeImageControl.measure(MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconH, MeasureSpec.EXACTLY));
            int homeIconH = m_HomeImageControl.getMeasuredHeight();
            int homeIconW = m_HomeImageControl.getMeasuredWidth();
            int homeIconX = vsX + vsW + innerGutterX;
            int homeIconY = guestIconY;

            m_HomeImageControl.layout(homeIconX, homeIconY, homeIconX + homeIconW, homeIconY + homeIconH);

            // "VS" is vertically centered against the logo height.
            vsY = y + (homeIconH/2 - vsH/2);

            m_VSView.layout(vsX, vsY, vsX + vsW, vsY + vsH);

            // The single event image takes the same row and size as the logos, centered, so the
            // text below stays in place whichever set is visible.
            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconH, MeasureSpec.EXACTLY));
            int IconH = m_ImageControl.getMeasuredHeight();
            int IconW = m_ImageControl.getMeasuredWidth();
            int IconX = x + (w-IconW)/2;
            int IconY = guestIconY;

            m_ImageControl.layout(IconX, IconY, IconX + IconW, IconY + IconH);

			y = y + (homeIconH + innerGutterY);
			// Measured EXACTLY at the full width, so eventX always equals x and the label's center
			// gravity centers the text.
			m_EventView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
			
			eventH = m_EventView.getMeasuredHeight();
			eventW = m_EventView.getMeasuredWidth();
			
			int eventX = x + (w - eventW)/2;
			
			m_EventView.layout(eventX, y, eventX + eventW, y + eventH);
			
			m_InfoView.measure(0, 0);
			
			infoH = m_InfoView.getMeasuredHeight();
			infoW = m_InfoView.getMeasuredWidth();

			int infoX = x + (w - infoW)/2;
			int infoY = y + (eventH + innerGutterY);
			
			m_InfoView.layout(infoX, infoY, infoX + infoW, infoY + infoH);
		
		}

        /**
         * When both logo URLs are non-empty, the logos and "VS" show, and NFL events with a short
         * name get it added to the info line. Otherwise only the event image shows. Both cases set
         * the event name and a "date @ time" line.
         */
        @Override
        public void updateGameEventContent()
        {
            GameEvents.GameEvent gameEvent = m_Item.m_GameEvent;

            if (gameEvent != null) {
            String home = gameEvent.getHomeLogo();
            String guest = gameEvent.getAwayLogo();

          if (home != null && home.length() > 0 && guest != null && guest.length() > 0)
          {
              m_VSView.setVisibility(View.VISIBLE);

              m_HomeImageControl.setVisibility(View.VISIBLE);
              m_GuestImageControl.setVisibility(View.VISIBLE);

              m_ImageControl.setVisibility(View.GONE);

              m_HomeImageControl.update(home);
              m_GuestImageControl.update(guest);

              m_EventView.setText(gameEvent.getEventName());

              String eventInfo = String.format("%s @ %s", gameEvent.getDateString(), gameEvent.getTimeString());

              if (gameEvent.isNFL() && gameEvent.getShortName() != null)
              {
                  eventInfo += " " + gameEvent.getShortName();
              }

                  m_InfoView.setText(eventInfo);
              }
              else
              {
                  m_VSView.setVisibility(View.GONE);

                  m_HomeImageControl.setVisibility(View.GONE);
                  m_GuestImageControl.setVisibility(View.GONE);

                  m_ImageControl.setVisibility(View.VISIBLE);

                  m_ImageControl.update(gameEvent.getEventImageUrl());

                  m_EventView.setText(gameEvent.getEventName());

                  String eventInfo = String.format("%s @ %s", gameEvent.getDateString(), gameEvent.getTimeString());

                  m_InfoView.setText(eventInfo);
              }
            }
        }
	}
	
	/**
	 * Base row for events. A white rounded card, a red count badge overhanging its top-right
	 * corner, a small spinner while Tickets loads and an arrow when the row leads somewhere.
	 * Subclasses add their content through layoutGameEventContent and updateGameEventContent.
	 */
	public static class EventListItemView extends ListViewAdapter.ListItemView
	{	
		public static abstract class Item extends ListViewAdapter.BaseDataType
		{
			public GameEvents.GameEvent m_GameEvent;
            public int m_TicketType;
			
			public Item(GameEvents.GameEvent ge, int ticketType)
			{
				m_GameEvent = ge;
                m_TicketType = ticketType;
			}
		}
		
		/**
		 * Set by update. updateTicketsContent reads it, so that method only works on a row that
		 * has been bound.
		 */
		protected Item m_Item;
		
		protected int m_OutsideGutterX = 10;
		protected int m_OuterGutterX = 10;
		protected int m_OuterGutterY = 10;

		protected int m_BackPanelRadius = 5;
		
		protected RoundedCornerControl m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, Color.WHITE);
		protected RoundedCornerControl m_CountBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0xffff0000);
		
		protected CornerTriangleControl m_CountEdges;
		
		protected TextView m_CountView;
		protected ProgressBar m_CountProgress;
		protected ImageView m_ArrowView;
		
		/**
		 * Read by listTickets when the row is clicked. While Tickets is loading they keep the
		 * values from the last recount.
		 */
		public int ticketsCountForGroup;
		public boolean hasAvailableForGroup;
		public boolean hasAvailableForEvent;
		
		public EventListItemView(Context context, int height, View.OnClickListener listener)
		{
			super(context, height, listener);
			m_CountBackPanel.setGradientColors(0xffba0000, 0xff870000);
			m_CountEdges = CornerTriangleControl.create(this, 0xff44080a,0, CornerTriangleControl.Corners.TOP_LEFT | CornerTriangleControl.Corners.BOTTOM_RIGHT);
			m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);
		
			m_CountView = Utils.Label.create(this, "", 16, Color.WHITE, Font.Style.Regular);
			
			m_CountProgress = Utils.Progress.create(this);
			
			m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_08x13);
		
			setOnClickListener(listener);
		}
		
		/**
		 * The badge is the count text plus rounding on every side, and it overhangs the card's
		 * right edge by a quarter of its height. The card is pushed down by the same quarter so
		 * the badge straddles its top. For example, a 100 x 40 text with rounding 10 gives a 120 x
		 * 60 badge at countX = x + w - 105, and a card starting at y = 15.
		 */
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0, y =0;
			int w = contentWidth, h = contentHeight;
			
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
			int outerGutterX = Screen.ddpX(m_OuterGutterX), outerGutterY = Screen.ddpY(m_OuterGutterY);
			int rounding = Screen.ddpX(m_BackPanelRadius);
		
			x = x + outsideGutterX;
			w = Math.max(w - (outsideGutterX * 2), 0);
			int countW, countH;
			int countX, countY;
			
			m_CountView.measure(0, 0);
			
			countW = m_CountView.getMeasuredWidth() + rounding*2;
			countH = m_CountView.getMeasuredHeight() + rounding*2;
			countX = x + w - countW + countH/4;
			countY = 0;
			
			m_CountBackPanel.layout(countX, countY, countX + countW, countY + countH);
						
			m_CountView.layout(countX + rounding, countY + rounding, countX + countW - rounding , countY + countH - rounding);
			
			m_CountEdges.setTriangleHeight(countH/4);
			// The corner triangles cover the badge plus a quarter of its height to the left and
			// below.
			m_CountEdges.layout(countX - countH/4, countY,  countX + countW, countY + countH + countH/4);

			y += (countH/4);
			h -= (countH/4);
			
			m_BackPanel.layout(x, y, x + w, y + h);
			
			// Inner content area inside the card, where the spinner and the subclass content are
			// placed.
			x = x + outerGutterX;
			w = Math.max(w - (outerGutterX * 2), 0);
			y = y + outerGutterX;
			h = Math.max(h - (outerGutterX * 2), 0);
			
			int progressBarWidth, progressBarHeight;
			int progressBarX, progressBarY;
			
			// The spinner is sized to twice the outer gutters and sits at the top-right of the
			// content area.
			m_CountProgress.measure(MeasureSpec.makeMeasureSpec(outerGutterX * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(outerGutterY * 2, MeasureSpec.EXACTLY));
			
			progressBarWidth = m_CountProgress.getMeasuredWidth();
			progressBarHeight = m_CountProgress.getMeasuredHeight(); 
			progressBarX = x + w - progressBarWidth;
			progressBarY = y;
			
			m_CountProgress.layout(progressBarX, progressBarY, progressBarX + progressBarWidth, progressBarY + progressBarHeight);
			
			layoutGameEventContent(x, y, w, h);
		}
		
		/**
		 * Base content is just the arrow, right-aligned and vertically centered. Subclasses call
		 * this first and then place their own views.
		 */
		protected void layoutGameEventContent(int x, int y, int w, int h)
		{
			int arrowW, arrowH;
			int arrowX, arrowY;
		
			m_ArrowView.measure(0, 0);
			arrowW = m_ArrowView.getMeasuredWidth();
			arrowH = m_ArrowView.getMeasuredHeight();
			arrowX = x + w - arrowW;
			arrowY = y + (h - arrowH)/2;
			
			m_ArrowView.layout(arrowX, arrowY, arrowX + arrowW, arrowY + arrowH);
		}
		
		/**
		 * The GameEvent tag is what onClick reads to route a tap to listTickets. Content and
		 * counts are refreshed before laying out at the current size.
		 */
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				m_Item = (Item) data;
				setTag(m_Item.m_GameEvent);
				this.updateGameEventContent();
				this.updateTicketsContent();
				this.doLayout(getWidth(), getHeight());
			}
		}
		
		public void updateGameEventContent()
		{
		}
		
		/**
		 * Recounts only when Tickets is not loading. The shown count is VALID plus DISABLED
		 * tickets, so 1 valid and 2 disabled show "3 Tickets" and a single one shows "1 Ticket".
		 * With no tickets, an event with sales shows "On Sale Now". Otherwise the badge hides.
		 */
		public void updateTicketsContent()
		{
			boolean isBusy = (Tickets.getInstance().getStatus() == DataActivity.Status.Loading) ? true: false;

			if (!isBusy)
			{
				int validCount = Tickets.getInstance().getTicketsCount(m_Item.m_TicketType, m_Item.m_GameEvent, Tickets.Ticket.TicketState.VALID, true);
				int disabledCount = Tickets.getInstance().getTicketsCount(m_Item.m_TicketType, m_Item.m_GameEvent, Tickets.Ticket.TicketState.DISABLED, true);
				
				ticketsCountForGroup = validCount + disabledCount;
				hasAvailableForGroup = Tickets.getInstance().hasAvailable(m_Item.m_TicketType, m_Item.m_GameEvent.getEventUUID(), true);
				hasAvailableForEvent = Tickets.getInstance().hasAvailable(m_Item.m_TicketType, m_Item.m_GameEvent.getEventUUID(), false);
			}
			
			String title = "";

			switch (m_Item.m_TicketType)
			{
			case Tickets.Ticket.Type.Game:
					if( ticketsCountForGroup > 1)
						title = "Tickets";
					else
						title = "Ticket";
					break;
			case Tickets.Ticket.Type.Park:

					if( ticketsCountForGroup > 1)
						title = "Parking Passes";
					else
						title = "Parking Pass";

					break;
			}
		
			String countText = null;
		
			if( ticketsCountForGroup > 0)
			{
				countText = ticketsCountForGroup + " " + title;
			}
			else if (hasAvailableForEvent)
			{
				countText =  "On Sale Now";
			}
			
			int visibility = (countText != null) ? View.VISIBLE : View.GONE;
	
			m_CountView.setText(countText);
			m_CountView.setVisibility(visibility);
			m_CountEdges.setVisibility(visibility);
			m_CountBackPanel.setVisibility(visibility);
			// The spinner shows exactly while Tickets is loading, even when the badge is hidden.
			m_CountProgress.setVisibility(isBusy ? View.VISIBLE : View.GONE);
			
			// The arrow shows when owned tickets, group availability or event availability give
			// the row somewhere to go.
			boolean clickable = (hasAvailableForEvent && ticketsCountForGroup == 0) || ticketsCountForGroup > 0 || hasAvailableForGroup;
			
			m_ArrowView.setVisibility(clickable ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Centered notice row shown in place of the top spacer while Tickets is loading. Its text
	 * depends on the ticket type and is empty for any other type.
	 */
	public static class StatusListItemView extends ListViewAdapter.ListItemView
	{
        private static class Item extends ListViewAdapter.BaseDataType
        {
            public int m_TicketType;

            public Item(int ticketType)
            {
                m_TicketType = ticketType;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
            {
                return new StatusListItemView(context);
            }

            @Override
            public int getType()
            {
                return 8;
            }
        }

        protected int m_OutsideGutterX = 10;

		protected TextView m_TitleView = Utils.Label.create(this, "", 20, 0xff191919, Font.Style.Regular, Gravity.CENTER, true);
		
		public StatusListItemView(Context context)
		{
			super(context);
		}
		
		/**
		 * The height follows the wrapped text, measured within the width left after the side
		 * gutters.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth =  MeasureSpec.getSize(widthMeasureSpec);
			int contentHeight = 0;
			
			int titleW = Math.max(contentWidth - Screen.ddpX(m_OutsideGutterX) * 2, 0);
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
			contentHeight = m_TitleView.getMeasuredHeight();
			
			setMeasuredDimension(contentWidth, contentHeight);
		}
		
		/**
		 * Measures the title again against the final size, capped at the row height, then centers
		 * it.
		 */
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0, y =0;
			int w = contentWidth, h = contentHeight;
				
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);

			x += outsideGutterX;
			w = Math.max(w - (outsideGutterX * 2), 0);
		
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		
			int titleW = m_TitleView.getMeasuredWidth();
			int titleH = m_TitleView.getMeasuredHeight();
			int titleX = x + (w - titleW)/2;
			int titleY = y + (h - titleH)/2;
			
			m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
		}
		
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
            if (data != null && data instanceof StatusListItemView.Item)
			{
                StatusListItemView.Item item = (StatusListItemView.Item) data;

                String infoLabel = "";

                switch (item.m_TicketType)
                {
                    case Tickets.Ticket.Type.Game:

                        infoLabel = "It may take a few minutes for your tickets to load.";

                        break;
                    case Tickets.Ticket.Type.Park:

                        infoLabel = "It may take a few minutes for your parking passes to load.";

                        break;

                }
			
		    	m_TitleView.setText(infoLabel);
			
			    doLayout();
            }
        }
	}
	
	/**
	 * Card inviting the user to add paper tickets or passes. It has a button carrying the Scan tag
	 * and a red badge for pending scanned items.
	 */
	public static class ScanListItemView extends ListViewAdapter.ListItemView
	{
		private static class Item extends ListViewAdapter.BaseDataType
		{
			int m_TicketType;
			int m_PendingCount;


			public Item(int ticketType, int pendingCount)
			{
				m_TicketType = ticketType;
				m_PendingCount = pendingCount;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new ScanListItemView(context, listener);
			}
			
			@Override
			public int getType()
			{
				return 9;
			}
		}
		
		protected int m_OutsideGutterX = 10;
		protected double m_OuterGutterXRatio = 0.0346;
		protected double m_OuterGutterYRatio = 0.0287;
		protected double m_HeightRatio = 0.75;
		
		protected RoundedCornerControl m_BackPanel = RoundedCornerControl.create(this, 5, Color.WHITE);
        protected RoundedCornerControl m_CountBackPanel = RoundedCornerControl.create(this, 3, 0xffff0000);
        protected CornerTriangleControl m_CountEdges;

        protected TextView m_CountView;
		protected ButtonControl m_ScanButton;
		protected TextView m_TitleView;
		protected TextView m_Info1;
		protected TextView m_Info2;
		
		public ScanListItemView(Context context, OnClickListener listener)
		{
			super(context, listener);
			m_CountBackPanel.setGradientColors(0xffba0000, 0xff870000);
            m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);
            m_CountEdges = CornerTriangleControl.create(this, 0xff44080a,0, CornerTriangleControl.Corners.BOTTOM_RIGHT);
            m_CountView = Utils.Label.create(this, "", 16, Color.WHITE, Font.Style.Regular);

            m_ScanButton = ButtonControl.create(this, "", listener);
			m_TitleView = Utils.Label.create(this, "Where are my tickets?", 30, 0xff191919, Font.Style.Regular);

			String info1Txt = "When you sign in with your Northfield Arena Ticket Account, your Comets season tickets are added to the app. Other Arena events or individual tickets to a Comets game are not automatically available, but you can add those tickets to use mobile access at Northfield Arena.";
			int fontSize = !Screen.isSmall() ? 18 : 16;
			m_Info1 = Utils.Label.create(this, info1Txt, fontSize, 0xff7f7f7f,  Font.Style.Book, Gravity.CENTER, true);
			
			String info2Txt = "MANUALLY ADDED TICKETS ARE NOT TRANSFERRABLE";
			fontSize = !Screen.isSmall() ? 20 : 18;
			m_Info2 = Utils.Label.create(this, info2Txt, fontSize, 0xff595959,  Font.Style.Book, Gravity.CENTER, true);
			
			setOnClickListener(listener);
		}
		
		/**
		 * The height is 0.75 of the width. For example, a 1080 px wide row is 810 px tall.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth =  MeasureSpec.getSize(widthMeasureSpec);
			int contentHeight = 0;
			
			contentHeight = (int) (contentWidth * m_HeightRatio);		// Height determined by ratio of width.
			setMeasuredDimension(contentWidth, contentHeight);
		}
		
		/**
		 * The gutters scale with the row size. At 1080 x 810, outerGutterX = (int)(0.0346 x 1080)
		 * = 37 and outerGutterY = (int)(0.0287 x 810) = 23.
		 */
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0, y =0;
			int w = contentWidth, h = contentHeight;
			
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
			int outerGutterX = (int) (m_OuterGutterXRatio * contentWidth);
			int outerGutterY = (int) (m_OuterGutterYRatio * contentHeight);
			
			x += outsideGutterX;
			w = Math.max(w - outsideGutterX * 2, 0);
			m_BackPanel.layout(x, y, x + w, y + h);
			
			x += outerGutterX;
			w = Math.max(w - outerGutterX * 2, 0);
			
			int buttonY, buttonH, buttonX;
			int buttonW;
			int retainSpace;
			
			m_ScanButton.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),  0);
			buttonW = m_ScanButton.getMeasuredWidth();
			buttonH = m_ScanButton.getMeasuredHeight();
			buttonX = x;
			// The button is anchored to the bottom-left of the inner area, one vertical gutter
			// above the card's bottom edge.
			buttonY = contentHeight - outerGutterY - buttonH;
			
			m_ScanButton.layout(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH);
			
			// The space for the three labels is the height minus the button and four vertical
			// gutters, and the leftover is split into three gaps. For example, h = 810, a 100 px
			// button and a 23 px gutter leave 618. With labels totalling 410, 208 px remain,
			// giving gaps of 69.
			retainSpace = h - buttonH - outerGutterY * 4;
			int titleH, titleW;
			int info1H, info1W;
			int info2H, info2W;
			
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),  0);
			titleW = m_TitleView.getMeasuredWidth();
			titleH = m_TitleView.getMeasuredHeight();	
			
			m_Info1.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),  0);
			info1W = m_Info1.getMeasuredWidth();
			info1H = m_Info1.getMeasuredHeight();

			m_Info2.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),  0);
			info2W = m_Info2.getMeasuredWidth();
			info2H = m_Info2.getMeasuredHeight();
			
			int contentH = titleH + info1H + info2H;
			int whiteSpace = retainSpace - contentH;
			int innerGutterY = whiteSpace/3;
			
			// The labels are centered on the row's midpoint, not the inner area's, which comes to
			// the same center because the gutters are symmetric.
			int titleX, midX = contentWidth/2;
			
			titleX = midX - titleW/2;
			y = outerGutterY * 3;
			m_TitleView.layout(titleX, y, titleX + titleW, y + titleH);
			y = y + titleH + innerGutterY;
			titleX = midX - info1W/2;
			m_Info1.layout(titleX, y, titleX + info1W, y + info1H);
			y = y + info1H + innerGutterY;
			titleX = midX - info2W/2;
			m_Info2.layout(titleX, y, titleX + info2W, y + info2H);


            int rounding = Screen.ddpX(3);
            int countW, countH;
            int countX, countY;

            m_CountView.measure(0,0);
            countW = m_CountView.getMeasuredWidth();
            countH = m_CountView.getMeasuredHeight();
            // The badge sits at the row's top-right and is shifted right by a quarter of its
            // height. Its background extends the rounding beyond the text on all sides.
            countX = contentWidth - outerGutterX - countW - rounding + countH/4;
            countY = 0;

            m_CountBackPanel.layout(countX - rounding, countY - rounding, countX + countW + rounding, countY + countH + rounding);
            m_CountView.layout(countX, countY, countX + countW, countY + countH);

            m_CountEdges.setTriangleHeight(countH/4);
            m_CountEdges.layout(countX - rounding - countH/4, countY - rounding,  countX + countW + rounding, countY + countH + countH/4 + rounding);

        }
		
		/**
		 * The button gets the Scan tag, which onClick routes to scan(). The texts follow the
		 * ticket type. The badge shows only for a positive pending count, so 2 game tickets read
		 * "2 TICKETS PENDING" and 1 parking pass reads "1 PASS PENDING".
		 */
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				m_ScanButton.setTag(Tag.Scan);
				
				Item item = (Item) data;

                String scanTitleBtn = "";

                if( item.m_TicketType == Tickets.Ticket.Type.Game )
                    scanTitleBtn = "Add Your Paper Tickets";
                else
                    scanTitleBtn = "Add Your Paper Parking Pass";


                m_ScanButton.setTitle(scanTitleBtn);		
				
				if (item.m_TicketType == Tickets.Ticket.Type.Game)
				{
					m_TitleView.setText("Where are my tickets?");
			
					String info1Txt = "When you sign in with your Northfield Arena Ticket Account, your Comets season tickets are added to the app. Other Arena events or individual tickets to a Comets game are not automatically available, but you can add those tickets to use mobile access at Northfield Arena.";
			
					m_Info1.setText(info1Txt);
			
					String info2Txt = "MANUALLY ADDED TICKETS ARE NOT TRANSFERRABLE";
					m_Info2.setText(info2Txt);
				}
				else
				{
					m_TitleView.setText("Where are my passes?");
			
					String info1Txt = "When you sign in with your Northfield Arena Ticket Account, your Comets season tickets and passes are added to the app. Other Arena events or individual passes to a Comets game are not automatically available, but you can add those passes to use mobile access at Northfield Arena.";
			
		        	m_Info1.setText(info1Txt);
		        	
			    	String info2Txt = "MANUALLY ADDED PASSES ARE NOT TRANSFERRABLE";
		    		m_Info2.setText(info2Txt);
				}

                int pendingCount = item.m_PendingCount;

				m_CountEdges.setVisibility( pendingCount > 0 ? View.VISIBLE : View.GONE);
				m_CountBackPanel.setVisibility( pendingCount > 0 ? View.VISIBLE : View.GONE);
				m_CountView.setVisibility( pendingCount > 0 ? View.VISIBLE : View.GONE);

                String pendingTxt = null;

                if(pendingCount > 0)
                {
                    String itemName = "";

                    switch (item.m_TicketType)
                    {
                        case Tickets.Ticket.Type.Game:

                            if( pendingCount > 1)
                                itemName = "TICKETS";
                            else
                                itemName = "TICKET";

                            break;
                        case Tickets.Ticket.Type.Park:

                            if( pendingCount > 1)
                                itemName = "PASSES";
                            else
                                itemName = "PASS";

                            break;
                    }

                    pendingTxt =  String.valueOf(pendingCount) + " " + itemName + " "  + "PENDING"  ;
                }

				m_CountView.setText( pendingTxt);
				
			}
		}
	}

	
	/**
	 * Full-width gradient button row for the Refresh and Sign Out actions. The tout also uses it
	 * directly as its sign-in button.
	 */
	public static class PopupButtonListItemView extends ListViewAdapter.ListItemView
	{
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public int m_Tag;
			public String m_Title;
			
			public Item(int tag, String title)
			{
				m_Tag = tag;
				m_Title = title;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new PopupButtonListItemView(context, m_Title, listener);
			}
			
			@Override
			public int getType()
			{
				return 7;
			}
		}
		
		protected int m_BackPanelRadius = 5;
		protected int m_DefaultContentH = 60;
		protected int m_OutsideGutterX = 20;
		protected int m_InnerGutterX = 15;
		protected View m_BackPanel = Utils.Layer.create(this);
		protected TextView m_TextView;
		
		public PopupButtonListItemView(Context context, String title, View.OnClickListener listener)
		{
			super(context);
			Drawables.setGradient(m_BackPanel, 0xff2996c7, 0xff0d87bf, GradientDrawable.Orientation.LEFT_RIGHT, m_BackPanelRadius);
			m_TextView = Utils.Label.create(this, title, 24, Color.WHITE, Font.Style.Book, Gravity.CENTER);
			setOnClickListener(listener);
		}
		
		public void setTitle(String title)
		{
			m_TextView.setText(title);
		}
		
		public void setTitle(Spanned title)
		{
			m_TextView.setText(title);
		}
		
		/**
		 * Uses the height from the spec. When that height is 0, as with an UNSPECIFIED spec, it
		 * falls back to m_DefaultContentH converted by ddpY.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth =  MeasureSpec.getSize(widthMeasureSpec);
			int contentHeight = MeasureSpec.getSize(heightMeasureSpec);
			
			if (contentHeight <= 0)
			{
				contentHeight = Screen.ddpY(m_DefaultContentH);
			}
			setMeasuredDimension(contentWidth, contentHeight);
		}
		
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0, y =0;
			int w = contentWidth, h = contentHeight;
			
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
			
			x += outsideGutterX;
			w = Math.max(w - outsideGutterX * 2, 0);
			
			m_BackPanel.layout(x, y, x + w, y + h);
			m_TextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),  0);
			
			int titleH;

			titleH = m_TextView.getMeasuredHeight();	
			// The label spans the button's width, and its center gravity centers the text.
			// Vertically it is centered in the row.
			y = (h - titleH)/2;
		
			m_TextView.layout(x, y, x + w, y + titleH);
		}
		
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			// Copies the item's tag onto the row, so onClick receives Refresh or SignOut.
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				
				setTag(item.m_Tag);
				
				m_TextView.setText(item.m_Title);
				doLayout();
			}
		}
	}

	
	/**
	 * Plain wrapped text row, used for the signed-in account line. Its height follows the text.
	 */
	public static class TextListItemView extends ListViewAdapter.ListItemView
	{
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public String m_Title;
			
			public Item(String title)
			{
				m_Title = title;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new TextListItemView(context);
			}
			
			@Override
			public int getType()
			{
				return 6;
			}
		}
		
		protected int m_OutsideGutterX = 20;
		
		protected TextView m_TitleView = Utils.Label.create(this, "", 20, 0xff191919, Font.Style.Regular, true);
		
		public TextListItemView(Context context)
		{
			super(context);
		}
		
		/**
		 * Sets the text directly without an Item and re-lays out at the current size.
		 */
		public void update(String title)
		{			
			m_TitleView.setText(title);
			doLayout(getWidth(), getHeight());
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth =  MeasureSpec.getSize(widthMeasureSpec);
			int contentHeight = 0;
			
			int titleW = Math.max(contentWidth - Screen.ddpX(m_OutsideGutterX) * 2, 0);
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
			contentHeight = m_TitleView.getMeasuredHeight();
			
			setMeasuredDimension(contentWidth, contentHeight);
		}
		
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0, y =0;
			int w = contentWidth, h = contentHeight;
				
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);

			x += outsideGutterX;
			w = Math.max(w - (outsideGutterX * 2), 0);
		
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
		
			int titleH = m_TitleView.getMeasuredHeight();
			int titleY = y + (h - titleH)/2;
			
			m_TitleView.layout(x, titleY, x + w, titleY + titleH);
		}
		
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				m_TitleView.setText(item.m_Title);
				doLayout(getWidth(), getHeight());
			}
		}
	}

	
	
	
	/**
	 * Top banner image for the ticket type, with a sign-in button near its bottom. The button is
	 * hidden while an account email is known.
	 */
	public static class TicketsPrimaryToutListItemView extends ListViewAdapter.ListItemView
	{
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public int m_Tag;
			public int m_TicketType;
			
			public Item(int tag, int ticketType)
			{
				m_Tag = tag;
				m_TicketType = ticketType;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
			{
				return new TicketsPrimaryToutListItemView(context, m_TicketType, listener);
			}
			
			@Override
			public int getType()
			{
				return 2;
			}
		}
		
		protected int m_TicketType = Tickets.Ticket.Type.Unknown;
		protected int m_OuterGutterX = 20;
		protected int m_OuterGutterY = 15;
		
		protected ImageControl m_BackImageControl;
		protected PopupButtonListItemView m_ConnectButton;
		
		public TicketsPrimaryToutListItemView(Context context, int type, View.OnClickListener listener)
		{
			super(context, listener);
		
			m_TicketType = type;
			
			String imageName = null;
			Configs.ConfigImageSpec imageSpec;
			
			switch (m_TicketType)
			{
			case Tickets.Ticket.Type.Game:
					imageName = "tickets_home_tout";
					break;
			case Tickets.Ticket.Type.Park:
					imageName = "parking_home_tout";
					break;
			}
			
			// The banner image comes from the loaded config's image spec for this type's image
			// name.
			imageSpec =  Configs.getInstance().getConfig().getImageSpec(imageName);
			m_BackImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, imageSpec);
			
			m_ConnectButton = new PopupButtonListItemView(getContext(), "Sign In", listener);
			addView(m_ConnectButton);
		}
		
		/**
		 * The height follows the banner image's height ratio, so the whole image shows at full
		 * width.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int contentWidth =  MeasureSpec.getSize(widthMeasureSpec);
			int contentHeight = 0;
			
			contentHeight = (int) (contentWidth * m_BackImageControl.getHeightRatio());		// Height determined by ratio of width.
			setMeasuredDimension(contentWidth, contentHeight);
		}
		
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0, y =0;
			int w = contentWidth, h = contentHeight;
			
			m_BackImageControl.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_BackImageControl.layout(x, y, x + w, y + h);
			
			int outerGutterY = Screen.ddpY(m_OuterGutterY);
			
			y = y + outerGutterY;
			h = Math.max(h - (outerGutterY * 2), 0);

			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			
			x = x + outerGutterX;
			w = Math.max(w - (outerGutterX * 2), 0);
			
			// The button is placed only while VISIBLE. When signed in it is INVISIBLE, which keeps
			// the banner's size unchanged.
			if (m_ConnectButton.getVisibility() == View.VISIBLE)
			{
				int buttonW, buttonH, buttonX, buttonY;
			
				// The button is a quarter of the inner height, and PopupButtonListItemView takes
				// the full spec width. For example, a 600 px banner with 30 px vertical gutters
				// gives h = 540, a 135 px button and buttonY = 600 - 30 - 135 = 435.
				m_ConnectButton.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h/4, MeasureSpec.EXACTLY));
				buttonW = m_ConnectButton.getMeasuredWidth();
				buttonH = m_ConnectButton.getMeasuredHeight();
				buttonX = contentWidth/2 - buttonW/2;
				buttonY = contentHeight - outerGutterY - buttonH;
				m_ConnectButton.layout(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH);
			}
		}
		
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				
				m_ConnectButton.setTag(item.m_Tag);
				m_BackImageControl.update();
			}
			
			// The sign-in visibility is refreshed on every bind, even when the data is not an
			// Item.
			String emailTM = Tickets.getInstance().getTMUserEmail();
			
			m_ConnectButton.setVisibility( (emailTM == null) ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * Collects analytics properties and skips null or empty string values, so optional fields are
	 * just left out. int values are always added.
	 */
	public static class AnalyticsProperties
	{
		private ArrayList<Analytics.Property> m_List = new ArrayList<Analytics.Property>();
		
		public void add(Analytics.Properties key, String value)
		{
			if (value != null && value.length() > 0)
			{
				m_List.add(new Analytics.Property(key, value));
			}
		}
		
		public void add(Analytics.Properties key, int value)
		{
			m_List.add(new Analytics.Property(key, value));
		}
		
		public Analytics.Property[] toArray()
		{
			return m_List.toArray(new Analytics.Property[m_List.size()]);
		}
	}
	
	/**
	 * Reports a manual scan with the account email, the barcode, the ticket's account and event
	 * when known, the seat details when present, and the alert title as the result. A
	 * ticketNotFound scan sends only the email, the barcode and "Verification Failed".
	 */
	private void reportTicketScan(String result, String barcode, Tickets.Ticket ticket)
	{
		AnalyticsProperties properties = new AnalyticsProperties();
				
		String s =  (Tickets.getInstance() != null) ? Tickets.getInstance().getTMUserEmail() : null;
		
		properties.add(Analytics.Properties.TICKET_EMAIL,  s);
		properties.add(Analytics.Properties.TICKET_BARCODE, barcode);
	
		if (ticket != null)
		{
			Seat seat = ticket.getSeat();
			
			properties.add(Analytics.Properties.TICKET_ACCOUNT, ticket.getTicketMasterAccId());
			properties.add(Analytics.Properties.TICKET_EVENT_NAME, ticket.getEventName());
			
			if (seat != null)
			{
				properties.add(Analytics.Properties.TICKET_SECTION, seat.getSection());
				properties.add(Analytics.Properties.TICKET_ROW, seat.getRow());
				properties.add(Analytics.Properties.TICKET_SEAT, seat.getSeat());
			}
		}
		
		properties.add(Analytics.Properties.TICKET_RESULT, result);	
		
		Analytics.getInstance().send(Analytics.Categories.TICKETS, Analytics.Actions.TICKET_MANUAL_SCAN, properties.toArray());
	}
	
	/**
	 * Starts a ticket refresh and then returns the stack to this panel.
	 */
	public void ticketBought()
	{
		refreshTickets();
		getContentPanelStack().popTo(this);
	}
}
