/*
 * Keeps the signed-in user's tickets and available events in memory and loads them from a local
 * cache and from the access host over authenticated Volley requests. Tickets is the data source
 * that the rest of the app uses through a static instance. It starts a tickets request, and the
 * Request class parses the response, writes the raw JSON to Storage and sends an analytics event.
 * The loaded list then comes back through didLoadTickets, which sets the status that listeners
 * observe. Ticket parses one JSON entry into its fields and works out the ticket state, its type,
 * its parking lot and how it matches a game event. A separate request fills a per-type map of
 * available events.
 */
package com.cynetor.vncore.data.tickets;

import android.annotation.SuppressLint;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.R;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.ParkingLots;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.Storage;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.OAuthJsonObjectRequest;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one ticket list per instance, with at most one tickets request in flight, tracked in
 * m_Request. A null m_Request means no request is pending, and refreshTickets and
 * refreshTicketsBarcodes rely on that. Loading also needs a TM user email, an access host and an
 * auth provider; without all three, loadTickets does nothing.
 */
public class Tickets extends DataActivity {

    /**
     * A list of tickets built from a response object whose "response" key holds a JSON array of
     * ticket entries.
     */
    public static class List extends ArrayList<Ticket> {
        private static final long serialVersionUID = 1L;

        public List() {
        }

        public List(JSONObject data) {
            load(data);
        }

        public static List fromJSON(JSONObject data) {
            return (data != null) ? new List(data) : null;
        }

