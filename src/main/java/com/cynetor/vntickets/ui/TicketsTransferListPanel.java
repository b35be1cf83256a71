/*
 * Lists the transferable tickets of one type for one event. Each row has a check mark the user
 * toggles, and the checked tickets are handed to TicketsTransferPanel. The rows are rebuilt from
 * Tickets on every activate, merging the VALID and DISABLED lists and skipping tickets whose
 * canTransfer is false. Each toggle in a TicketTransferItemView calls back into
 * updateTransferButton, which enables the transfer button only while at least one row is checked.
 * When the transfer panel reports completion, the stack is popped to the panel just below this
 * one.
 */
package com.cynetor.vntickets.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.ButtonControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.ui.core.ListViewAdapter;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vntickets.R;

public
class TicketsTransferListPanel
        extends ContentPanel {
        
    /**
     * Event and ticket type are fixed at construction, and every rebuild of the list queries
     * Tickets with them.
     */
    private GameEvents.GameEvent event;
    private int ticketType;
    private ScrollView contentScrollView;
    private LinearLayout contentLayoutView;
    private ButtonControl transferButton;
    
    public
    TicketsTransferListPanel( Context context, GameEvents.GameEvent event, int ticketType ) {
        super( context );
        
        this.event = event;
        this.ticketType = ticketType;
        
        String headerTitle = null;
        // Only Game and Park get a title; any other type leaves the header title null.
        switch (ticketType) {
            case Tickets.Ticket.Type.Game:
                headerTitle = "Event Tickets";
                break;
                
            case Tickets.Ticket.Type.Park:
                headerTitle = "Parking Passes";
                break;
            }
            
        m_HeaderBar = ContentPanel.HeaderBar.create( this, headerTitle );
        
        contentScrollView = new ScrollView( getContext() );
        contentLayoutView = new LinearLayout( getContext() );
        contentLayoutView.setLayoutParams( new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT ) );
        contentLayoutView.setOrientation( LinearLayout.VERTICAL );
        contentLayoutView.setBackgroundColor( m_BackgroundColor );
        contentScrollView.addView( contentLayoutView );
        addView( contentScrollView );
        }
        
    /**
     * Gives the header its scaled height at the top and the scroll view the rest, clamped at 0.
     * The content column is measured with a height spec of 0 (UNSPECIFIED), so it takes the full
     * height of its rows and can scroll inside the scroll view.
     */
    @Override
    protected
    void doLayout( int contentWidth, int contentHeight ) {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;
        
        int headerH = Screen.ddpY( m_HeaderBar.m_ContentHeight );
        m_HeaderBar.layout( x,y,x + w,y + headerH );
        y += headerH;
        h = Math.max( h - headerH, 0 );
        
        contentScrollView.layout( x,y,x + w,y + h );
        
        contentLayoutView.measure(
                View.MeasureSpec.makeMeasureSpec( w, View.MeasureSpec.EXACTLY ), 0 );
        contentLayoutView.layout( 0,0,w,contentLayoutView.getMeasuredHeight() );
        }
        
    /**
     * Rebuilding on every activation makes the list show what Tickets holds each time the panel is
     * shown. updateTransferButton must follow buildContent: all new rows start unchecked, so it
     * leaves the button disabled.
     */
    @Override
    public
    void activate() {
        super.activate();
        
        buildContent();
        updateTransferButton();
        }
        
    @Override
    public
    void deactivate() {
        super.deactivate();
        }
        
    private
    void buildContent() {
        // Clears the previous rows so that repeated activations do not stack duplicates.
        contentLayoutView.removeAllViews();
        
        contentLayoutView.addView( new TicketsListPanel.TicketsListHeadingView( getContext(),ticketType,event ) );
        
        Configs.ConfigImageSpec sponsorsSpec = event.getSponsorBar();
        if ((sponsorsSpec != null) && (sponsorsSpec.getData() != null)) {
            contentLayoutView.addView( new TicketsListPanel.SponsorsView( getContext(),sponsorsSpec ) );
            }
        contentLayoutView.addView( new ListItem.Spacing( getContext(),20 ) );
        
        // get the list of this type of tickets
        Tickets.List validList = Tickets.getInstance().getTicketsList( ticketType,event,Tickets.Ticket.TicketState.VALID, false );
        Tickets.List disabledList = Tickets.getInstance().getTicketsList( ticketType,event,Tickets.Ticket.TicketState.DISABLED, false );
        validList.addAll( disabledList );
        
        // build the list display
        
        // heading
        String label = null;
        // The singular or plural label is based on the size of the merged list, which also counts
        // tickets that canTransfer later skips. With 3 tickets of which only 1 is transferable,
        // the heading still says Tickets.
        switch (ticketType) {
            case Tickets.Ticket.Type.Game:
                label = validList.size() > 1 ? "Tickets" : "Ticket";
                break;
                
            case Tickets.Ticket.Type.Park:
                label = validList.size() > 1 ? "Parking Passes" : "Parking Pass";
                break;
            }
            
        // Counts only the rows actually added. It decides where the one-time heading goes before
        // the first row, and whether the buttons or the empty message are shown.
        int validCount = 0;
        
        // items
        for (Tickets.Ticket ticket : validList) {
            if (!ticket.canTransfer())
                continue;
                
            if (validCount == 0) {
                contentLayoutView.addView( new TicketsListPanel.TextListItemView( getContext(),
                        String.format( "SELECT %s TO TRANSFER",label.toUpperCase() ), Gravity.CENTER_HORIZONTAL,0xFF7f7f7f ) );
                contentLayoutView.addView( new ListItem.Spacing( getContext(),5 ) );
                }
            // Rows start unchecked, so nothing is selected after a rebuild.
            contentLayoutView.addView( new TicketTransferItemView( getContext(),ticket,ticketType,false ) );
            ++validCount;
            }
            
        if (validCount > 0) {
            // transfer button
            String buttonText = null;
            int buttonTextSize = 15;
            switch (ticketType) {
                case Tickets.Ticket.Type.Game:
                    buttonText = "Transfer Tickets";
                    break;
                    
                case Tickets.Ticket.Type.Park:
                    buttonText = "Transfer Parking Pass";
                    break;
                }
            // Falls back to the ticket wording for types other than Game and Park.
            buttonText = buttonText != null ? buttonText : "Transfer Tickets";
            contentLayoutView.addView( new ListItem.Spacing( getContext(),20 ) );
            
            // The transfer button is kept in a field so that updateTransferButton can enable or
            // disable it. The Cancel button below it just closes the panel.
            contentLayoutView.addView(
                    transferButton = new ButtonControl( getContext(),buttonText,
                            new View.OnClickListener() {
                                @Override
                                public
                                void onClick( View view ) {
                                    transfer();
                                    }
                                },buttonTextSize ) );
                                
            // cancel button
            contentLayoutView.addView( new ListItem.Spacing( getContext(),5 ) );
            contentLayoutView.addView(
                    new ButtonControl( getContext(),"Cancel",
                            new View.OnClickListener() {
                                @Override
                                public
                                void onClick( View view ) {
                                    closePanel();
                                    }
                                },buttonTextSize ) );
            }
        else {
            // When no ticket can be transferred, the message uses the lower-case label. For
            // example, two non-transferable passes give "You have no parking passes."
            String emptyString = String.format( "You have no %s.", label.toLowerCase() );
            contentLayoutView.addView( new TicketsListPanel.TextListItemView( getContext(),
                    emptyString,Gravity.CENTER_HORIZONTAL,0xFF7f7f7f ) );
            contentLayoutView.addView( new ListItem.Spacing( getContext(),5 ) );
            }
          
        contentLayoutView.addView( new ListItem.Spacing( getContext(),20 ) );
        }
        
    /**
     * Enables the transfer button if any TicketTransferItemView among the content rows is checked.
     * The null check covers the case where no build has added a transfer button.
     */
    private
    void updateTransferButton() {
        boolean transferEnabled = false;
        int childCount = contentLayoutView.getChildCount();
        for (int jj=0; jj<childCount; jj++) {
            View childView = contentLayoutView.getChildAt( jj );
            if (childView instanceof TicketTransferItemView) {
                TicketTransferItemView trView = (TicketTransferItemView)childView;
                if (trView.isSelected != false)
                    transferEnabled = true;
                }
            }
            
        if (transferButton != null)
            transferButton.setButtonEnabled( transferEnabled );
        }
        
    /**
     * Collects the checked tickets in on-screen order and pushes a TicketsTransferPanel with them.
     * With none checked nothing is pushed; the button is disabled in that state.
     */
    private
    void transfer() {
        Tickets.List transferList = new Tickets.List();
        // accumulate the tickets to transfer
        int childCount = contentLayoutView.getChildCount();
        for (int jj=0; jj<childCount; jj++) {
            View childView = contentLayoutView.getChildAt( jj );
            if (childView instanceof TicketTransferItemView) {
                TicketTransferItemView trView = (TicketTransferItemView)childView;
                if (trView.isSelected != false)
                    transferList.add( trView.ticket );
                }
            }
            
        // kick off the transfer
        if (transferList.size() > 0) {
            pushContentPanel(
                    new TicketsTransferPanel( getContext(), ticketType, transferList,
                            new TicketsTransferPanel.Listener() {
                                @Override
                                protected
                                void onComplete( com.cynetor.vntickets.ui.TicketsTransferPanel trPanel ) {
                                    ContentPanelStack stack = getContentPanelStack();
                                    // count is this panel's own index, so popTo receives the index
                                    // of the panel directly below it. Example: with this list at 2
                                    // and the transfer panel at 3, popTo gets 1.
                                    int count = stack.getPanelIndex( TicketsTransferListPanel.this );
                                    stack.popTo( count - 1,true );
                                }
                            } ) );
        }
    }
    
    /**
     * Row that pairs a check-mark icon with the seat or parking item view of one ticket. As a
     * non-static inner class it calls the enclosing panel's updateTransferButton whenever its
     * selection changes.
     */
    private
    class TicketTransferItemView
            extends BaseView {
        private Tickets.Ticket ticket;
        private int ticketType;
        private boolean isSelected;
        private ImageView checkMarkView;
        private ListViewAdapter.ListItemView ticketView;
        private int leftGutterX = 10;
        
        /**
         * Given both to the inner ticket view and to the row itself, so a tap on either toggles
         * the selection.
         */
        private
        View.OnClickListener ticketClickListener = new View.OnClickListener() {
            @Override
            public
            void onClick( View view ) {
                setIsSelected( !isSelected );
                }
            };
            
        public
        TicketTransferItemView( Context context, Tickets.Ticket ticket, int ticketType, boolean isSelected ) {
            super( context );
            
            this.ticket = ticket;
            this.ticketType = ticketType;
            this.isSelected = isSelected;
            
            checkMarkView = Utils.Icon.create( this, this.isSelected
                    ? R.drawable.checkmark_icon2_32x32_on : R.drawable.checkmark_icon2_32x32_off );
                    
            switch (this.ticketType) {
                case Tickets.Ticket.Type.Game:
                    ticketView = new TicketsListPanel.SeatListItemView( getContext(),ticket, ticketClickListener,false );
                    break;
                    
                case Tickets.Ticket.Type.Park:
                    ticketView = new TicketsListPanel.ParkListItemView( getContext(), ticket, ticketClickListener,false );
                    break;
                }
                
            addView( ticketView );
            
            setOnClickListener( ticketClickListener );
            }
            
        /**
         * The row takes the width from the spec as given. The ticket view gets what is left after
         * the left gutter and the check mark, and the row takes the ticket view's height. Example:
         * 1080 wide, a 30 gutter and a 96 check mark give a ticket view exactly 954 wide.
         */
        @Override
        protected
        void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
            int contentW = View.MeasureSpec.getSize( widthMeasureSpec );
            
            int gutterX = Screen.ddpX( leftGutterX );
            int w = contentW - gutterX;
            checkMarkView.measure( 0,0 );
            w -= checkMarkView.getMeasuredWidth();
            ticketView.measure( View.MeasureSpec.makeMeasureSpec( w, View.MeasureSpec.EXACTLY ), 0 );
            
            int contentH = ticketView.getMeasuredHeight();
            
            setMeasuredDimension( contentW, contentH );
            }
            
        /**
         * The check mark sits at the gutter, centred vertically in the row. The ticket view starts
         * right after it at the top, so with the width from onMeasure its right edge meets the
         * row's right edge.
         */
        @Override
        protected
        void doLayout( int contentWidth, int contentHeight ) {
            int gutterX = Screen.ddpX( leftGutterX );
            int x = gutterX;
            
            // check mark
            int ww = checkMarkView.getMeasuredWidth();
            int hh = checkMarkView.getMeasuredHeight();
            int xx = x;
            int yy = (contentHeight / 2) - (hh / 2);
            checkMarkView.layout( xx,yy,xx + ww,yy + hh );
            
            // data view
            ww = ticketView.getMeasuredWidth();
            hh = ticketView.getMeasuredHeight();
            xx += checkMarkView.getMeasuredWidth();
            yy = 0;
            ticketView.layout( xx,yy,xx + ww,yy + hh );
            }
            
        /**
         * Swaps the icon to match the new state, then refreshes the panel's transfer button so it
         * reflects the whole selection.
         */
        private
        void setIsSelected( boolean isSelected ) {
            this.isSelected = isSelected;
            checkMarkView.setImageResource( this.isSelected
                    ? R.drawable.checkmark_icon2_32x32_on : R.drawable.checkmark_icon2_32x32_off );
            updateTransferButton();
            }
        }
    }
