/*
 * Reuses the shared SeatPanel to pick a seat during a ticket scan and sends the picked seat to the
 * confirmation panel. The constructor keeps the barcode, event and ticket type, replaces the
 * header's back listener, and relabels the save button as Continue with its own listener. Continue
 * proceeds only once the inherited m_Seat is set. It then builds TicketScanConfirmationPanel with
 * a null parking lot.
 */
package com.cynetor.vntickets.ui.scan;

import android.content.Context;
import android.view.View;

import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.panels.SeatPanel;

public class TicketScanSeatPanel extends SeatPanel {

    // Data
    //
    protected String                        m_Barcode;
    protected int                           m_TicketType;
    protected GameEvents.GameEvent          m_GameEvent;

    public TicketScanSeatPanel(Context context, GameEvents.GameEvent gameEvent, int ticketType, String barcode) {
        super(context, null);

        m_Barcode = barcode;
        m_GameEvent = gameEvent;
        m_TicketType = ticketType;

        ((ContentPanel.WidgetHeaderBar) m_HeaderBar).backBtnListener = m_CancelClickListener;

        // Please Confirm Hint/Label
        m_TitleText.setText("Please confirm the ticket seat location.");

        // Continue button
        m_SaveButtonView.setTitle("Continue");
        // The button's listener is replaced, so Continue runs m_ContinueToConfirmClickListener
        // instead of the base panel's own handler.
        m_SaveButtonView.setOnClickListener(m_ContinueToConfirmClickListener);
    }

    /**
     * Assigned before the constructor body runs because field initializers run right after super,
     * so it is set when handed to the header above.
     */
    protected CancelListener m_CancelClickListener = new CancelListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Go to the ticket scan confirmation panel
     */
    protected View.OnClickListener m_ContinueToConfirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // m_Seat comes from SeatPanel; while it is null, tapping Continue does nothing.
            if (m_Seat != null) {
                // Push Confirmation Panel to the View Stack
                TicketScanConfirmationPanel confPanel = new TicketScanConfirmationPanel(getContext(), m_Barcode,
                        m_GameEvent, m_Seat, null, m_TicketType);
                // The barcode, event and ticket type collected on earlier panels are forwarded
                // unchanged.
                pushContentPanel(confPanel);
            }
        }
    };

}