        /**
         * Skips tickets whose state is INVALID, meaning disabled without a validation time, so
         * callers never see them. A missing "response" array or null data leaves the list
         * unchanged, and an entry that is not an object is passed as null to the Ticket
         * constructor.
         */
        public void load(JSONObject data) {
            if (data != null) {
                JSONArray list = data.optJSONArray("response");
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        Ticket ticket = new Ticket(list.optJSONObject(i));
                        if (ticket.getTicketState() != Ticket.TicketState.INVALID) {
                            add(ticket);
                        }
                    }
                }
            }
        }
    }

    /**
     * The default methods do nothing, so subclasses override only what they need. The methods are
     * invoked through string names in the notifyListeners calls below, so any renaming must change
     * both sides.
     */
    public static class Listener extends DataActivity.Listener {

        public void onTicketChanged(Ticket ticket) {
        }

        public void onTMEmailChanged() {
        }

        public void onAvailableEventsChanged() {
        }
    }

    /**
     * The in-flight available-events request, cleared when its response or error arrives. Only the
     * latest request is held here.
     */
    @SuppressWarnings("rawtypes")
    protected OAuthJsonRequest<?> availEventsRequest;
    /**
     * Whenever the game reports a change to its tickets, the list is reloaded through refresh.
     * This listener is registered only between activate and deactivate.
     */
    Game.Listener m_GameListner = new Game.Listener() {
        @Override
        public void onTicketsChanged() {
            Tickets.this.refresh();
        }
    };

    /**
     * The shared instance that Ticket, Request and the other callers use. It stays null until
     * initInstance runs.
     */
    protected static Tickets g_Instance = null;

    /**
     * Gives the base class the listener type for this data source.
     */
    @Override
    protected Class<Tickets.Listener> getListenerClass() {
        return Tickets.Listener.class;
    }

    protected Request m_Request = null;
    /**
     * Null until a load from storage or the network succeeds. clearTickets sets it back to null.
     */
    protected List m_List = null;
    protected String m_TMUserEmail = null;
    /**
     * Maps a ticket type (Game or Park) to its available events. A type may map to null after a
     * failed load, which getAvailableEvents cannot tell apart from a type that was never loaded.
     */
    protected Map<Integer, AvailableEvent.List> availEventsMap = new HashMap<Integer, AvailableEvent.List>();

    public Tickets(Context context) {
        super(context);
    }

    /**
     * Reads the saved email before subscribing to game changes, so that a refresh triggered by the
     * game already sees the email that canLoadTickets needs.
     */
    @Override
    public void activate() {
        super.activate();
        m_TMUserEmail = Settings.getInstance().getTicketmasterUserEmail();
        Game.getInstance().addListener(m_GameListner);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        Game.getInstance().removeListener(m_GameListner);
    }

    /**
     * Reads the cache only if the base class did not already report success, and reports success
     * only when a cached list was actually parsed.
     */
    @Override
    public void initFromStorage() {
        super.initFromStorage();
        if (!m_StorageSucceeded) {
            loadTicketsFromStorage();
            m_StorageSucceeded = (m_List != null);
        }
    }

    /**
     * The network load runs only on a forced refresh while the status is at or before Initialized
     * in the Status ordering, so a load that is already running or finished is not restarted here.
     */
    @Override
    public void initOnline(boolean forceRefresh) {
        super.initOnline(forceRefresh);
        if (forceRefresh && getStatus() <= Status.Initialized) {
            loadTickets();
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshTickets();
    }

    @Override
    public void clear() {
        super.clear();
        clearTickets();
    }

    @Override
    public void reload() {
        super.reload();
    }

    public String getTMUserEmail() {
        return m_TMUserEmail;
    }

    /**
     * The new email is saved to Settings first. A non-null email starts a load, which proceeds
     * only if canLoadTickets allows it. A null email drops the list, the cached copy and any
     * pending request, but only once the status has left Unknown. onTMEmailChanged is sent in
     * every case.
     */
    public void setTMUserEmail(String tmUserEmail) {
        Settings settings = Settings.getInstance();
        m_TMUserEmail = tmUserEmail;
        settings.setTicketmasterUserEmail(tmUserEmail);

        if (m_TMUserEmail != null) {
            loadTickets();
        } else if (m_Status != Status.Unknown) {
            clearTickets();
            clearTicketsFromStorage();
            // clearTickets sets m_Status directly without notifying anyone, so the status change
            // is announced here.
            notifyStatusChange();
        }

        notifyListeners("onTMEmailChanged");
    }

    protected boolean canLoadTickets() {
        String host = null;
        Environments.Environment env = Environments.getInstance().getEnvironment();
        if (env != null) {
            host = env.getAccessHost();
        }
        OAuth userAuthProvider = User.getInstance().getUserAuthProvider();
        return ((host != null) && (userAuthProvider != null) && (m_TMUserEmail != null));
    }

    /**
     * Cancels any earlier request so that only the newest response reaches didLoadTickets, since
     * Volley does not deliver results for a cancelled request. The status becomes Loading only
     * after the request is queued.
     */
    protected void loadTickets() {
        if (canLoadTickets()) {
            if (m_Request != null) {
                m_Request.cancel();
            }

            Response.Listener<List> listener = new Response.Listener<List>() {
                @Override
                public void onResponse(List response) {
                    didLoadTickets(response);
                }
            };
            // The access host is joined directly to the path, so it must end with a '/'. This
            // access host is the same one that canLoadTickets already checked for null.
            String url = String.format("%sapi/1/tickets", Environments.getInstance().getEnvironment().getAccessHost());
            m_Request = new Request(url, listener);
            Requests.getInstance().getQueue().add(m_Request);

            setStatus(Status.Loading);
        }
    }

    /**
     * Storage holds the response body as a JSON string, written by Request.parseNetworkResponse.
     * Data that is not a string, or that fails to parse, leaves m_List as it was and only prints
     * the stack trace.
     */
    private void loadTicketsFromStorage() {
        Object data = Storage.getInstance().getData(Storage.DataType.TICKETS);
        if ((data != null) && (data instanceof String)) {
            try {
                JSONObject ticketresponse = JSONObjectInstrumentation.init((String) data);
                m_List = List.fromJSON(ticketresponse);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void clearTicketsFromStorage() {
        Storage.getInstance().clearData(Storage.DataType.TICKETS);
    }

    /**
     * Unlike loadTickets, this never cancels a pending request. While one is in flight the call is
     * ignored.
     */
    public void refreshTickets() {
        if ((canLoadTickets()) && (m_Request == null)) {
            loadTickets();
        }
    }

    /**
     * Runs only when no load is in progress, and its response goes through the same didLoadTickets
     * path, so it replaces the whole list. This request is added with the extra queue arguments
     * 60000 and 1, unlike the plain add used in loadTickets.
     */
    public void refreshTicketsBarcodes() {
        if ((m_Status != Status.Loading) && (m_Request == null) && (canLoadTickets())) {
            String url = String.format("%sapi/1/ticketmaster/refresh_ticket_barcodes.json", Environments.getInstance().getEnvironment().getAccessHost());
            Response.Listener<List> listener = new Response.Listener<List>() {
                @Override
                public void onResponse(List response) {
                    didLoadTickets(response);
                }
            };
            m_Request = new Request(url, listener);
            // The same Request class is used here, so this response is also written to storage and
            // logged to analytics.
            Requests.getInstance().getQueue().add(m_Request, 60000, 1);
            setStatus(Status.Loading);
        }
    }

    /**
     * Clearing m_Request first lets refreshTickets start again. A null list, which Request
     * delivers on any error, keeps the previous list, so the status can still be Succeeded when an
     * earlier load worked.
     */
    protected void didLoadTickets(List list) {
        m_Request = null;

        if (list != null) {
            m_List = list;
        }

        // In test-data mode, the bundled tickets resource replaces whatever the network returned.
        if (Settings.getInstance().isUsingTestData()) {
            Object data = Utils.JSON.loadFromResource(getContext(), R.raw.tickets);
            if ((data != null) && (data instanceof JSONObject)) {
                m_List = List.fromJSON((JSONObject) data);
            }
        }

        setStatus(m_List != null ? Status.Succeeded : Status.Failed);
    }

    /**
     * Resets the list and the status to Unknown without notifying listeners. Callers that need to
     * announce this must call notifyStatusChange themselves.
     */
    protected void clearTickets() {
        if (m_Request != null) {
            m_Request.cancel();
            m_Request = null;
        }

        m_List = null;
        m_Status = Status.Unknown;
    }

    /**
     * Appends to the in-memory list only. It does nothing when no list has been loaded, and the
     * stored copy is not updated here.
     */
    public void addScannedTicket(Ticket ticket) {
        if (m_List != null) {
            m_List.add(ticket);
            notifyStatusChange();
            notifyListenersOnUiThread("onTicketChanged", ticket);
        }
    }

    /**
     * Does nothing without an auth provider. The type is sent as "game" or "parking", taken from
     * convertTypeToString. A failed request is routed to the same handler with a null response, so
     * the map entry for that type becomes null.
     */
    public void refreshAvailEvents(final int ticketType) {
        OAuth auth = User.getInstance().getUserAuthProvider();
        if (auth != null) {
            String host = Environments.getInstance().getEnvironment().getAccessHost();
            String type = Ticket.Type.convertTypeToString(ticketType);
            String url = String.format("%sapi/v2/events?type=%s", host, type);

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    didLoadAvailEvents(response, ticketType);
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    didLoadAvailEvents(null, ticketType);
                }
            };
            availEventsRequest = new OAuthJsonObjectRequest(url, auth, listener, errorListener);
            Requests.getInstance().getQueue().add(availEventsRequest);
        }
    }

    /**
     * Both the success and error paths end here and always store a result for the type, even a
     * null one, then notify on the UI thread. In test-data mode, Park reads the parking resource
     * and any other type reads the game resource, replacing the network result.
     */
    private void didLoadAvailEvents(JSONObject response, int ticketType) {
        availEventsRequest = null;
        AvailableEvent.List list = null;

        if (response != null) {
            list = AvailableEvent.List.fromJSONObject(response);
        }

        if (Settings.getInstance().isUsingTestData()) {
            int resourceId = (ticketType == Ticket.Type.Park) ? R.raw.avail_events_parking : R.raw.avail_events_game;
            Object data = Utils.JSON.loadFromResource(getContext(), resourceId);
            if ((data != null) && (data instanceof JSONObject)) {
                list = AvailableEvent.List.fromJSONObject((JSONObject) data);
            }
        }

        availEventsMap.put(ticketType, list);

        notifyListenersOnUiThread("onAvailableEventsChanged");
    }

    /**
     * Removes the entry, so getAvailableEvents returns null for this type until the next refresh
     * completes.
     */
    public void clearAvailableEvents(final int ticketType) {
        availEventsMap.remove(ticketType);
        notifyListenersOnUiThread("onAvailableEventsChanged");
    }

    public AvailableEvent.List getAvailableEvents(int ticketType) {
        return availEventsMap.get(ticketType);
    }

    /**
     * First looks for an exact, case-sensitive uuid match among the available events of the given
     * type. When child is true, it then asks GameEvents whether any available event's uuid is
     * related to eventUuid as a child. A null uuid or a type with no list returns false.
     */
    public boolean hasAvailable(int ticketType, String eventUuid, boolean child) {
        boolean result = false;

        if (eventUuid != null) {
            AvailableEvent.List list = availEventsMap.get(ticketType);
            if (list != null) {
                for (AvailableEvent event : list) {
                    if (event.getEventUuid().equals(eventUuid)) {
                        return true;
                    }
                }
            }

            if (child && (list != null)) {
                for (AvailableEvent event : list) {
                    if (GameEvents.getInstance().isChildEventUuid(event.getEventUuid(), eventUuid)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public List getList() {
        return m_List;
    }

    /**
     * Keeps tickets of the given type that belong to evt. A ticket whose state is UNKNOWN always
     * passes the state filter, so asking for VALID returns both VALID and UNKNOWN tickets. The
     * result is a new list, empty rather than null when nothing is loaded.
     */
    public List getTicketsList(int ticketType, GameEvents.GameEvent evt, Ticket.TicketState ticketState, boolean recurse) {
        List res = new List();

        if (m_List != null) {
            for (Ticket ticket : m_List) {
                if ((ticket.getType() == ticketType) && (ticket.belongsTo(evt, recurse))) {
                    if ((ticket.getTicketState() == Ticket.TicketState.UNKNOWN) || (ticket.getTicketState() == ticketState)) {
                        res.add(ticket);
                    }
                }
            }
        }

        return res;
    }

    public int getTicketsCount(int ticketType, GameEvents.GameEvent evt, Ticket.TicketState ticketState, boolean recurse) {
        List tickets = getTicketsList(ticketType, evt, ticketState, recurse);
        return tickets.size();
    }

    /**
     * Filters against whatever GameEvents reports as the next event. If there is none, belongsTo
     * returns false for each ticket and the result is empty.
     */
    public List getNextEventList(boolean includeChildren) {
        List res = new List();

        if (m_List != null) {
            GameEvents gameEvents = GameEvents.getInstance();
            GameEvents.GameEvent nextEvent = gameEvents.getNextEvent();
            for (Ticket ticket : m_List) {
                if (ticket.belongsTo(nextEvent, includeChildren)) {
                    res.add(ticket);
                }
            }
        }

        return res;
    }

    /**
     * Matches the barcode without regard to case and without the suffix, and returns the first
     * match in list order. Tickets without a barcode are skipped.
     */
    public Ticket getTicket(String barcode) {
        if (barcode == null)
            return null;
        List list = getList();
        if (list != null) {
            for (Ticket ticket : list) {
                if ((ticket.getBarcode() != null) && (ticket.getBarcode().equalsIgnoreCase(barcode))) {
                    return ticket;
                }
            }
        }

        return null;
    }

    /**
     * One ticket parsed from a JSON entry. Its state comes from the validation, disabled and
     * pending fields, and its parking details come from the section or lot display name.
     */
    public static class Ticket {

        /**
         * The numeric ticket types. convertTypeToString and fromString map Game and Park to and
         * from "game" and "parking", and anything else maps to null or Unknown.
         */
        public static class Type {
            public static final int Unknown = 0;
            public static final int Game = 1;
            public static final int Park = 2;

            public static String convertTypeToString(int ticketType) {
                String res = null;

                switch (ticketType) {
                    case Game:
                        res = "game";
                        break;
                    case Park:
                        res = "parking";
                        break;
                }

                return res;
            }

            public static int fromString(String str) {
                if (str != null) {
                    if (str.compareToIgnoreCase("game") == 0) {
                        return Game;
                    } else if (str.compareToIgnoreCase("parking") == 0) {
                        return Park;
                    }
                }

                return Unknown;
            }
        }

        /**
         * A pluggable lookup for parking-lot types, set once through InitParkingTypes. Until it is
         * set, type lookups give ParkingLotTypeUnknown, the name is "" and the color is
         * 0xFFFFFFFF.
         */
        public interface ParkingType {
            public int fromString(String str);

            public String getName(int type);

            public int getColor(int type);

            public int getHeadingImageId(int type);

            public int getCardImageId(int type);

            public int getListImageId(int type);
        }

        public enum TicketState {
            UNKNOWN,
            VALID,
            DISABLED,
            PENDING,
            INVALID
        }

        /**
         * Returned by parkingTypeFromString when no ParkingType is installed. A ticket that is not
         * a Park ticket keeps the int default of 0 instead.
         */
        public static final int ParkingLotTypeUnknown = -1;

        public static Ticket create(JSONObject data) {
            return ((data != null) ? new Ticket(data) : null);
        }

        public static void InitParkingTypes(ParkingType parkingTypes) {
            Ticket.m_ParkingTypes = parkingTypes;
        }

        public static int parkingTypeFromString(String str) {
            int res = ParkingLotTypeUnknown;
            if (m_ParkingTypes != null) {
                res = m_ParkingTypes.fromString(str);
            }

            return res;
        }

        protected int m_TicketMasterAccId;
        protected String m_EventUuid;
        protected String m_EventName;
        protected String m_EventDate;
        protected int m_TicketType;
        protected Date m_ScannedTime;
        protected int m_Color;
        protected boolean m_Paid;
        protected String m_LotUuid;
        protected String m_Barcode;
        protected String m_BarcodeSuffix;
        protected String m_QrCodeData;
        protected String m_QrCodeWarning;
        protected String m_BarcodeType;
        protected String m_BarcodeSubType;
        protected String m_TransferStatus;
        protected String m_ActiveTransferBatch;
        protected Seat m_Seat;
        protected int m_ParkingLotType;
        protected String m_ParkingLotName;
        private String m_ParkingLotDisplayName;
        private String m_Type;
        protected String m_ParkingLotSection;
        protected int m_ParkingLotColor;
        protected boolean m_Electronic;
        protected boolean m_Pending;
        protected Date m_ValidationTime;
        protected Date m_DisabledTime;
        protected String sectionUuid;
        protected String sectionName;
        protected boolean m_Transferrable;
        protected String parkingSpaceName;
        protected String parkingSpaceNum;
        protected boolean hasParkingSpace;

        /**
         * Shared by all tickets. Tickets parsed before InitParkingTypes runs keep the unknown
         * parking type and the fallback name and color.
         */
        private static ParkingType m_ParkingTypes;

        protected Ticket() {
        }

        protected Ticket(JSONObject data) {
            load(data);
        }

        /**
         * Fields are read in order, and the parking parse depends on m_TicketType and section_name
         * being read first. Missing keys get the defaults given in each call.
         */
        protected void load(JSONObject data) {
            m_TicketMasterAccId = Utils.JSON.optInt(data, "ticketmaster_account_id", 0);
            m_EventUuid = Utils.JSON.optString(data, "event_uuid", null);
            m_EventName = Utils.JSON.optString(data, "event_name", null);
            m_EventDate = Utils.JSON.optString(data, "event_date", null);
            m_Type = Utils.JSON.optString(data, "type", null);
            // The "type" field is matched by substring first. If that gives Unknown, the event
            // name is matched exactly against "GAME" or "PARKING".
            m_TicketType = ticketTypeFromEventName(m_Type);
            if (m_TicketType == Ticket.Type.Unknown) {
                m_TicketType = ticketTypeFromString(m_EventName);
            }
            m_ScannedTime = Utils.JSON.optIsoDate(data, "scanned_time", null);
            m_Color = Utils.JSON.optHexColor(data, "color", 0xFFFFFFFF);
            m_Paid = Utils.JSON.optBoolean(data, "paid", false);
            m_LotUuid = Utils.JSON.optString(data, "lot_uuid", null);
            m_Barcode = Utils.JSON.optString(data, "barcode", null);
            m_BarcodeSuffix = Utils.JSON.optString(data, "suffix", null);
            m_BarcodeType = Utils.JSON.optString(data, "barcode_type", null);
            m_BarcodeSubType = Utils.JSON.optString(data, "barcode_subtype", null);
            m_QrCodeData = Utils.JSON.optString(data, "qr_code_data", null);
            m_QrCodeWarning = Utils.JSON.optString(data, "qr_code_warning", null);
            m_TransferStatus = Utils.JSON.optString(data, "transfer_status", null);
            m_ActiveTransferBatch = Utils.JSON.optString(data, "active_transfer_batch", null);

            String section = Utils.JSON.optString(data, "section_name", null);
            String row = Utils.JSON.optString(data, "row_name", null);
            int seat = Utils.JSON.optInt(data, "seat_num", 0);
            // A seat is built only when section, row and a non-zero seat number are all present.
            // For example, "101", "C" and 7 give a Seat with seat "7", while a seat number of 0
            // leaves the seat null.
            m_Seat = ((section != null) && (row != null) && (seat != 0)) ? new Seat(section, row, String.valueOf(seat)) : null;
            m_ParkingLotDisplayName = Utils.JSON.optString(data, "lot_display_name", null);
            // Parking details are parsed only for Park tickets that have a section_name,
            // preferring the lot display name when it is not empty. For example, "Gold Lot A"
            // splits into type from "Gold" and section "Lot A".
            if ((m_TicketType == Ticket.Type.Park) && (section != null)) {
                String[] parts = null;
                if ((m_ParkingLotDisplayName != null) && (m_ParkingLotDisplayName.length() > 0)) {
                    parts = m_ParkingLotDisplayName.split(" ");
                } else {
                    parts = section.split(" ");
                }

                // First word is the lot type, the rest forms the lot section
                if (1 < parts.length) {
                    m_ParkingLotType = parkingTypeFromString(parts[0]);
                    m_ParkingLotSection = parts[1];
                    for (int i = 2; i < parts.length; i++) {
                        if ((m_ParkingLotDisplayName != null) && (m_ParkingLotDisplayName.length() > 0)) {
                            m_ParkingLotSection += " " + parts[i];
                        } else {
                            m_ParkingLotSection += " " + parts[i];
                        }
                    }
                } else {
                    // A one-word name is looked up as a whole. If it matches a known parking type,
                    // the section is null; otherwise the word itself becomes the section and the
                    // type stays ParkingLotTypeUnknown.
                    m_ParkingLotType = Tickets.Ticket.parkingTypeFromString(section);
                    m_ParkingLotSection = (m_ParkingLotType != Ticket.ParkingLotTypeUnknown) ? null : section;
                }

            }
            // Name and color are looked up even for tickets that are not Park tickets, using the
            // type value 0 that such tickets keep.
            m_ParkingLotName = (m_ParkingTypes != null) ? m_ParkingTypes.getName(m_ParkingLotType) : "";
            m_ParkingLotColor = (m_ParkingTypes != null) ? m_ParkingTypes.getColor(m_ParkingLotType) : 0xFFFFFFFF;
            m_Electronic = Utils.JSON.optBoolean(data, "electronic", false);
            m_Pending = Utils.JSON.optBoolean(data, "pending", false);
            m_ValidationTime = Utils.JSON.optIsoDate(data, "validated_at", null);
            m_DisabledTime = Utils.JSON.optIsoDate(data, "disabled_at", null);
            m_Transferrable = Utils.JSON.optBoolean(data, "transferable", false);
            sectionUuid = Utils.JSON.optString(data, "section_uuid", null);
            sectionName = Utils.JSON.optString(data, "section_display_name", null);
            hasParkingSpace = Utils.JSON.optBoolean(data, "assigned_parking", false);
            parkingSpaceName = Utils.JSON.optString(data, "parking_space_display_name", null);
            parkingSpaceNum = Utils.JSON.optString(data, "parking_space_number", null);
        }

        /**
         * Requires an exact match, ignoring case, so "Game Day" gives Unknown.
         */
        protected static int ticketTypeFromString(String tickerType) {
            if (tickerType != null) {
                if (tickerType.compareToIgnoreCase("GAME") == 0) {
                    return Ticket.Type.Game;
                } else if (tickerType.compareToIgnoreCase("PARKING") == 0) {
                    return Ticket.Type.Park;
                }
            }

            return Ticket.Type.Unknown;
        }

        /**
         * Checks by substring after upper-casing, with GAME tested before PARK. For example,
         * "season_game" gives Game and "parking_pass" gives Park, and a value that contains both
         * words gives Game.
         */
        @SuppressLint("DefaultLocale")
        protected static int ticketTypeFromEventName(String tickerType) {
            if (tickerType != null) {
                if (tickerType.toUpperCase().contains("GAME")) {
                    return Ticket.Type.Game;
                } else if (tickerType.toUpperCase().contains("PARK")) {
                    return Ticket.Type.Park;
                }
            }

            return Type.Unknown;
        }

        public int getTicketMasterAccId() {
            return m_TicketMasterAccId;
        }

        public String getEventUuid() {
            return m_EventUuid;
        }

        public String getEventName() {
            return m_EventName;
        }

        public String getEventDate() {
            return m_EventDate;
        }

        public int getType() {
            return m_TicketType;
        }

        public Date getScannedTime() {
            return m_ScannedTime;
        }

        public int getColor() {
            return m_Color;
        }

        public boolean getPaid() {
            return m_Paid;
        }

        /**
         * True exactly when a scan time is present, the same test that isUsed makes.
         */
        public boolean getUser() {
            return m_ScannedTime != null;
        }

        public String getLotUuid() {
            return m_LotUuid;
        }

        public String getBarcode() {
            return m_Barcode;
        }

        public String getBarcodeType() {
            return m_BarcodeType;
        }

        public String getBarcodeSubType() {
            return m_BarcodeSubType;
        }

        public String getBarcodeSuffix() {
            return m_BarcodeSuffix;
        }

        /**
         * Appends the suffix when both parts exist. For example, "12345" and "A" give "12345A",
         * and a null suffix gives the bare barcode.
         */
        public String getDisplayBarcode() {
            return ((m_Barcode != null) && (m_BarcodeSuffix != null)) ? m_Barcode + m_BarcodeSuffix : m_Barcode;
        }

        public String getQRCodeData() {
            return m_QrCodeData;
        }

        public String getQRCodeWarning() {
            return m_QrCodeWarning;
        }

        public String getTransferStatus() {
            return m_TransferStatus;
        }

        public String getActiveTransferBatch() {
            return m_ActiveTransferBatch;
        }

        public Seat getSeat() {
            return m_Seat;
        }

        public int getParkingLotType() {
            return m_ParkingLotType;
        }

        public String getParkingLotName() {
            return m_ParkingLotName;
        }

        public int getParkingLotColor() {
            return m_ParkingLotColor;
        }

        public String getParkingLotSection() {
            return m_ParkingLotSection;
        }

        public String getParkingLotDisplayName() {
            return m_ParkingLotDisplayName;
        }

        public boolean isElectronic() {
            return m_Electronic;
        }

        public boolean isPending() {
            return m_Pending;
        }

        public boolean isTransferrable() {
            return m_Transferrable;
        }

        public String getSectionUuid() {
            return sectionUuid;
        }

        public String getSectionName() {
            return sectionName;
        }

        public String getParkingSpaceName() {
            return parkingSpaceName;
        }

        public String getParkingSpaceNum() {
            return parkingSpaceNum;
        }

        /**
         * Disabled and validated gives DISABLED; disabled only gives INVALID, which List.load
         * drops. Validated only gives VALID; otherwise pending gives PENDING and everything else
         * gives UNKNOWN.
         */
        public TicketState getTicketState() {
            return (m_DisabledTime != null) ? ((m_ValidationTime != null) ? TicketState.DISABLED : TicketState.INVALID) : ((m_ValidationTime != null) ? TicketState.VALID : (m_Pending ? TicketState.PENDING : TicketState.UNKNOWN));
        }

        /**
         * Changes this ticket in memory and notifies onTicketChanged through the shared Tickets
         * instance, so initInstance must have run first.
         */
        public void setTransferStatus(String transferStatus, String activeTransferBatch) {
            m_TransferStatus = transferStatus;
            m_ActiveTransferBatch = activeTransferBatch;
            Tickets.getInstance().notifyListenersOnUiThread("onTicketChanged", this);
        }

        /**
         * A transfer is in progress when the status is "I", in either case.
         */
        public boolean isTransfering() {
            return (m_TransferStatus != null) && (m_TransferStatus.compareToIgnoreCase("I") == 0);
        }

        public boolean isUsed() {
            return m_ScannedTime != null;
        }

        /**
         * A ticket can be transferred only when it is paid, unscanned, transferable, not already
         * in transfer and has a barcode. If any one of these fails, the result is false.
         */
        public boolean canTransfer() {
            return (m_Paid) && (!isUsed()) && (isTransferrable()) && (!isTransfering()) && (m_Barcode != null);
        }

        /**
         * An event uuid match, ignoring case, wins. On a mismatch with includeChildren set, the
         * result is whatever GameEvents.isChildEventUuid reports, and the name check is skipped. A
         * null event always gives false.
         */
        public boolean belongsTo(GameEvents.GameEvent event, boolean includeChildren) {
            boolean res = false;

            if (event != null) {
                if (m_EventUuid != null) {
                    if (event.getEventUUID().compareToIgnoreCase(m_EventUuid) == 0) {
                        return true;
                    } else if (includeChildren) {
                        return GameEvents.getInstance().isChildEventUuid(m_EventUuid, event.getEventUUID());
                    }
                }

                // Reached when the uuid is missing, or when it does not match and children are not
                // included. Game tickets compare their event name with the event's game id, Park
                // tickets with its park id, ignoring case. Tickets of Unknown type never match
                // here.
                if (m_EventName != null) {
                    String eventName = null;

                    switch (m_TicketType) {
                        case Ticket.Type.Game:
                            eventName = (event != null) ? event.getGameId() : null;
                            break;
                        case Ticket.Type.Park:
                            eventName = (event != null) ? event.getParkId() : null;
                            break;
                    }

                    res = (eventName != null) && (m_EventName.compareToIgnoreCase(eventName) == 0);
                }
            }

            return res;
        }

        /**
         * Returns the first event in GameEvents list order that this ticket belongs to, or null if
         * there is none or no list is loaded.
         */
        public GameEvents.GameEvent getGameEvent(boolean includeChildren) {
            GameEvents.List list = GameEvents.getInstance().getList();
            if (list != null) {
                for (GameEvents.GameEvent event : list) {
                    if (belongsTo(event, includeChildren)) {
                        return event;
                    }
                }
            }

            return null;
        }

        /**
         * Tries the lot uuid, then the lot display name, and finally falls back to the unknown
         * parking lot from ParkingLots.
         */
        public ParkingLots.ParkingLot getParkingLot() {
            ParkingLots.ParkingLot res = null;
            if (res == null) {
                res = ParkingLots.getInstance().getParkingLotByUuid(m_LotUuid);
            }
            if (res == null) {
                res = ParkingLots.getInstance().getParkingLotByName(m_ParkingLotDisplayName);
            }
            if (res == null) {
                res = ParkingLots.getInstance().getUnknownParkingLot();
            }

            return res;
        }

        /**
         * Returns a value only when the ticket has an assigned space. The display name is
         * preferred; otherwise a number such as "12" gives "Parking Space 12", and empty values
         * count as missing.
         */
        public String getParkingSpace() {
            if (!hasParkingSpace) {
                return null;
            }
            if ((parkingSpaceName != null) && (!parkingSpaceName.equals(""))) {
                return parkingSpaceName;
            }
            if ((parkingSpaceNum != null) && (!parkingSpaceNum.equals(""))) {
                return String.format("Parking Space %s", parkingSpaceNum);
            }
            return null;
        }

        /**
         * Treats tickets as equal when either side has no seat, so in a sort they keep their
         * relative order only if the sort is stable.
         */
        public int compareBySeatLoction(Ticket o) {
            if ((m_Seat != null) && (o.m_Seat != null)) {
                return m_Seat.compare(o.m_Seat);

            }
            return 0;
        }

        /**
         * Returns JSONObject.NULL for a missing date, so the key is still written with a JSON
         * null. Other dates are formatted in UTC with milliseconds and a literal Z, using the US
         * locale so the digits do not depend on the device locale.
         */
        private static Object isoDateOrNull(Date date) {
            if (date == null) {
                return JSONObject.NULL;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(date);
        }

        /**
         * Builds a JSON object from the ticket using the same key names that load reads, writing
         * JSON null for missing strings and dates. Each put is wrapped on its own so that one
         * failure does not stop the other keys from being written.
         */
        public String toJSONString() {
            String result;
            JSONObject ticketData = new JSONObject();
            try {
                ticketData.put("scanned_time",
                        isoDateOrNull(m_ScannedTime));
            } catch (Exception e) {
            }
            try {
                ticketData.put("active_transfer_batch",
                        (m_ActiveTransferBatch != null) ? m_ActiveTransferBatch : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("transfer_status",
                        (m_TransferStatus != null) ? m_TransferStatus : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("seat_num",
                        (m_Seat != null) ? m_Seat.getSeat() : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("row_name",
                        (m_Seat != null) ? m_Seat.getRow() : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("barcode",
                        (m_Barcode != null) ? m_Barcode : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("type",
                        (m_Type != null) ? m_Type : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("suffix",
                        (m_BarcodeSuffix != null) ? m_BarcodeSuffix : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("qr_code_data",
                        (m_QrCodeData != null) ? m_QrCodeData : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("qr_code_warning",
                        (m_QrCodeWarning != null) ? m_QrCodeWarning : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("lot_display_name",
                        (m_ParkingLotDisplayName != null) ? m_ParkingLotDisplayName : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("section_name",
                        (m_Seat != null) ? m_Seat.getSection() : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("paid",
                        (m_Paid));
            } catch (Exception e) {
            }
            try {
                ticketData.put("event_uuid",
                        (m_EventUuid != null) ? m_EventUuid : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("ticketmaster_account_id",
                        (m_TicketMasterAccId));
            } catch (Exception e) {
            }
            try {
                ticketData.put("event_date",
                        (m_EventDate != null) ? m_EventDate : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("lot_uuid",
                        JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("event_name",
                        (m_EventName != null) ? m_EventName : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("color",
                        (m_Color));
            } catch (Exception e) {
            }
            // This second put of lot_uuid replaces the JSON null written earlier under the same
            // key.
            try {
                ticketData.put("lot_uuid",
                        (m_LotUuid != null) ? m_LotUuid : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("electronic",
                        (m_Electronic));
            } catch (Exception e) {
            }
            try {
                ticketData.put("pending",
                        (m_Pending));
            } catch (Exception e) {
            }
            try {
                ticketData.put("validated_at",
                        isoDateOrNull(m_ValidationTime));
            } catch (Exception e) {
            }
            try {
                ticketData.put("disabled_at",
                        isoDateOrNull(m_DisabledTime));
            } catch (Exception e) {
            }
            try {
                ticketData.put("transferable",
                        (m_Transferrable));
            } catch (Exception e) {
            }
            try {
                ticketData.put("section_uuid",
                        (sectionUuid != null) ? sectionUuid : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("section_display_name",
                        (sectionName != null) ? sectionName : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("parking_space_display_name",
                        (parkingSpaceName != null) ? parkingSpaceName : JSONObject.NULL);
            } catch (Exception e) {
            }
            try {
                ticketData.put("parking_space_number",
                        (parkingSpaceNum != null) ? parkingSpaceNum : JSONObject.NULL);
            } catch (Exception e) {
            }

            result = (ticketData instanceof JSONObject) ? JSONObjectInstrumentation.toString(ticketData) : ticketData.toString();
            return result;
        }

    }

    /**
     * A GET tickets request with no body, signed by the user's current auth provider when the
     * request is built. Errors are not reported through an error listener; they arrive as a null
     * list.
     */
    private static class Request extends OAuthJsonRequest<List> {

        public Request(String url, Response.Listener<List> listener) {
            super(Request.Method.GET, url, null, User.getInstance().getUserAuthProvider(), listener, null);
        }

        /**
         * Logs the failure with the HTTP status when there is one, then sends null to the normal
         * listener, so didLoadTickets keeps the old list and decides the status.
         */
        @Override
        public void deliverError(VolleyError error) {
            logAnalytics(error != null ? error.networkResponse : null, null);
            deliverResponse(null);
        }

        /**
         * Runs on a Volley worker thread. The raw JSON is saved to storage before the ticket list
         * is built, so the cache holds the full response even when some entries are later dropped
         * as INVALID. A null parsed object gives a success with a null list.
         */
        @Override
        protected Response<Tickets.List> parseNetworkResponse(NetworkResponse response) {
            Response<Tickets.List> result = null;
            try {
                JSONObject ticketresponse = parseResponseJsonObject(response);

                if (ticketresponse != null) {
                    Storage.getInstance().setData(Storage.DataType.TICKETS, (ticketresponse instanceof JSONObject) ? JSONObjectInstrumentation.toString(ticketresponse) : ticketresponse.toString());
                }
                Tickets.List list = Tickets.List.fromJSON(ticketresponse);

                logAnalytics(response, list);
                result = Response.success(list, HttpHeaderParser.parseCacheHeaders(response));

            } catch (UnsupportedEncodingException e) {
                result = Response.error(new ParseError(e));
            } catch (JSONException je) {
                result = Response.error(new ParseError(je));
            }
            return result;
        }

        /**
         * Sends one analytics event for each tickets response, with the TM email, the HTTP code
         * (-1 when there is no response) and a per-event summary. Tickets without an event uuid or
         * with Unknown type are not counted.
         */
        private void logAnalytics(NetworkResponse response, List list) {
            StringBuilder ticketsEventsCounts = new StringBuilder();
            Map<String, Map<Integer, Integer>> eventsMap = new HashMap<String, Map<Integer, Integer>>();
            int responseCode = -1;
            responseCode = (response != null) ? response.statusCode : -1;
            if (list != null) {
                // Per event: key 0 counts game tickets, key 1 counts parking tickets
                for (Ticket ticket : list) {
                    String eventUuid = ticket.getEventUuid();
                    if ((eventUuid != null) && (ticket.getType() != Ticket.Type.Unknown)) {
                        Map<Integer, Integer> eventEntryMap = eventsMap.get(eventUuid);
                        if (eventEntryMap == null) {
                            eventEntryMap = new HashMap<Integer, Integer>();
                            eventsMap.put(eventUuid, eventEntryMap);
                        }
                        if (ticket.getType() == Ticket.Type.Game) {
                            int count = 0;
                            if (eventEntryMap.get(0) != null) {
                                count = eventEntryMap.get(0);
                            }
                            eventEntryMap.put(0, ++count);
                        } else if (ticket.getType() == Ticket.Type.Park) {
                            int count = 0;
                            if (eventEntryMap.get(1) != null) {
                                count = eventEntryMap.get(1);
                            }
                            eventEntryMap.put(1, ++count);
                        }
                    }
                }

                // Each event gives "event_uuid=U tickets_count=2 parkings_count=1", and entries
                // are joined with ";\n". The order follows the HashMap key set, so it is not
                // fixed.
                if (eventsMap.size() > 0) {
                    Set<String> eventsUuids = eventsMap.keySet();
                    for (String eventUuid : eventsUuids) {
                        if (ticketsEventsCounts.length() > 0) {
                            ticketsEventsCounts.append(";\n");
                        }
                        Map<Integer, Integer> eventEntry = eventsMap.get(eventUuid);
                        int ticketsCount = 0;
                        ticketsCount = (eventEntry.get(0) != null) ? eventEntry.get(0) : 0;
                        int parkingsCount = 0;
                        parkingsCount = (eventEntry.get(1) != null) ? eventEntry.get(1) : 0;
                        ticketsEventsCounts.append("event_uuid=").append(eventUuid).append(" ");
                        ticketsEventsCounts.append("tickets_count=").append(ticketsCount).append(" ");
                        ticketsEventsCounts.append("parkings_count=").append(parkingsCount);
                    }
                }
            }
            Analytics.getInstance().send(Analytics.Categories.TICKETS, Analytics.Actions.TICKET_RETRIEVE,
                    new Analytics.Property(Analytics.Properties.TICKET_EMAIL, Tickets.getInstance().getTMUserEmail()),
                    new Analytics.Property(Analytics.Properties.TICKET_EVENTS_COUNTS, ticketsEventsCounts.toString()),
                    new Analytics.Property(Analytics.Properties.TICKET_RESPONSE_CODE, responseCode));
        }
    }

    /**
     * Replaces any existing instance without deactivating it, so callers must deactivate the old
     * one first if it was active.
     */
    public static Tickets initInstance(Context context) {
        g_Instance = new Tickets(context);
        return g_Instance;
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static Tickets getInstance() {
        return g_Instance;
    }

    /**
     * Returns null when there is no environment or the secure host is empty. The host is joined
     * directly to the path, as in the other URL builders below.
     */
    public static String getAuthUrlEmail() {
        String url = null;
        String host = null;
        Environments.Environment env = Environments.getInstance().getEnvironment();
        if (env != null) {
            host = env.getSecureAccessHost();
        }
        if (Utils.Str.lenght(host) > 0) {
            url = String.format("%sapi/1/ticketmaster", host);
        }
        return url;
    }

    public static String getAuthUrlAccountId() {
        String url = null;
        String host = null;
        Environments.Environment env = Environments.getInstance().getEnvironment();
        if (env != null) {
            host = env.getSecureAccessHost();
        }
        if (Utils.Str.lenght(host) > 0) {
            url = String.format("%sapi/1/ticketmaster/link_account_id", host);
        }
        return url;
    }

    public static String getCreateUrl() {
        String url = null;
        String host = null;
        Environments.Environment env = Environments.getInstance().getEnvironment();
        if (env != null) {
            host = env.getSecureAccessHost();
        }
        if (Utils.Str.lenght(host) > 0) {
            url = String.format("%sapi/1/ticketmaster/create_new.json", host);
        }
        return url;
    }

    /**
     * Unlike the authorization, create and validation URLs, this one uses the plain access host
     * rather than the secure one.
     */
    public static String getCancelUrl() {
        String url = null;
        String host = null;
        Environments.Environment env = Environments.getInstance().getEnvironment();
        if (env != null) {
            host = env.getAccessHost();
        }
        if (Utils.Str.lenght(host) > 0) {
            url = String.format("%sapi/1/tickets/cancel_invite.json", host);
        }
        return url;
    }

    public static String getValidationUrl() {
        String url = null;
        String host = null;
        Environments.Environment env = Environments.getInstance().getEnvironment();
        if (env != null) {
            host = env.getSecureAccessHost();
        }
        if (Utils.Str.lenght(host) > 0) {
            url = String.format("%sapi/1/tickets/validate.json", host);
        }
        return url;
    }

    /**
     * batchId must be non-null for a URL to be returned, but it does not appear in the returned
     * URL.
     */
    public static String getAcceptInviteByBatchUrl(String batchId) {
        String url = null;
        String host = null;
        Environments.Environment env = Environments.getInstance().getEnvironment();
        if (env != null) {
            host = env.getAccessHost();
        }
        if ((Utils.Str.lenght(host) > 0) && (batchId != null)) {
            url = String.format("%sapi/1/tickets/accept_invite.json", host);
        }
        return url;
    }
}
