/*
 * Base for widget cards that show a list of tickets. It picks a JSON state block from the app
 * config by ticket count, or by the back-view flag, and fills widget meta content with the first
 * ticket's event, a QR image or warning, and the ticket count. While active, a Tickets listener
 * reloads the valid tickets of this card's ticket type for the next game event and calls
 * updateCard. updateCard fully reinitialises the card when the "card_state" value changes and
 * otherwise only refreshes the meta params. Subclasses supply the config card name, the state
 * holder key and action handling.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.graphics.Bitmap;

import com.cynetor.stadium.ui.gameday.WidgetsCardView;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.utils.Utils;

import org.json.JSONObject;

public abstract class TicketHolderWidgetCard extends WidgetsCardView implements ITicketBackView {
    protected Tickets.List mTickets;

    private int ticketType = 0;

    protected TicketHolderWidgetCard(Context context, Tickets.List tickets, int cardType, int ticketType, boolean isBackView) {
        super(context, cardType);
        mTickets = tickets;
        this.ticketType = ticketType;
        this.isBackView = isBackView;
    }

    @Override
    protected JSONObject getCardData() {
        JSONObject configData = null;

        if (Configs.getInstance() != null && Configs.getInstance().getConfig() != null) {
            configData = Configs.getInstance().getConfig().getCard(getCardName());
        }

        return configData;
    }

    @Override
    public JSONObject getState() {
        JSONObject cardState = null;

        JSONObject cardData = getCardData();
        if (cardData != null) {
            JSONObject stateData = cardData.optJSONObject(getStateHolderKey());
            String stateKey = getCurrentState();
            if (stateData != null) {
                cardState = stateData.optJSONObject(stateKey);
            }
        }

        return cardState;
    }

    @Override
    public void activate() {
        super.activate();

        Tickets.getInstance().addListener(ticketsListener);
    }

    @Override
    public void deactivate() {
        super.deactivate();

        Tickets.getInstance().removeListener(ticketsListener);
    }

    @Override
    protected void initCardState(JSONObject state) {
        super.initCardState(state);

        // mState keeps the "card_state" last applied, which updateCard compares against to choose
        // a full reinit or a meta refresh.
        if (state != null) {
            mState = state.optString("card_state");
        } else {
            mState = null;
        }
    }

    protected Tickets.Listener ticketsListener = new Tickets.Listener() {
        @Override
        public void onStatusChanged() {
            GameEvents.GameEvent ge = GameEvents.getInstance().getNextEvent();
            // The ticket list is replaced with valid tickets of this card's ticket type for the
            // next game event.
            mTickets = Tickets.getInstance().getTicketsList(ticketType, ge, Tickets.Ticket.TicketState.VALID, true);
            updateCard();
        }
    };

    protected abstract String getStateHolderKey();

    private String getCurrentState() {
        String state;


        if (isBackView) {
            state = "@back_card";
        } else if (mTickets != null) {
            switch (mTickets.size()) {
                case 0:
                    state = "0";
                    break;
                case 1:
                    state = "1";
                    break;
                default:
                    state = "@default";
                    break;
            }
        } else {
            state = "0";
        }

        return state;
    }

    protected void updateCard() {
        JSONObject state = getState();
        if (state != null) {
            String newState = state.optString("card_state");
            // optString returns an empty string for a missing key, so a block with no "card_state"
            // matches an earlier one without it and only the meta params are refreshed.
            if (mState == null || !mState.equals(newState)) {

                initCardState(state);
            } else {
                initCardMetaContent(state.optJSONObject("meta_params"));
            }
        }
    }

    protected enum WidgetMetaTextKey {
        TICKETS_COUNT("tickets_count"),
        GAME_EVENT_DESCRIPTION("game_event_description"),
        GAME_EVENT_NAME("game_event_name"),
        TICKET_QRCODE("ticket_qrcode"),
        TICKET_QRCODE_WARNING("ticket_qrcode_warning");

        protected final String name;

        WidgetMetaTextKey(String name) {
            this.name = name;
        }
    }

    @Override
    protected void initCardLocalMetaContent() {
        // Nothing is added when there are no tickets or the first ticket has no game event.
        Tickets.Ticket firstTicket = null;
        if (mTickets != null && mTickets.size() > 0) {
            firstTicket = mTickets.get(0);
        }

        GameEvents.GameEvent ge = null;
        if (firstTicket != null) {
            ge = firstTicket.getGameEvent(false);
        }

        if (ge != null) {
            // A non-empty warning is shown in place of the QR image, and no QR image is built.
            if (firstTicket.getQRCodeWarning() != null && firstTicket.getQRCodeWarning().length() > 0) {
                metaDataContent.put(WidgetMetaTextKey.TICKET_QRCODE_WARNING.name, firstTicket.getQRCodeWarning());
            } else {
                String barcode = null;
                if (firstTicket != null) {
                    barcode = firstTicket.getDisplayBarcode();
                }
                if (barcode == null) {
                    barcode = null;
                }

                // The QR image is built at size 168 from the display barcode, which may be null.
                Bitmap qrImage = Utils.Image.createQRBitmap(barcode, 168);
                metaDataContent.put(WidgetMetaTextKey.TICKET_QRCODE.name, qrImage);
            }

            metaDataContent.put(WidgetMetaTextKey.GAME_EVENT_NAME.name, ge.getEventName());

            String text;
            // Both date and time give "date @ time"; only a time gives "@time"; otherwise the date
            // alone is used, which may be null.
            if (ge.getDateString() == null || ge.getTimeString() == null) {

                if (ge.getTimeString() != null) {
                    text = "@" + ge.getTimeString();
                } else {
                    text = ge.getDateString();
                }
            } else {
                text = String.format("%s @ %s", ge.getDateString(), ge.getTimeString());
            }

            metaDataContent.put(WidgetMetaTextKey.GAME_EVENT_DESCRIPTION.name, text);


            // The count covers the whole list, not just the first ticket whose event is shown.
            int ticketsCount = mTickets.size();

            metaDataContent.put(WidgetMetaTextKey.TICKETS_COUNT.name, String.format("%d", ticketsCount));
        }
    }

    @Override
    public void onAction(Widget widget, Widget.WidgetAction action) {
        // Actions without a name are ignored; named ones go to super only when triggerAction
        // returns false.
        if (action != null &&
                action.m_Name != null) {
            if (!triggerAction(action)) {
                super.onAction(widget, action);
            }
        }
    }

    protected abstract boolean triggerAction(Widget.WidgetAction action);

    protected abstract String getCardName();

    private String mState;


    private boolean isBackView;
}
