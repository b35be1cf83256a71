/*
 * Ticket card for the next game event, built on TicketHolderWidgetCard. getAvailableSourceItems
 * decides whether a card is offered at all and hands out the valid game tickets as its source
 * item; createInstance turns that item into a front card. initCardLocalMetaContent fills
 * metaDataContent, keyed by WidgetMetaTextKey names, from the first ticket, its seat and its game
 * event. A widget action named goto_tickets sends a "tickets" command to the main panel, and the
 * info action opens a C06TicketBackView popup on the same ticket list.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.MainActivity;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.widgets.Widget;

import java.util.ArrayList;

public class C06TicketCardView extends TicketHolderWidgetCard {
    /**
     * Each constant's name string is the key under which its value is stored in metaDataContent.
     */
    protected static enum WidgetMetaTextKey {

        TICKETS_CARD_BG("tickets_card_bg"),
        SPONSOR_BAR_VISIBLE("sponsor_bar_visible"),
        SPONSOR_BAR_URL("sponsor_bar_url"),
        TICKET_CAPTION_VISIBLE("ticket_caption_visible"),
        TICKET_CAPTION_TITLE("ticket_caption_title"),
        SEAT_DETAILS_VISIBLE("seat_details_visible"),
        TICKET_SECTION("ticket_section"),
        TICKET_ROW("ticket_row"),
        TICKET_SEAT("ticket_seat"),
        TICKET_DETAILS_VISIBLE("ticket_details_visible"),
        TICKET_DETAILS("ticket_details");

        protected final String name;
        WidgetMetaTextKey(String theName){
            this.name = theName;
        }
    }

    /**
     * Command names compared against a widget action's m_Name in triggerAction.
     */
    protected static enum TicketWidgetCommand {
        GOTO_TICKETS("goto_tickets");

        protected final String name;
        TicketWidgetCommand(String theName){
            this.name = theName;
        }
    }

    /**
     * isBackView is false when built through createInstance and true when built through
     * creatBackView.
     */
    protected C06TicketCardView(Context ctx, Tickets.List ticketsList, boolean isBackView){
        super(ctx, ticketsList, CARD_TYPE, Tickets.Ticket.Type.Game, isBackView);
    }

    protected final static int CARD_TYPE = Card.Type.Ticket;

    @Override
    protected String getStateHolderKey(){
        return "tickets_count_states";
    }

    @Override
    protected String getCardName(){
        return "tickets_card";
    }

    @Override
    protected void initCardLocalMetaContent(){

        // The parent fills its content first, so any key put below that it also set ends up with
        // the value written here.
        super.initCardLocalMetaContent();

        Tickets.Ticket targetTicket = null;

        // Only the first ticket is read; a null or empty list leaves targetTicket null, and then
        // no entries below are written.
        if (this.mTickets != null && this.mTickets.size() > 0){

            targetTicket = this.mTickets.get(0);
        }

        final GameEvents.GameEvent ge = targetTicket != null ? targetTicket.getGameEvent(false) : null;

        if (ge != null){

            String sectionName = null;
            boolean ticketCaptionVisible = false;
            sectionName = targetTicket.getSectionName();
            // The caption is visible only for a non-null, non-empty section name; otherwise the
            // title entry is stored as null.
            if (sectionName != null && !sectionName.equals("")){

                ticketCaptionVisible = true;
            }
            this.metaDataContent.put(WidgetMetaTextKey.TICKET_CAPTION_VISIBLE.name, ticketCaptionVisible);
            this.metaDataContent.put(WidgetMetaTextKey.TICKET_CAPTION_TITLE.name, ticketCaptionVisible ? sectionName : null);

            Configs.ConfigImageSpec cardBgIs = ge.getTicketsCardBackground();
            // With no background spec, the background key is not written here at all.
            if (cardBgIs != null){

                this.metaDataContent.put(WidgetMetaTextKey.TICKETS_CARD_BG.name, cardBgIs.getAbsoluteUrl());
            }

            Configs.ConfigImageSpec sponsorBarImageSpec = ge.getSponsorBar();

            // Visibility needs both a spec and a non-null absolute URL; when hidden, the URL entry
            // is null.
            boolean sponsorBarVisible = (sponsorBarImageSpec != null && sponsorBarImageSpec.getAbsoluteUrl() != null);
            this.metaDataContent.put(WidgetMetaTextKey.SPONSOR_BAR_VISIBLE.name, sponsorBarVisible);

            this.metaDataContent.put(WidgetMetaTextKey.SPONSOR_BAR_URL.name,
                    sponsorBarVisible ?
                            sponsorBarImageSpec.getAbsoluteUrl() : null);

            boolean ticketDetailsVisible = false;
            String ticketDetails = ge.getLocationDisplayName();

            // Example: a location display name of "" gives ticketDetailsVisible false, so
            // SEAT_DETAILS_VISIBLE becomes true and TICKET_DETAILS is null.
            if (ticketDetails != null && !ticketDetails.equals("")){

                ticketDetailsVisible = true;
            }

            // seat details are shown only when there is no location display name
            this.metaDataContent.put(WidgetMetaTextKey.SEAT_DETAILS_VISIBLE.name,
                    !ticketDetailsVisible);

            Seat seatDtls = targetTicket.getSeat();
            // Section, row and seat are written only when the ticket has a Seat, even if seat
            // details were marked visible above.
            if (seatDtls != null){

                this.metaDataContent.put(WidgetMetaTextKey.TICKET_SECTION.name,
                        seatDtls.getSection());
                this.metaDataContent.put(WidgetMetaTextKey.TICKET_ROW.name,
                        seatDtls.getRow());
                this.metaDataContent.put(WidgetMetaTextKey.TICKET_SEAT.name,
                        seatDtls.getSeat());
            }

            this.metaDataContent.put(WidgetMetaTextKey.TICKET_DETAILS_VISIBLE.name, ticketDetailsVisible);
            this.metaDataContent.put(WidgetMetaTextKey.TICKET_DETAILS.name, ticketDetailsVisible ? ticketDetails : null);
        }
    }

    @Override
    protected boolean triggerAction(Widget.WidgetAction action){

        boolean result = false;

        // A null name, or any name other than goto_tickets, returns false.
        if (action.m_Name != null){

            if (TicketWidgetCommand.GOTO_TICKETS.name.equals(action.m_Name)){

                this.triggerGoToTickets();
                result = true;
            }
        }
        return result;
    }

    private void triggerGoToTickets(){

        // Goes through the MainActivity singleton, so it relies on that instance and its main
        // frame already existing.
        MainActivity.getInstance().getMainFrame().getMainPanel().processCommandAction("tickets", null, null);
    }

    public static C06TicketCardView createInstance(Context ctx, Object sourceItem){

        Tickets.List ticketsList = null;
        // A null or non-List source item still yields a card, with a null list and therefore no
        // ticket-specific meta content.
        if (sourceItem != null){

            if (sourceItem instanceof Tickets.List){

                ticketsList = (Tickets.List)sourceItem;
            }
        }

        return new C06TicketCardView(ctx, ticketsList, false);
    }

    public static ArrayList<?> getAvailableSourceItems(){

        GameEvents.GameEvent ev = GameEvents.getInstance().getNextEvent();
        Tickets.List tkts = Tickets.getInstance().getTicketsList(Tickets.Ticket.Type.Game, ev, Tickets.Ticket.TicketState.VALID, true);
        ArrayList<Object> itemsList = null;
        // The card defaults to enabled when Configs or its config is missing.
        boolean hasTicketCard = true;

        if (Configs.getInstance() != null){

            Configs.Config config = Configs.getInstance().getConfig();
            if (config != null){

                hasTicketCard = config.isHasTicketCard();
            }
        }

        // Returns null when the card is disabled. Otherwise the list holds exactly one element:
        // the tickets list, or null when there are no valid tickets, so a card is still offered
        // and createInstance receives null.
        if (hasTicketCard){

            if (tkts != null && tkts.size() > 0){

                itemsList = new ArrayList<Object>();

                itemsList.add(tkts);
            }
            else {

                itemsList = new ArrayList<Object>();

                itemsList.add(null);
            }
        }
        return itemsList;
    }

    @Override
    protected void didInfo(){

        // The popup is a separate back view class built from the same ticket list this card holds.
        this.m_ContentStack.showPopupPanel(new C06TicketBackView(this.getContext(), this.mTickets));
    }

    @Override
    public TicketHolderWidgetCard creatBackView(Context ctx, Tickets.List ticketsList){
        // Unlike didInfo, this returns another C06TicketCardView, flagged as a back view.
        return new C06TicketCardView(ctx, ticketsList, true);
    }
}
