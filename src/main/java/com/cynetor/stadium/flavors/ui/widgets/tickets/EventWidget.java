/*
 * Shows an image widget with a red corner badge giving how many tickets or parking passes are held
 * for one game event, or "On Sale Now" when none are held but some are available. setData stores
 * the event UUID and ticket type from JSON. activate subscribes to the game-events and tickets
 * singletons, asks the tickets store to refresh, and redraws. Every listener callback leads to
 * updateContent, which sets the badge text and visibility. deactivate removes both listeners, so
 * it must follow each activate.
 */
package com.cynetor.stadium.flavors.ui.widgets.tickets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.RoundedCornerControl;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import org.json.JSONObject;

public class EventWidget extends Widget.ImageWidget
{
    private TextView statusView;
    private RoundedCornerControl statusBackPanel;
    private String eventUuid;
    private int ticketType;

    public EventWidget(Context context)
    {
        super(context);

        // The panel and label both start GONE, and updateContent always shows or hides them
        // together.
        statusBackPanel = RoundedCornerControl.create(this, 5, Color.RED);
        statusBackPanel.setGradientColors(0xFFBA0000, 0xFF870000);
        statusBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);
        statusBackPanel.setVisibility(View.GONE);

        statusView = Utils.Label.create(this, "", 16, Color.WHITE, Font.Style.Regular);
        statusView.setVisibility(View.GONE);
    }

    @Override
    protected void layoutInFrame(int left, int top, int width, int height)
    {
        super.layoutInFrame(left, top, width, height);

        final int padding = Screen.ddpX(5);

        // Measuring with 0 specs (UNSPECIFIED) gives the label its natural text size, so the badge
        // fits its text.
        statusView.measure(0, 0);

        int labelWidth = statusView.getMeasuredWidth() + padding * 2;
        int labelHeight = statusView.getMeasuredHeight() + padding * 2;

        // The badge sits flush with the frame's right edge. For example, text measuring 60x20 with
        // a padding of 10 gives an 80x40 badge, with the label inset by 10 on each side.
        int labelLeft = left + width - labelWidth;
        statusBackPanel.layout(labelLeft, top, labelLeft + labelWidth, top + labelHeight);
        statusView.layout(labelLeft + padding, top + padding, labelLeft + labelWidth - padding, top + labelHeight - padding);
    }

    @Override
    public void setData(JSONObject data, String interactionUrl, double ratio, double fontRatio, Widget.ActionListener listener)
    {
        super.setData(data, interactionUrl, ratio, fontRatio, listener);

        if (data != null)
        {
            // A missing key leaves the earlier value in place; ticketType stays 0 until a
            // ticket_type is seen.
            if (data.has("event_uuid"))
                eventUuid = data.optString("event_uuid");

            if (data.has("ticket_type"))
                ticketType = Tickets.Ticket.Type.fromString(data.optString("ticket_type"));
        }
    }

    @Override
    public void activate()
    {
        super.activate();

        GameEvents.getInstance().addListener(gameEventsListener);
        Tickets.getInstance().addListener(ticketsListener);
        Tickets.getInstance().refresh();
        // Fresh results arrive later through ticketsListener, which calls updateContent again.
        Tickets.getInstance().refreshAvailEvents(ticketType);

        updateContent();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        GameEvents.getInstance().removeListener(gameEventsListener);
        Tickets.getInstance().removeListener(ticketsListener);
    }

    // Listeners

    protected DataActivity.Listener gameEventsListener = new DataActivity.Listener()
    {
        @Override
        public void onStatusChanged()
        {
            updateContent();
        }
    };

    protected Tickets.Listener ticketsListener = new Tickets.Listener()
    {
        @Override
        public void onStatusChanged()
        {
            updateContent();
        }

        @Override
        public void onAvailableEventsChanged()
        {
            updateContent();
        }
    };

    // Update

    public void updateContent()
    {
        GameEvents.GameEvent event = null;
        // If no UUID was set or the event is not known yet, the badge keeps whatever state it
        // already had.
        if (eventUuid != null)
            event = GameEvents.getInstance().getEvent(eventUuid);

        if (event != null)
        {
            // status 2 means the tickets are still loading
            boolean isLoading = Tickets.getInstance().getStatus() == DataActivity.Status.Loading;

            int ticketsCount = 0;
            boolean hasAvailable = false;
            // While loading, the count stays 0 and hasAvailable stays false, so the status is null
            // and the badge is hidden.
            if (!isLoading)
            {
                int totalTickets = Tickets.getInstance().getTicketsCount(ticketType, event, Tickets.Ticket.TicketState.VALID, true);
                int invalidTickets = Tickets.getInstance().getTicketsCount(ticketType, event, Tickets.Ticket.TicketState.DISABLED, true);
                // Valid and disabled tickets are counted together, so disabled ones still show in
                // the badge.
                ticketsCount = totalTickets + invalidTickets;
                hasAvailable = Tickets.getInstance().hasAvailable(ticketType, event.getEventUUID(), false);
            }

            String ticketTypeName = "";
            if (ticketType == Tickets.Ticket.Type.Game)
            {
                // Any other ticket type leaves the name empty, so the text becomes just the number
                // and a space.
                ticketTypeName = (ticketsCount > 1 ? "Tickets" : "Ticket");
            }
            else if (ticketType == Tickets.Ticket.Type.Park)
            {
                ticketTypeName = (ticketsCount > 1 ? "Parking Passes" : "Parking Pass");
            }

            String status = null;
            // Held tickets take priority over availability. For example, 2 game tickets give "2
            // Tickets", none with availability gives "On Sale Now", and neither gives null, which
            // hides both views.
            if (ticketsCount > 0)
                status = ticketsCount + " " + ticketTypeName;
            else if (hasAvailable)
                status = "On Sale Now";
            statusView.setText(status);

            int visibility = status == null ? View.GONE : View.VISIBLE;
            statusView.setVisibility(visibility);
            statusBackPanel.setVisibility(visibility);
        }
    }
}
