/*
 * Lists upcoming game events so the operator can pick the event a scanned ticket belongs to.
 * activate rebuilds the list from the GameEvents singleton each time the panel becomes active,
 * handing the items to a ListViewAdapter. onClick expects a tapped row's tag to be a GameEvent.
 * The ticket type fixed at construction then decides whether the seat picker or the parking lot
 * picker is pushed next. The barcode and ticket type are forwarded unchanged to either one.
 */
package com.cynetor.vntickets.ui.scan;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vntickets.ui.TicketsHomePanel;

public class TicketScanEventsPanel extends ContentPanel implements View.OnClickListener {

    // View Controls
    protected TextView                      m_InfoView;
    protected ListViewAdapter               m_ListAdaptor;
    protected ListView                      m_ListView;

    // Data
    //
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
    protected String                        m_Barcode;
    protected int                           m_TicketType;

    public TicketScanEventsPanel(Context context, String barcode, int ticketType) {
        super(context);

        m_Barcode = barcode;
        m_TicketType = ticketType;

        m_HeaderBar = HeaderBar.create(this, "All Events");

        m_InfoView = Utils.Label.create(this, "Choose an event for this ticket", 22, -15132391, Font.Style.Book, Gravity.LEFT, true);

        m_ListAdaptor = new ListViewAdapter(getContext(), 6);
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        addView(m_ListView);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0, y = 0, w = contentWidth, h = contentHeight;

        // Header View
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        h = Math.max(h - headerBarHeight, 0);

        // Info view
        int infoViewGutterX = Screen.ddpX(10);
        int infoViewGutterY = Screen.ddpY(10);
        // The label may use at most the width minus a gutter on each side; the 0 height spec lets
        // it take its natural height.
        m_InfoView.measure(MeasureSpec.makeMeasureSpec(w - infoViewGutterX * 2, MeasureSpec.AT_MOST), 0);
        int infoW = m_InfoView.getMeasuredWidth();
        int infoH = m_InfoView.getMeasuredHeight();
        x += infoViewGutterX; y += infoViewGutterY;
        m_InfoView.layout(x, y, x + infoW, y + infoH);
        // x is restored so the list spans the full width; with h=1000, a 10px gutter and a 30px
        // label, the list gets 960px starting 40px below the header.
        x -= infoViewGutterX; y += infoH; h -= infoViewGutterY + infoH;

        // List view
        m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x + w, y + h);
    }

    @Override
    public void activate() {
        super.activate();
        // Rebuilding on every activate refreshes the list from the current GameEvents data,
        // including when this panel becomes active again.
        buildContent();
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    protected void buildContent() {
        GameEvents.List gameEvents = GameEvents.getInstance().getList();
        // A null list is treated as empty, leaving only the trailing spacing row.
        int gameEventsCount = (gameEvents != null) ? gameEvents.size() : 0;

        // Build data content
        m_ContentList.clear();

        // Add Upcoming games to the Data listview content
        //
        for (int i = 0; i < gameEventsCount; i++) {
            GameEvents.GameEvent gameEvent = gameEvents.get(i);
            // Events that are not upcoming are skipped, so they cannot be chosen for a ticket.
            if (gameEvent.isUpcomming()) {
                m_ContentList.add(new UpcommingEvent.Item(gameEvent, m_TicketType));
            }
        }
        // Trailing spacing keeps the last event row clear of the list's bottom edge.
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));

        m_ListAdaptor.Update(m_ContentList);
        m_ListAdaptor.notifyDataSetChanged();
        // Lays the panel out again after the adapter has new content.
        doLayout();
    }

    @Override
    public void onClick(View v) {
        // Item View click
        //
        Object oTag = v.getTag();
        if (oTag != null && oTag instanceof GameEvents.GameEvent) {
            GameEvents.GameEvent gameEvent = (GameEvents.GameEvent) oTag;

            // Push the corresponding panel based on the ticket type
            ContentPanel contentPanel = (m_TicketType == Tickets.Ticket.Type.Game)
                    ? new TicketScanSeatPanel(getContext(), gameEvent, m_TicketType, m_Barcode)
                    : new TicketScanLotsPanel(getContext(), gameEvent, m_TicketType, m_Barcode);
            pushContentPanel(contentPanel);
        }
    }

    /**
     * Row variant for this list: the countdown parts are hidden but the arrow is forced visible,
     * since rows here are tappable.
     */
    private static class UpcommingEvent extends TicketsHomePanel.UpcomingEventView {

        public UpcommingEvent(Context context, OnClickListener listner) {
            super(context, listner);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            super.update(data);
            m_CountEdges.setVisibility(View.GONE);
            m_CountBackPanel.setVisibility(View.GONE);
            m_CountView.setVisibility(View.GONE);
            m_ArrowView.setVisibility(View.VISIBLE);
        }

        /**
         * Data item whose create builds an UpcommingEvent row wired to the listener the adapter
         * passes in.
         */
        private static class Item extends TicketsHomePanel.EventListItemView.Item {

            public Item(GameEvents.GameEvent ge, int ticketType) {
                super(ge, ticketType);
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener l) {
                return new UpcommingEvent(context, l);
            }

            @Override
            public int getType() {
                return 2;
            }
        }
    }
}
