/*
 * Builds a scrollable home screen of ticket or pass widgets from a configured content panel, and
 * turns widget actions into sign-in, sign-out, refresh, purchase, list and scan flows.
 * buildContent turns each content JSON entry into an inner widget class or a general widget,
 * passing this panel as the action listener so that taps come back through onAction. While active,
 * the panel listens to Tickets, GameEvents and Configs and re-runs initContent on each change, so
 * activate and deactivate must be called in pairs to add and remove the same listener objects.
 * Signed-in state is read everywhere as a non-null account email from Tickets. The scan flow
 * chains popups, an auth panel and the scanner panel, whose result listener reports to Analytics
 * and shows an alert.
 */
package com.cynetor.vntickets.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.CornerTriangleControl;
import com.cynetor.vncore.ui.controls.RoundedCornerControl;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.panels.WidgetsPanel;
import com.cynetor.vncore.ui.panels.WidgetsScrollPanel;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vntickets.R;
import com.cynetor.vntickets.ui.scan.ZXingScannerPanel;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Widget.ActionListener so that every widget built here can hand its actions back to
 * onAction, which handles ticket actions itself and forwards the rest.
 */
public class TicketWidgetsHomePanel extends WidgetsScrollPanel implements Widget.ActionListener {
	
    /**
     * Ticket type this panel shows. It is passed to Tickets counts and to every sub-panel, and
     * only the Game and Park values change labels; any other value leaves the count label text
     * unset.
     */
    protected int m_TicketType = Tickets.Ticket.Type.Unknown;
    /**
     * A single listener instance registered with both GameEvents and Tickets in activate, so a
     * status change in either source triggers initContent. The same instance must be removed in
     * deactivate.
     */
    protected DataActivity.Listener m_DataListner = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            initContent();
        }
    };
    protected DataActivity.Listener m_ParkingLotsListener = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            initContent();
        }
    };
    /**
     * Registered only when Configs has an instance, so a config update while active also re-runs
     * initContent.
     */
    protected Configs.Listener configsListener = new Configs.Listener() {
        @Override
        public void onConfigsUpdated() {
            initContent();
        }
    };
    /**
     * URI handed in through the constructor's param; the scan flow resets it to null whenever it
     * is cancelled or sign-in ends without an account email.
     */
    protected Uri m_LaunchUrl = null;
    
    public static class TicketPanelType {
    	/**
    	 * Maps a type code to the config content panel name: 2 gives "passes", and 1 or any other
    	 * value, including unknown ones, falls back to "tickets".
    	 */
    	public static String getPanelName(int type) {
    		String panelName = "";
    		switch (type) {
    		case 1:
    			panelName = "tickets";
    			break;
    		case 2:
    			panelName = "passes";
    			break;
    		default:
    			panelName = "tickets";
    			break;
    		}
    		return panelName;
    	}
    }

    /**
     * The contentData JSON and the panel name go to the superclass, which feeds buildContent; only
     * the type and an optional launch URI are kept here.
     */
    public TicketWidgetsHomePanel(Context context, String contentSourcePanelName, JSONObject contentData, int type, WidgetsPanel.WidgetsPanelListener widgetsPanelListener, Object param) {
        super(context, contentSourcePanelName, contentData, widgetsPanelListener);
        m_TicketType = type;
        
        // Any non-Uri param is ignored, and a null param fails the instanceof test, so m_LaunchUrl
        // stays null.
        if (param != null && param instanceof Uri) {
        	m_LaunchUrl = (Uri) param;
        }
    }

    @Override
    public void activate() {
        super.activate();

        // Starts a ticket refresh before the listeners are added, so the status changes of this
        // refresh reach m_DataListner only if they arrive after registration.
        Tickets.getInstance().refresh();
        GameEvents.getInstance().addListener(m_DataListner);
        Tickets.getInstance().addListener(m_DataListner);
        if (Configs.getInstance() != null) {
            Configs.getInstance().addListener(configsListener);
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();

        // Mirrors activate. The Configs check matches the one used when adding, so a listener is
        // never removed from an instance it was not added to.
        if (Configs.getInstance() != null) {
            Configs.getInstance().removeListener(configsListener);
        }
        GameEvents.getInstance().removeListener(m_DataListner);
        Tickets.getInstance().removeListener(m_DataListner);
    }
	
    @Override
    protected void buildContent(JSONArray contentData, String contextUrl) {
        // Each entry is handled on its own: a JSONException from one entry, such as a missing
        // "type" key from getString, is printed and only that entry is skipped.
        for (int index = 0; index < contentData.length(); index++) {
            JSONObject obj = contentData.optJSONObject(index);
            try {
                if (obj != null) {
                    String type = obj.getString("type");
                    if (type != null) {
                        Widget widget = null;
                    	// Only five type strings get the inner widget classes of this panel; every
                    	// other type goes to WidgetHelper.createWidget below.
                    	if (type.equals("tickets_tout")) {
                            widget = new TicketsTout(getContext());
                    	} else if (type.equals("event")) {
                            widget = new Event(getContext());
                    	} else if (type.equals("tickets_scan")) {
                            widget = new TicketScan(getContext());
                    	} else if (type.equals("tickets_account")) {
                            widget = new TicketAccount(getContext());
                    	} else if (type.equals("tickets_signedin_image")) {
                            widget = new TicketSignedInImage(getContext());
                    	}
                        
                        if (widget != null) {
                            // Inner widgets are laid out against a base size of 320 by 568 and
                            // updated once right away, so each reflects the current sign-in and
                            // ticket state before it is added.
                            widget.setData(obj, contextUrl, 320, 568, this);
                            widget.update();
                        } else {
                            widget = WidgetHelper.createWidget(getContext(), obj, contextUrl, this);
                        }

                        // A null from WidgetHelper means the entry is not added, and the rest of
                        // the array still builds.
                        if (widget != null) {
                            contentView.addView(widget);
                        }
                        
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Laid out once after all widgets are added, not after each one.
        doLayout();
    }
	
    @Override
    public void onAction(Widget widget, Widget.WidgetAction action) {
        // Action names are matched exactly. Purchase and list actions read "event_uuid" with
        // optString, which gives an empty string when the key is missing, so getEventByUuid then
        // finds no event unless one has an empty UUID.
        CyneTorLog.d(this, "action: " + action.m_Name + " params: " + action.m_Params);

        if (action.m_Name.equals("tickets_signin")) {
            linkTMAccount();
        } else if (action.m_Name.equals("tickets_refresh")) {
            refreshTickets();
        } else if (action.m_Name.equals("tickets_signout")) {
            unlinkTMAccount();
        } else if (action.m_Name.equals("tickets_scan")) {
            scan();
        } else if (action.m_Name.equals("tickets_purchase")) {
            String uuid = action.m_Params.optString("event_uuid");
            ticketPurchase(uuid);
        } else if (action.m_Name.equals("tickets_list")) {
            String uuid = action.m_Params.optString("event_uuid");
            triggerListAction(widget, uuid);
        } else {
            // Unknown action names go to the outer panel listener, so this panel only intercepts
            // the six ticket actions above.
            widgetListener.onAction(widget, action);
        }
    }
	

	/**
	 * Looks up the content panel JSON named by TicketPanelType. When no config is loaded, null
	 * content data is passed to the constructor.
	 */
	public static TicketWidgetsHomePanel create(Context context, int type, WidgetsPanel.WidgetsPanelListener widgetsPanelListener, Object param) {
		
		Configs.Config config = Configs.getInstance().getConfig();
		
		String panelName = TicketPanelType.getPanelName(type);
		
		JSONObject object = (config != null) ? config.getContentPanel(panelName) : null;
		return new TicketWidgetsHomePanel(context,
						                  panelName,
						                  object,
						                  type,
						                  widgetsPanelListener,
						                  param);
	}
	
	
    /**
     * Image widget shown only while signed in
     */
    private class TicketSignedInImage extends Widget.ImageWidget
    {
        /**
         * An image widget whose visibility follows the account email on every update: shown when
         * one is set, gone when it is null.
         */
        public TicketSignedInImage (Context context) {
            super(context);
            CyneTorLog.d(this, "TicketSignedInImage");
        }

        @Override
        public void update() {
            super.update();
            // Runs after super.update, so this visibility overrides whatever the base update set.
            updateVisibiliti(isLoggedIn());
        }
        
        /**
         * Sets VISIBLE when signed in, or GONE, which also frees the widget's layout space.
         */
        protected void updateVisibiliti(boolean isLoggedIn) {
            setVisibility(isLoggedIn ? VISIBLE : GONE);
        }
    }

	
    /**
     * Ticket Account Widget
     */
    private class TicketAccount extends Widget.TextWidget
    {
        public TicketAccount (Context context) {
            super(context);
            CyneTorLog.d(this, "TicketAccount Called");
        }

        /**
         * Appends the email only when one exists. When signed out, the text stays as super.update
         * left it from the widget data.
         */
        @Override
        public void update() {
            super.update();
            String tmAuthEmail = Tickets.getInstance().getTMUserEmail();
            if (tmAuthEmail != null) {
                setText("Account: " + tmAuthEmail);
            }
        }
    }

	
    /**
     * Adds nothing to TicketSignedInImage, so the scan image is shown only while an account email
     * is set.
     */
    private class TicketScan extends TicketSignedInImage
    {
        public TicketScan(Context context) {
            super(context);

        }
        
    }

	
	/**
	 * An event tile: a background image, an event title bottom-right, a red count badge with
	 * corner triangles top-right, and a spinner shown while ticket data loads. The "event_uuid"
	 * from its data selects which GameEvent's tickets are counted.
	 */
	private class Event extends Widget{
        /**
         * Last count computed by updateTicketsContent. triggerListAction reads it to decide
         * whether to open the list.
         */
        private int mTicketsCount;
        private boolean mUpdateCount;
        private String mUuid;
        protected RoundedCornerControl m_BackPanel;
        protected int m_OutsideGutterX = 15;
        protected int m_BackPanelRadius = 5;
        protected int m_OuterGutterX = 10;
        protected int m_OuterGutterY = 10;
        /**
         * Fraction of the widget width used as a side margin, replaced by "gutter-ratio" from the
         * data when that is positive.
         */
        protected double mGutterRatio = 0.05;
        
        protected int m_TitlePadding = 10;
        protected TextView m_TitleView;
        protected ProgressBar m_CountProgress;
        
        protected Widget.ImageWidget mBackground;
        
        protected TextView m_CountView;
        protected RoundedCornerControl m_CountBackPanel;
        protected CornerTriangleControl m_CountEdges;
        
        public Event(Context context) {
            super(context);

            mBackground = new ImageWidget(context);
            this.addView(mBackground);
            
            // The badge background uses a vertical-looking gradient and rounds only two opposite
            // corners, while CornerTriangleControl fills the other two corners, top-left and
            // bottom-right.
            m_CountBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0xFFFF0000);
            m_CountBackPanel.setGradientColors(0xFFBA0000, 0xFF870000);
            m_CountEdges = CornerTriangleControl.create(this, 0xFF44080A, 0, CornerTriangleControl.Corners.TOP_LEFT | CornerTriangleControl.Corners.BOTTOM_RIGHT);
            m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);
        
            m_CountView = Utils.Label.create(this, "", 16, 0xFFFFFFFF, Font.Style.Regular);
            m_TitleView = Utils.Label.create(this, "", 16, 0xFF191919, Font.Style.Thin, Gravity.RIGHT, false);
        
            m_CountProgress = Utils.Progress.create(this);
        }
        
        @Override
        public void setData(JSONObject contentData, String envUrl, double baseWidth, double baseHeight, ActionListener actionListener) {
            super.setData(contentData, envUrl, baseWidth, baseHeight, actionListener);
            
            mUuid = contentData.optString("event_uuid");
            // The value is read and stored but not used elsewhere in this class.
            mUpdateCount = contentData.optBoolean("check_count");
            mBackground.setData(contentData, envUrl, baseWidth, baseHeight, actionListener);
            
            // optDouble returns NaN for a missing key, and NaN > 0 is false, so the 0.05 default
            // survives. With the default, a 320 px wide widget gets a 16 px margin on each side.
            double ratio = contentData.optDouble("gutter-ratio");
            if (ratio > 0) mGutterRatio = ratio;
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            super.doLayout(contentWidth, contentHeight);

            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            
            // The two inner gutters are scaled through Screen helpers, while the outside gutter
            // comes from the ratio of the real view width.
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int outsideGutterX = (int) (getWidth() * mGutterRatio);
            int rounding = Screen.ddpX(m_BackPanelRadius);
           
            x += outsideGutterX;
            w = Math.max(w - outsideGutterX * 2, 0);

            // Measuring with 0, 0 (UNSPECIFIED specs) gives the labels their natural text size,
            // which then sizes the badge.
            m_TitleView.measure(0, 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            {
                m_CountView.measure(0, 0);
                // The badge is the text size plus one corner radius on each side. For example,
                // 80x20 text with a 5 px radius gives 90x30, countH / 4 is 7, so countX = x + w -
                // 83 and the badge overhangs the inset area by 7 px on the right.
                int countW = m_CountView.getMeasuredWidth() + rounding * 2;
                int countH = m_CountView.getMeasuredHeight() + rounding * 2;
                int countX = x + w - countW + countH / 4;
                
                m_CountBackPanel.layout(countX, y, countX + countW, y + countH);
                m_CountView.layout(countX + rounding, y + rounding, (countX + countW) - rounding, (y + countH) - rounding);
                
                m_CountEdges.setTriangleHeight(countH / 4);
                // The triangle layer starts countH / 4 left of the badge and extends countH / 4
                // below it, so the triangles stick out past the badge corners by that height.
                m_CountEdges.layout(countX - countH / 4, y, countX + countW, y + countH + countH / 4);
            
                // Everything below the badge is shifted down by a quarter of the badge height, so
                // the badge overlaps the top edge of the background. In the example the background
                // starts 7 px lower.
                y += countH / 4;
                h -= countH / 4;
            }
        
            // The background spans the full content width, ignoring the outside gutter, and the
            // title sits m_TitlePadding above its bottom edge inside the gutter.
            mBackground.layout(0, y, contentWidth, contentHeight);
            m_TitleView.layout(m_TitlePadding + x, contentHeight - titleH - m_TitlePadding, x + w - m_TitlePadding, contentHeight - m_TitlePadding);
        
            
            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);
            y += outerGutterY;
            h = Math.max(h - outerGutterY * 2, 0);

            // The spinner is measured exactly at twice each inner gutter and placed at the
            // top-right of the doubly inset area, inside the background.
            m_CountProgress.measure(View.MeasureSpec.makeMeasureSpec(outerGutterX * 2, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(outerGutterY * 2, View.MeasureSpec.EXACTLY));
            int progressBarWidth = m_CountProgress.getMeasuredWidth();
            int progressBarHeight = m_CountProgress.getMeasuredHeight();
            int progressBarX = x + w - progressBarWidth;
            m_CountProgress.layout(progressBarX, y, progressBarX + progressBarWidth, y + progressBarHeight);
        }
        
        @Override
        public void update() {
            super.update();
            mBackground.update();
            updateTicketsContent();
        }
        

        public void updateTicketsContent() {
            // status 2: tickets are still refreshing
            boolean loading = (Tickets.getInstance().getStatus() == DataActivity.Status.Loading);
            // An event not yet present in GameEvents is treated like loading, so the spinner stays
            // visible and the count stays 0 until a matching event appears.
            GameEvents.GameEvent event = getEventByUuid(mUuid);
            if (event == null) loading = true;
            int count = 0;
            if (!loading) {
                // The badge count is the sum of VALID and DISABLED tickets of this panel's type
                // for the event. Other ticket states are not counted.
                count = Tickets.getInstance().getTicketsCount(m_TicketType, event, com.cynetor.vncore.data.tickets.Tickets.Ticket.TicketState.VALID, true);
                count += Tickets.getInstance().getTicketsCount(m_TicketType, event, com.cynetor.vncore.data.tickets.Tickets.Ticket.TicketState.DISABLED, true);
            }
            
            // Falls back to the raw UUID as the title when the event is missing or has an empty
            // short name.
            m_TitleView.setText((event != null && event.getShortName().length() > 0) ? event.getShortName() : mUuid);

            String title = "";
            switch (m_TicketType) {
            case Tickets.Ticket.Type.Game:
            	// Plural only above one, so a count of 1 reads "1 Ticket". A count of 0 never
            	// shows, because the badge is hidden below.
            	if ( count > 1 )
            		title = "Tickets";
            	else
            		title = "Ticket";
            	break;
            case Tickets.Ticket.Type.Park:
            	if ( count > 1 )
            		title = "Passes";
            	else
            		title = "Pass";
            	break;
            }

            // Only types 1 and 2 write the count text. For other types the label keeps its previous
            // text, which starts empty.
            if (m_TicketType == Tickets.Ticket.Type.Game || m_TicketType == Tickets.Ticket.Type.Park) {
                m_CountView.setText(count + " " + title);
            }
            mTicketsCount = count;
            // The text, triangles and badge background are hidden together whenever the count is
            // zero, including while loading, since count stays 0 then.
            int visability = count > 0 ? VISIBLE : GONE;
            m_CountView.setVisibility(visability);
            m_CountEdges.setVisibility(visability);
            m_CountBackPanel.setVisibility(visability);
            
            m_CountProgress.setVisibility(loading ? VISIBLE : GONE);

        }
        
        public int getTicketsCount(){
        	return mTicketsCount;
        }
    }

	
    /**
     * A promo tile with a full-frame background and a sign-in image. The sign-in image is placed
     * over the "tickets_signin" action's area and shown only while signed out.
     */
    private class TicketsTout extends Widget
    {
        Widget.ImageWidget mBackground;

        Widget.ImageWidget mSignInView;

        public TicketsTout(Context context) {
            super(context);
            mBackground = new ImageWidget(context);
            mSignInView = new ImageWidget(context);
            
            addView(mBackground);
            addView(mSignInView);
        }
        
        @Override
        protected void layoutInFrame(final int x, final int y, final int w, final int h) {
            mBackground.layout(x, y, x + w, y + h);
            
            // Without a "tickets_signin" action in the data, the sign-in view is left unplaced.
            WidgetAction action = getAction("tickets_signin");
            if (action != null) {
                WidgetHelper.fitWidgetToAction(mSignInView, action);
            }
        }
        
        @Override
        public void setData(JSONObject contentData, String envUrl, double baseWidth, double baseHeight, ActionListener actionListener) {
            super.setData(contentData, envUrl, baseWidth, baseHeight, actionListener);
            // The sign-in image gets its own "signin" sub-object, while the background uses the
            // whole tile data.
            mSignInView.setData((JSONObject) contentData.opt("signin"), envUrl, baseWidth, baseHeight, actionListener);
            
            mBackground.setData(contentData, envUrl, baseWidth, baseHeight, actionListener);
        }
        
        @Override
        public void update() {
            super.update();
            mSignInView.update();
            
            mBackground.update();
            // The inverse of TicketSignedInImage: the sign-in prompt is shown only while no
            // account email is set.
            mSignInView.setVisibility(isLoggedIn() ? GONE : VISIBLE);
        }
    }





    /**
     * Signed-in state throughout this panel is just whether Tickets holds a non-null account
     * email; unlink clears it.
     */
    private boolean isLoggedIn() {
        return (Tickets.getInstance().getTMUserEmail() != null);
    }
	
    protected void unlinkTMAccount() {
        cancelAlertMessageTM(Html.fromHtml("Sign out of your account?"), "Yes", "No");
    }
	
    /**
     * Only the positive button calls unlink, and both buttons cancel the dialog. The dialog title
     * is the app name resource.
     */
    protected void cancelAlertMessageTM(Spanned message, String buttonPositiveTitle, String buttonNegativeTitle) {
    	AlertDialog messageAlert  = new AlertDialog.Builder(getContext()).create();
    	messageAlert.setTitle(getResources().getString(R.string.app_name));
    	messageAlert.setMessage(message);
    	messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, buttonPositiveTitle,new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
                unlink();
    			dialog.cancel();
    		}

    	});

    	messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, buttonNegativeTitle,new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		}

    	});
    	messageAlert.show();
    }
    
	
    protected void unlink() {
        String emailTM =Tickets. getInstance().getTMUserEmail();

        if (emailTM != null) {
            // The analytics event is sent with the old email before it is cleared, because
            // afterwards the email is no longer readable. When no email is set, nothing is sent or
            // changed.
            Analytics.getInstance().send(Analytics.Categories.PROFILE, Analytics.Actions.TICKET_UNLINK_ACCOUNT, new Analytics.Property[]{new Analytics.Property(Analytics.Properties.TICKET_EMAIL, emailTM)});

            Tickets.getInstance().setTMUserEmail(null);		
        }
    }
	
    protected void linkTMAccount() {
        // A no-op when already signed in. Both the cancel and complete paths just close the popup,
        // and the listeners on Tickets refresh the widgets.
        if (!isLoggedIn()) {
            TicketsAuthPanel.Listener listener = new TicketsAuthPanel.Listener() {			
            	@Override
            	protected void onCancel(TicketsAuthPanel authPanel) {
                    closePopupPanel();
            	}
            	
            	@Override
            	protected void onComplete(TicketsAuthPanel authPanel) {
                    closePopupPanel();	
            	}
            };
			
            TicketsAuthPanel authPanel = new TicketsAuthPanel(getContext(), -1,listener);
            showPopupPanel(authPanel);
        }
    }
	
    protected void ticketPurchase(String uuid) {
        // Nothing opens when the UUID matches no loaded event.
        GameEvents.GameEvent ge = getEventByUuid(uuid);
        if (ge != null) {
            TicketsPurchaseListPanel purchasePanel = new TicketsPurchaseListPanel(getContext(), m_TicketType, ge);
            pushContentPanel(purchasePanel);
        }
    }
	
    protected void triggerListAction(Widget widget, String uuid) {
        int ticketsCount = 0;

        // Only Event widgets carry a count, so the list action from any other widget type counts
        // as zero and opens nothing.
        if (widget instanceof Event) {
            ticketsCount = ((Event)widget).getTicketsCount();
        }
		
        if (ticketsCount != 0) {
            GameEvents.GameEvent ge = getEventByUuid(uuid); // event_uuid
            if (ge != null && m_TicketType == Tickets.Ticket.Type.Park) {
            }
            
            // Reached only with a non-zero count. ge may still be null when the UUID no longer
            // matches an event, and it is passed as is.
            TicketsListPanel listPanel = new TicketsListPanel(getContext(), m_TicketType, ge );
            pushContentPanel(listPanel);
        }
    }
	
    protected void refreshTickets() {
        // Ignored while a load is running. With tickets already held, only barcodes are refreshed;
        // with none, the full list is reloaded.
        if (Tickets.getInstance().getStatus() != DataActivity.Status.Loading) {
            Tickets.List tickets =Tickets. getInstance().getList();
            if (tickets != null && tickets.size() > 0) {
                Tickets.getInstance().refreshTicketsBarcodes();
            } else {
                Tickets.getInstance().refresh();
            }
        }
    }
	
    private void scan() {
        String authEmail = Tickets.getInstance().getTMUserEmail();
        // Signed-out users get an explanation first, but Continue still leads to showPreScan, so
        // the transfer panel decides between sign-in and account creation.
        if (authEmail != null) {
            showPreScan();
        } else {
        	AlertDialog messageAlert  = new AlertDialog.Builder(getContext()).create();
        	messageAlert.setTitle("Account Required");
        	// The noun follows the ticket type: "ticket" only for Game, "pass" for every other
        	// type.
        	messageAlert.setMessage("You must sign into Northfield" + '\u00AE' + " Arena Ticket Account or create a new account to add your " + (m_TicketType == Tickets.Ticket.Type.Game ? "ticket" : "pass") + ".");
        	messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.cancel();
        		}

        	});

        	messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Continue",new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.cancel();
                    showPreScan();
        		}

        	});
        	messageAlert.show();
        	
        }
    }

    private void showPreScan() {
        TicketsAcceptTransferPanel.Listener listener = new TicketsAcceptTransferPanel.Listener() {
            
            @Override
            protected void onComplete(TicketsAcceptTransferPanel authPanel) {
                int result = authPanel.getResult();
                // Routes the choice made on the transfer panel: an existing account scans
                // directly, SignIn and Create go through the auth panel, and any other result
                // cancels and clears the launch URL.
                switch (result) {
                case TicketsAcceptTransferPanel.Result.Existing:
                    doScan();
                    break;
                case TicketsAcceptTransferPanel.Result.SignIn:
                    doScanSignInPopup();
                    break;
                case TicketsAcceptTransferPanel.Result.Create:
                    doScanCreate();
                    break;
                default:
                    doScanCancel();
                    break;
                }
            }
        };
		
        // Shown as a popup, so the later auth steps use replacePopupPanel to swap it out, and
        // doScan closes it.
        TicketsAcceptTransferPanel sendPanel = new TicketsAcceptTransferPanel(getContext(), m_TicketType, TicketsAcceptTransferPanel.PanelType.Scan, listener);
        
        showPopupPanel(sendPanel);
    }
	
    private void doScanSignInPopup() {
        String authEmail = Tickets.getInstance().getTMUserEmail();
		
        // If an account is already signed in, the user must confirm before the auth panel replaces
        // the popup; Yes proceeds to doScanSignIn.
        if (authEmail != null) {
            signInScanCancelAlertMessageTM(Html.fromHtml("Are you sure you want to sign out from your current account to accept this transfer?<br><br>" + authEmail), "Yes", "No");
        } else {
            doScanSignIn();
        }
    }
	
    private void doScanSignIn() {
        TicketsAuthPanel.Listener listener = new TicketsAuthPanel.Listener() {
            @Override
            protected void onCancel(TicketsAuthPanel authPanel) {
                closePopupPanel();
            }
            
            // Success is judged by whether an email is now set, not by the completion callback
            // alone. Without one, the popup closes and the launch URL is dropped.
            @Override
            protected void onComplete(TicketsAuthPanel authPanel) {
                String authEmail = Tickets.getInstance().getTMUserEmail();
				
                if (authEmail != null) {
                    doScan();
                } else {
                    closePopupPanel();
                    m_LaunchUrl = null;
                }
            }
        };
		
        TicketsAuthPanel authPanel = new TicketsAuthPanel(getContext(), -1, listener);
        replacePopupPanel(authPanel);
    }

    private void doScanCreate() {
        TicketsAuthPanel.Listener listener = new TicketsAuthPanel.Listener() {
            @Override
            protected void onCancel(TicketsAuthPanel authPanel) {
                closePopupPanel();
            }
			
            @Override
            protected void onComplete(TicketsAuthPanel authPanel) {
                String authEmail = Tickets.getInstance().getTMUserEmail();
				
                if (authEmail != null) {
                    doScanCreatedPopup();
                } else {
                    closePopupPanel();
                    m_LaunchUrl = null;
                }
            }
        };
		
        TicketsAuthPanel authPanel = new TicketsAuthPanel(getContext(), 2, listener);
        replacePopupPanel(authPanel);
    }
	
    private void doScanCancel() {
        closePopupPanel();
        m_LaunchUrl = null;
    }
	
    private void doScan() {
        // The popup must be closed before the scanner is pushed, so the scanner is not left under
        // the auth or transfer popup.
        closePopupPanel();
        // Results come back through m_ScanListener, which pops the content stack back to this
        // panel.
        ZXingScannerPanel scanPanel = new ZXingScannerPanel(getContext(), m_TicketType, m_ScanListener);
        pushContentPanel(scanPanel);
    }

    private void doScanCreatedPopup() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(getContext());		
    	// String.format receives no arguments here, so the text is used as it is.
    	String title = String.format("Your Northfield" + '\u00AE' + " Arena Ticket Account has been created.");
        alert.setTitle(title);
		
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                doScan();
            }
        });

        alert.show();
    }
    
    private void signInScanCancelAlertMessageTM(Spanned message, String buttonPositiveTitle, String buttonNegativeTitle) {
    	AlertDialog messageAlert  = new AlertDialog.Builder(getContext()).create();
    	messageAlert.setTitle(getResources().getString(R.string.app_name));
    	messageAlert.setMessage(message);
    	// Cancels the dialog first, then replaces the current popup with the auth panel; No only
    	// dismisses and leaves the popup open.
    	messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, buttonPositiveTitle,new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
                doScanSignIn();
    		}

    	});

    	messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, buttonNegativeTitle,new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		}

    	});
    	messageAlert.show();
    }
	
    /**
     * Receives scanner results. Each path pops the stack back to this panel, sends one analytics
     * event and shows a single OK alert.
     */
    private ZXingScannerPanel.Listener m_ScanListener = new ZXingScannerPanel.Listener() {
        @Override
        public void ticketFound(Tickets.Ticket ticket, String barcode) {
            // Popping first returns the scanner screen to this panel before the alert is shown.
            m_ContentStack.popTo(TicketWidgetsHomePanel.this);
			
            String title = "Verification failed";
            String message = "";
            String name = m_TicketType == Tickets.Ticket.Type.Game ? "ticket" : "pass";

            // A found ticket is stored in Tickets and reported as pending or complete; a null
            // ticket reuses the failure message with title "Verification failed".
            if (ticket != null) {
                if (Tickets.getInstance() != null) {
                    Tickets.getInstance().addScannedTicket(ticket);
                }
				
                if (ticket.isPending()) {
                    title = "Pending Verification";
                    message += "Your " + name + " is being verified. This process may take several hours.";
                } else {
                    title = "Verification Complete";
                    message += "Your " + name + " has been verified. You can now use it for mobile access at Northfield" + '\u00AE' + " Arena.";
                }
            } else {
                message = "We are unable to verify your " + name + ". Use your printed ticket to access Northfield" + '\u00AE' + " Arena.";
            }
            reportTicketScan(title, barcode, ticket);
			
            showAlert(title, message);
        }
		
        @Override
        public void ticketNotFound(String barcode) {
            // Pops back to this panel with a false flag, unlike the found path, which calls the
            // one-argument popTo.
            m_ContentStack.popTo(TicketWidgetsHomePanel.this, false);
			
            String title = "Verification Failed";
            String message = "We are unable to verify your " + (m_TicketType == Tickets.Ticket.Type.Game ? "ticket" : "pass") +
                ". Use your printed ticket to access Northfield" + '\u00AE' + " Arena.";
			
            reportTicketScan(title, barcode, null);

            showAlert(title, message);
        }
		
        // The alert title doubles as the analytics result value. Seat fields are added only when
        // the ticket has a seat, and the email may be null when signed out.
        private void reportTicketScan(String result, String barcode, Tickets.Ticket ticket) {
            TicketsHomePanel.AnalyticsProperties properties = new TicketsHomePanel.AnalyticsProperties();
            String email = (Tickets.getInstance() != null ? Tickets.getInstance().getTMUserEmail() : null);
			
            properties.add(Analytics.Properties.TICKET_EMAIL, email);
            properties.add(Analytics.Properties.TICKET_BARCODE, barcode);
			
            if (ticket != null) {
                Seat seat = ticket.getSeat();
				
                properties.add(Analytics.Properties.TICKET_ACCOUNT, ticket.getTicketMasterAccId());
                properties.add(Analytics.Properties.TICKET_EVENT_NAME, ticket.getEventName());
                if (seat != null) {
                    properties.add(Analytics.Properties.TICKET_SECTION, seat.getSection());
                    properties.add(Analytics.Properties.TICKET_ROW, seat.getRow());
                    properties.add(Analytics.Properties.TICKET_SEAT, seat.getSeat());
                }
            }
			
            properties.add(Analytics.Properties.TICKET_RESULT, result);
			
            Analytics.getInstance().send(Analytics.Categories.TICKETS, Analytics.Actions.TICKET_MANUAL_SCAN, properties.toArray());
        }
		
    	private void showAlert(String title, String message) {
            AlertDialog messageAlert  = new AlertDialog.Builder(getContext()).create();
            messageAlert.setTitle(title);
            messageAlert.setMessage(message);
            
            messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener() {
                    // The empty handler is enough, because the dialog closes itself after a button
                    // click.
                    public void onClick(DialogInterface dialog, int id) {}
                });
            
            messageAlert.show();
        }
	};

    /**
     * Linear search of the loaded GameEvents list that returns the first event whose UUID equals
     * the argument, or null when the list is null or nothing matches. equals with a null uuid is
     * simply false.
     */
    public static GameEvents.GameEvent getEventByUuid(String uuid) {
        GameEvents.GameEvent ge = null;
        GameEvents.List list = GameEvents.getInstance().getList();
		
        if (list != null) {
            for (Iterator<GameEvents.GameEvent> iterator = list.iterator(); iterator.hasNext();) {
                GameEvents.GameEvent event = iterator.next();
                if (event.getEventUUID().equals(uuid)) {
                    ge = event;
                    break;
                }
            }
        }
        return ge;
    }

}
