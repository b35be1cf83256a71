/*
 * Shows the final summary of a scanned ticket before submission: the chosen event, then either the
 * seat or the parking lot, then a Confirm button. The constructor stores the values passed on by
 * the seat or lot selection panel. It then builds the header and a scroll view wrapping a vertical
 * layout, and fills that layout once through buildContent. Confirming formats the barcode, event
 * UUID and seat or lot into an alert. Dismissing the alert pops the content stack back to its root
 * panel.
 */
package com.cynetor.vntickets.ui.scan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.ui.controls.RoundedTextButtonControl;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vntickets.ui.TicketsHomePanel;

public class TicketScanConfirmationPanel extends ContentPanel {

    // View Controls
    protected ScrollView                    m_ContentScrollView;
    protected LinearLayout                  m_ContentLayoutView;

    // Data
    //
    protected String                        m_Barcode;
    protected int                           m_TicketType;
    protected GameEvents.GameEvent          m_GameEvent;
    /**
     * A non-null m_Seat takes precedence over m_ParkingLot in both the content and the confirm
     * message; the seat panel passes a null lot and the lots panel passes a null seat.
     */
    protected Seat                          m_Seat;
    protected String                        m_ParkingLot;

    public TicketScanConfirmationPanel(Context context, String barcode, GameEvents.GameEvent gameEvent, Seat seat, String parkingLot, int ticketType) {
        super(context);

        m_Barcode = barcode;
        m_GameEvent = gameEvent;
        m_Seat = seat;
        m_ParkingLot = parkingLot;
        m_TicketType = ticketType;

        // The header is laid out by doLayout above the scroll view, using its m_ContentHeight
        // scaled through Screen.ddpY.
        m_HeaderBar = HeaderBar.create(this, "Scan Details");

        m_ContentScrollView = new ScrollView(getContext());
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        // Only horizontal padding is applied; vertical space between rows comes from the
        // ListItem.Spacing views added in buildContent.
        m_ContentLayoutView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);

        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        // Content is built once here rather than on activate, so it reflects only the values given
        // to the constructor.
        buildContent();
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0, y = 0, w = contentWidth, h = contentHeight;

        // Header View
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        // Clamped at zero so a header taller than the panel cannot give the scroll view a negative
        // height.
        h = Math.max(h - headerBarHeight, 0);

        // Content View
        m_ContentScrollView.layout(x, y, x + w, y + h);
        // A width that is exactly the panel width and a height spec of 0 (UNSPECIFIED) let the
        // layout report its full natural height, which the scroll view then scrolls over.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        // Coordinates are relative to the scroll view, its parent, so the layout starts at 0,0
        // rather than below the header.
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }

    private void buildContent() {
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
        Utils.Label.create(m_ContentLayoutView, "Ticket for:", 22, -15132391, Font.Style.Book, Gravity.LEFT, true);
        TicketsHomePanel.EventListItemView view;
        // The event card is added only when an event was supplied; the label above it is shown
        // either way.
        if (m_GameEvent != null) {
            view = new UpcommingEvent(getContext(), null);
            m_ContentLayoutView.addView(view);
            // The card is filled after it is added; the ticket type travels with the event inside
            // GameEventItem.
            view.update(new GameEventItem(m_GameEvent, m_TicketType));
        }
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 20));

        // Seat or ParkingLot boundary
        if (m_Seat != null) {
            Utils.Label.create(m_ContentLayoutView, "Seat:", 22, -15132391, Font.Style.Book, Gravity.LEFT, true);
            Utils.Label.create(m_ContentLayoutView, m_Seat.toMultiLineString(), 32, -8421505, Font.Style.Book, Gravity.LEFT, true);
        } else {
            Utils.Label.create(m_ContentLayoutView, "Parking Lot:", 22, -15132391, Font.Style.Book, Gravity.LEFT, true);
            ParkLotConfListItemView parkLotView = new ParkLotConfListItemView(getContext(), null);
            // Reuses the lots panel's row data type, so the chosen lot renders like a row of that
            // list, minus its arrow.
            parkLotView.update(new TicketScanLotsPanel.ParkLotListItemView.Item(m_ParkingLot));
            m_ContentLayoutView.addView(parkLotView);
        }
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 20));

        // Confirm button view
        m_ContentLayoutView.addView(new RoundedTextButtonControl(getContext(), "Confirm", 24, -1, -16678733, m_ConfirmClickListener));
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 20));
    }

    protected View.OnClickListener m_ConfirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // TODO: Call server API here
            String txt;

            // For example, a lot named Blue Lot 1 gives "parking lot:Blue Lot 1", and a seat gives
            // its UUID after "seat_uuid: ".
            txt = (m_Seat != null) ? "seat_uuid: " + m_Seat.getSeatUuid() : "parking lot:" + m_ParkingLot;
            // With barcode 123 and event UUID abc, the message reads "barcode:123",
            // "event_uuid:abc" and the seat or lot text, on three lines.
            String msg = String.format("barcode:%s\nevent_uuid:%s\n%s", m_Barcode, m_GameEvent.getEventUUID(), txt);
            showAlert("Call server API", msg);

        }
    };

    private void showAlert(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Instruct to pop to the Root Panel
                m_ContentStack.popToRoot();
            }
        });
        alert.show();
    }

    /**
     * Event card variant with no outer horizontal gutter, so it lines up with the 20-unit padding
     * of the content layout.
     */
    private static class UpcommingEvent extends TicketsHomePanel.UpcomingEventView {
        public UpcommingEvent(Context context, OnClickListener listner) {
            super(context, listner);
            m_OutsideGutterX = 0;
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            super.update(data);
            // The countdown parts and arrow are hidden after the base update so that update cannot
            // make them visible again; the card is built with no click listener.
            m_CountEdges.setVisibility(View.GONE);
            m_CountBackPanel.setVisibility(View.GONE);
            m_CountView.setVisibility(View.GONE);
            m_ArrowView.setVisibility(View.GONE);
        }
    }

    /**
     * Carries the event and ticket type to the card; here it is handed straight to view.update
     * rather than to a list adapter.
     */
    private class GameEventItem extends TicketsHomePanel.EventListItemView.Item {

        public GameEventItem(GameEvents.GameEvent ge, int ticketType) {
            super(ge, ticketType);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener l) {
            return null;
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * Lot row variant with no outer horizontal gutter and no arrow, used as a read-only display of
     * the chosen lot.
     */
    private static class ParkLotConfListItemView extends TicketScanLotsPanel.ParkLotListItemView {
        public ParkLotConfListItemView(Context context, OnClickListener listner) {
            super(context, listner);
            m_OutsideGutterX = 0;
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            super.update(data);
            // Hidden after super.update, matching the order used by the event card variant.
            m_ArrowView.setVisibility(View.GONE);
        }
    }
}
