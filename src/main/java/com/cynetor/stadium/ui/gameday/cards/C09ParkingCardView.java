/*
 * Parking game-day card built on the ticket-holder widget card. It fills widget metadata with the
 * lot image and the first ticket's parking space, and it maps widget action names to handlers.
 * Those handlers navigate to a lot, to transit routes or to the parking purchase screen, or they
 * save the current location as a parking spot in settings and later navigate back to it.
 * getAvailableSourceItems decides whether the card appears and with which tickets. createInstance
 * builds the front face, while creatBackView and didInfo produce the back face over the same
 * ticket list.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.Navigation;
import com.cynetor.vncore.data.ParkingLots;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.tickets.AvailableEvent;
import com.cynetor.vncore.data.tickets.Tickets;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vnexplore.ui.ExploreStadiumNavigatePanel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class C09ParkingCardView extends TicketHolderWidgetCard
{
    /**
     * isBackView is passed through to the base card; createInstance passes false and creatBackView
     * passes true, and the ticket type is fixed to parking.
     */
    protected C09ParkingCardView(Context context, Tickets.List tickets, boolean isBackView){
        super(context, tickets, Card.Type.Parking, Tickets.Ticket.Type.Park, isBackView);
    }

    @Override
    protected String getCardName(){
        return "parking_card";
    };

    @Override
    protected String getStateHolderKey(){
        return "parking_tickets_count_states";
    }

    @Override
    protected void initCardLocalMetaContent(){
        super.initCardLocalMetaContent();

        Tickets.Ticket ticket = null;
        if ((mTickets != null) && (mTickets.size() > 0))
            ticket = mTickets.get(0);
        // Metadata is added only when at least one ticket exists; the lot is drawn from all
        // tickets, but the parking space comes from the first ticket only.
        if (ticket != null)
        {
            ParkingLots.ParkingLot parkingLot = null;
            // Tickets pointing at different lot objects, compared by reference, collapse to the
            // unknown lot when one exists; otherwise the first lot found is kept. For example,
            // lots A, A, B give the unknown lot, and A, null, A give A because null lots are
            // skipped.
            for (Tickets.Ticket cTicket: mTickets) {

                ParkingLots.ParkingLot tempParkingLot = cTicket.getParkingLot();
                if(tempParkingLot != null) {
                    if (parkingLot == null)
                        parkingLot = tempParkingLot;
                    else if (parkingLot != tempParkingLot) {
                        if ((ParkingLots.getInstance().getUnknownParkingLot() != null)) {
                            parkingLot = ParkingLots.getInstance().getUnknownParkingLot();
                        }
                    }
                }
            }

            // No image URL is added when no ticket has a lot.
            if(parkingLot != null)
                this.metaDataContent.put(WidgetMetaTextKey.PARKING_LOT_URL.name, parkingLot.getCardImageSpec().getAbsoluteUrl());

            String space = ticket.getParkingSpace();
            // A null or empty space hides the spot and stores an empty title.
            boolean spaceVisible = (space != null && !space.equals(""));
            this.metaDataContent.put(WidgetMetaTextKey.PARKING_SPOT_VISIBLE.name, spaceVisible);
            this.metaDataContent.put(WidgetMetaTextKey.PARKING_SPOT_TITLE.name, spaceVisible ? space : "");
        }
    }

    /**
     * Keys under which initCardLocalMetaContent stores values in metaDataContent.
     */
    protected enum WidgetMetaTextKey
    {
        PARKING_LOT_URL("parking_lot_url"),
        PARKING_SPOT_VISIBLE("parking_spot_visible"),
        PARKING_SPOT_TITLE("parking_spot_title");

        protected final String name;

        WidgetMetaTextKey(String name)
        {
            this.name = name;
        }
    }

    /**
     * Action names the widget can send; triggerAction compares each name string with
     * action.m_Name.
     */
    protected enum TicketWidgetCommand
    {
        GET_DIRECTIONS("get_directions"),
        MARK_MY_SPOT("mark_my_spot"),
        FIND_MY_SPOT("find_my_spot"),
        GOTO_PUBLIC_TRANSIT("goto_public_transit"),
        GOTO_PURCHASE_PARKING("goto_purchase_parking");

        protected final String name;

        TicketWidgetCommand(String name){
            this.name = name;
        }
    };

    @Override
    public void activate(){
        super.activate();
    }

    @Override
    public void onCardWillShow(){
        super.onCardWillShow();

        // Refreshes available events with the same argument that triggerPurchaseParking later
        // passes to getAvailableEvents.
        Tickets.getInstance().refreshAvailEvents(2);
    }

    @Override
    protected boolean triggerAction(Widget.WidgetAction action)
    {
        // Returns false for a null name or a name that matches no command; every matched command
        // reports true.
        boolean handled = false;
        if (action.m_Name != null)
        {
            if (TicketWidgetCommand.GET_DIRECTIONS.name.equals(action.m_Name))
            {
                handled = triggerGetDirections();
            }
            else if (TicketWidgetCommand.FIND_MY_SPOT.name.equals(action.m_Name))
            {
                handled = triggerFindMySpot();
            }
            else if (TicketWidgetCommand.MARK_MY_SPOT.name.equals(action.m_Name))
            {
                handled = triggerMarkMySpot();
            }
            else if (TicketWidgetCommand.GOTO_PURCHASE_PARKING.name.equals(action.m_Name))
            {
                handled = triggerPurchaseParking();
            }
            else if (TicketWidgetCommand.GOTO_PUBLIC_TRANSIT.name.equals(action.m_Name))
            {
                handled = triggerPublicTransit();
            }
        }
        return handled;
    }

    private boolean triggerPublicTransit()
    {
        boolean handled = false;
        MainPanel mainPanel = MainActivity.getInstance().getMainFrame().getMainPanel();

        // Requests a transit-mode route from the main panel; the action always counts as handled.
        mainPanel.setCommand(MainPanel.CommandEntry.Navigation, new Navigation.RouteSpec(Navigation.TravelMode.Transit), null);
        handled = true;

        return handled;
    }

    private boolean triggerPurchaseParking()
    {
        boolean handled = false;

        final AvailableEvent.List available = Tickets.getInstance().getAvailableEvents(2);

        // When no events are available, an alert is shown instead, and the action still counts as
        // handled.
        if ((available != null) && (available.size() > 0))
        {
            MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Parking);
            handled = true;
        }
        else
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
            String title = String.format("No parking passes available for purchase at this time.");
            alert.setTitle(title);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            });

            alert.show();

            handled = true;
        }
        return handled;
    }

    private boolean triggerMarkMySpot(){
        markSpot();
        return true;
    }

    private boolean triggerFindMySpot(){
        findSpot();
        return true;
    }

    private boolean triggerGetDirections(){
        directions();
        return true;
    }

    private void markSpot()
    {
        MeridianLocation  location = Meridian.getInstance().getLocation();

        // The failure message is the default and is replaced only after the spot is saved and
        // reads back non-null.
        String status = "Cannot store your parking spot at this time.";

        if (location != null)
        {
            try
            {
                // Saved as JSON text with the map id under key and the point coordinates under x
                // and y, which is the format findSpot parses back.
                JSONObject parkSpot = new JSONObject();
                parkSpot.put("key", location.getMap().getId());
                parkSpot.put("x", location.getPoint().x);
                parkSpot.put("y", location.getPoint().y);

                Settings.getInstance().setParkSpot(JSONObjectInstrumentation.toString(parkSpot));

                if (Settings.getInstance().getParkSpot() != null)
                {
                    status = "Your parking spot has been stored.";
                }

            }
            catch (JSONException jx)
            {
                // A JSON failure, like a missing location, clears the stored spot, so a failed
                // mark also discards any earlier saved spot.
                Settings.getInstance().setParkSpot(null);
            }
        }
        else
        {
            Settings.getInstance().setParkSpot(null);
        }

        showMessage(status);
    }

    //TODO - cleanup this stuff
    private void findSpot()
    {
        String parkSpot = Settings.getInstance().getParkSpot();

        if (parkSpot != null)
        {
            try
            {
                // Missing x or y values read as NaN through optDouble and a missing key reads as
                // an empty string; parse errors are swallowed without a message.
                JSONObject parkSpotJ = new JSONObject(parkSpot);

                EditorKey       key = Meridian.getInstance().mapKeyForIdentifier(parkSpotJ.optString("key"));
                float           x   = (float) parkSpotJ.optDouble("x");
                float           y   = (float) parkSpotJ.optDouble("y");
                PointF          point  = new PointF(x,y);

                MeridianLocation location = new MeridianLocation();

                location.setMap(key);
                location.setPoint(point);

                MainPanel mainPanel = MainActivity.getInstance().getMainFrame().getMainPanel();

                // The game-day panel is hidden before the navigation panel for the stored location
                // is pushed onto the main content stack.
                if (mainPanel != null)
                {
                    Context context = getContext();

                    ExploreStadiumNavigatePanel navPanel = new ExploreStadiumNavigatePanel(context, null, location, ExploreStadiumNavigatePanel.NavigationQuery.All);

                    mainPanel.hideGameDayPanel();
                    mainPanel.getContentPanelStack().push(navPanel);
                }
            }
            catch (JSONException jx)
            {}
        }
        else
        {
            // Shown when markSpot has saved nothing or its last attempt cleared the stored spot.
            showMessage("There is no a stored parking spot information");
        }
    }

    private void directions(){
        try
        {
            Tickets.Ticket ticket = null;
            if ((mTickets != null) && (mTickets.size() > 0))
                ticket = mTickets.get(0);

            // Only the first ticket's lot uuid is sent; with no tickets, nothing happens.
            if (ticket != null){
                JSONObject params = new JSONObject();
                params.put("lot_uuid",ticket.getLotUuid());

                MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.ExploreParkingLot, params, null);
            }
        }
        catch (JSONException jx)
        {
            jx.printStackTrace();
        }
    }

    public static C09ParkingCardView createInstance(Context context, Object sourceItem)
    {
        // Any source item that is not a ticket list, including null, gives a card with no tickets.
        Tickets.List tickets = (sourceItem != null && sourceItem instanceof Tickets.List) ? (Tickets.List) sourceItem : null;

        return new C09ParkingCardView(context, tickets, false);
    }

    public static ArrayList<?> getAvailableSourceItems()
    {
        GameEvents.GameEvent gameEvent = GameEvents.getInstance().getNextEvent();

        Tickets.List tickets = Tickets.getInstance().getTicketsList(Tickets.Ticket.Type.Park, gameEvent, Tickets.Ticket.TicketState.VALID, true);

        ArrayList<Object> result = null;
        Configs.Config config = Configs.getInstance().getConfig();

        // Returns null when the config is missing or the parking card is disabled; otherwise it
        // returns a one-element list holding the valid parking tickets for the next event, or
        // null, so the card is still offered without tickets.
        boolean hasParkingCard = (config != null) && config.isHasParkingCard();

        if(hasParkingCard)
        {
            if ((tickets != null) && (tickets.size() > 0))
            {
                result = new ArrayList<>();
                result.add(tickets);
            }
            else
            {
                result = new ArrayList<>();
                result.add(null);
            }
        }

        return result;
    }

    private void showMessage(String message)
    {
        // A null message shows nothing; otherwise a titled alert appears with a single OK button
        // that only closes it.
        if (message != null)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
            String title = "Northgate Arena";
            alert.setTitle(title);
            alert.setMessage(message);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {

                }
            });

            alert.show();
        }
    }

    @Override
    protected  void didInfo(){
        // Opens the back view as a popup on the content stack, sharing this card's ticket list.
        m_ContentStack.showPopupPanel(new C09ParkingBackView(this.getContext(), mTickets));
    }

    @Override
    public TicketHolderWidgetCard creatBackView(Context context, Tickets.List tickets){
        // Builds a new instance with the same tickets, flagged as the back view.
        return new C09ParkingCardView(context, tickets, true);
    }
}
