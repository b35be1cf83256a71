/*
 * Keeps the signed-in user's parking pass orders, fetched from the access host and mirrored to
 * local storage, as a process-wide instance managed through initInstance, getInstance and
 * clearInstance. The DataActivity lifecycle drives it: initFromStorage restores the cached JSON,
 * while initOnline, refresh and the two listeners trigger loadTicketsOrders. loadTicketsOrders
 * keeps one HTTP request in flight at a time, and didLoadTicketsOrders parses the reply into the
 * nested List of TicketOrder entries, persists it and sets the status. activate registers the
 * Tickets and Game listeners and deactivate removes them, so the two calls should be paired.
 * Clearing the Ticketmaster email drops both the in-memory list and the stored copy.
 */
package com.cynetor.vncore.data.tickets;

import android.content.Context;

import com.android.volley.Response;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.Storage;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketsOrders extends DataActivity {


    /*
     * ===============================================================
     *  Data Members
     * ===============================================================
     */

    protected static TicketsOrders g_Instance = null;

    /**
     * Holds the in-flight request, or null when none is pending; refreshTicketsOrders checks it to
     * avoid duplicate loads, and loadTicketsOrders cancels it before starting a new one.
     */
    protected Http.JsonRequest m_Request = null;

    /**
     * Holds the last successfully parsed orders; it is null until a load or a storage restore
     * succeeds, and it is kept when a later load fails.
     */
    private List m_List = null;

    /*
     * ===============================================================
     *  List
     * ===============================================================
     */

    public static class List extends ArrayList<TicketOrder> {

        private static final long serialVersionUID = 1L;


        /*
         * ===============================================================
         *  List Construction
         * ===============================================================
         */

        protected List() {
        }

        protected List(final JSONArray list) {
            load(list);
        }


        /*
         * ===============================================================
         *  List Construction Helpers
         * ===============================================================
         */

        public static List fromJSON(final JSONArray list) {
            return (list != null) ? new List(list) : null;
        }

        /**
         * Reads the "parking_pass_orders" array from a response object; a missing array gives
         * null, while an empty array gives an empty list.
         */
        public static List fromJSON(final JSONObject data) {
            return (data != null) ? fromJSON(data.optJSONArray("parking_pass_orders")) : null;
        }


        /*
         * ===============================================================
         *  List Data Methods
         * ===============================================================
         */

        protected void load(final JSONArray list) {
            // Clearing first makes a repeated load replace the contents; null or non-object
            // elements are skipped, so the list can be shorter than the array.
            clear();

            final int count = ((list != null) ? list.length() : 0);
            for (int i = 0; i < count; i++) {
                final TicketOrder item = TicketOrder.fromJSON( list.optJSONObject(i) );
                if (item != null) {
                    add(item);
                }
            }
        }
    }

    /*
     * ===============================================================
     *  TicketOrder
     * ===============================================================
     */

    public static class TicketOrder {

        protected String m_LotUUID;
        protected String m_LotName;
        protected String m_TMAcctId;
        protected String m_TMEmail;
        protected String m_EventUUID;
        protected String m_EventName;
        protected String m_EventSiteName;
        protected String m_BarCode;
        protected String m_OrderNum;
        protected String m_ParkingPassOrderUUID;
        protected String m_PriceCode;
        protected String m_RowName;
        protected String m_SeatNum;

        /*
        * ===============================================================
        *  Order Construction
        * ===============================================================
        */

        protected TicketOrder() {
        }

        protected TicketOrder(final JSONObject order) {
            load(order);
        }

        /*
         * ===============================================================
         *  Order Construction Helpers
         * ===============================================================
         */

        protected static TicketOrder fromJSON(final JSONObject item) {
            return (item != null) ? new TicketOrder(item) : null;
        }

        /*
         * ===============================================================
         *  Order Data Methods
         * ===============================================================
         */

        protected void load(final JSONObject order) {

            // Event, lot and Ticketmaster account details come from three nested objects, each
            // fetched with optJSONObject and read with a null fallback. The barcode, order number,
            // pass uuid, price code, row and seat are read from the order object itself.
            JSONObject data = order.optJSONObject("event");

            m_EventUUID     = Utils.JSON.optString(data, "event_uuid", null);
            m_EventName      = Utils.JSON.optString(data, "name", null);
            m_EventSiteName     = Utils.JSON.optString(data, "site_name", null);

            data = order.optJSONObject("lot");

            m_LotUUID     = Utils.JSON.optString(data, "lot_uuid", null);
            m_LotName      = Utils.JSON.optString(data, "name", null);

            data = order.optJSONObject("ticketmaster_account");

            m_TMAcctId    = Utils.JSON.optString(data, "acct_id", null);
            m_TMEmail     = Utils.JSON.optString(data, "email", null);

            m_BarCode     = Utils.JSON.optString(order, "barcode", null);
            m_OrderNum     = Utils.JSON.optString(order, "order_num", null);
            m_ParkingPassOrderUUID     = Utils.JSON.optString(order, "parking_pass_order_uuid", null);
            m_PriceCode     = Utils.JSON.optString(order, "price_code", null);
            m_RowName     = Utils.JSON.optString(order, "row_name", null);
            m_SeatNum     = Utils.JSON.optString(order, "seat_num", null);
        }

        public String getPriceCode() {
            return m_PriceCode;
        }

        public String getRowName() {
            return m_RowName;
        }

        public String getSeatNum() {
            return m_SeatNum;
        }

        public String getLotUUID() {
            return m_LotUUID;
        }

        public String getLotName() {
            return m_LotName;
        }

        public String getEventUUID() {
            return m_EventUUID;
        }

        public String getEventNam() {
            return m_EventName;
        }

        public String getEventSiteName() {
            return m_EventSiteName;
        }

        public String getTMAcctId() {
            return m_TMAcctId;
        }

        public String getTMEmail() {
            return m_TMEmail;
        }

        }



    /*
     * ===============================================================
     *  TicketsOrders Construction
     * ===============================================================
     */

    public TicketsOrders(final Context context) {
        super(context);
    }


    /*
     * ===============================================================
     *  TicketsOrders Instance Methods
     * ===============================================================
     */

    public static TicketsOrders initInstance(final Context context) {
        // Each call replaces the shared instance with a fresh one; getInstance returns null until
        // this has been called, and again after clearInstance.
        return ( (g_Instance = new TicketsOrders(context)) );
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static TicketsOrders getInstance() {
        return g_Instance;
    }



    /*
     * ===============================================================
     *  TicketsOrders DataActivity Methods
     * ===============================================================
     */

    @Override
    public void activate() {
        super.activate();

        // Because listeners are added here and removed in deactivate, an email change or an orders
        // update triggers a reload only while this activity is active.
        Tickets.getInstance().addListener(m_TicketListener);
        Game.getInstance().addListener(m_GameListner);
    }

    @Override
    public void deactivate() {
        super.deactivate();

        Tickets.getInstance().removeListener(m_TicketListener);
        Game.getInstance().removeListener(m_GameListner);
    }

    @Override
    public void initFromStorage() {
        super.initFromStorage();

        // Storage is read only when the superclass has not already marked it as succeeded; success
        // here means the stored JSON parsed into a list.
        if (!m_StorageSucceeded) {
            loadTicketsOrdersFromStorage();
            m_StorageSucceeded = (m_List != null);
        }
    }

    @Override
    public void initOnline(final boolean didLoadGlobals) {
        super.initOnline(didLoadGlobals);

        // The online load waits until the globals have loaded and runs only while getStatus() is
        // at or below Initialized.
        if (didLoadGlobals && (getStatus() <= Status.Initialized)) {
            loadTicketsOrders();
        }
    }

    @Override
    public void refresh() {
        super.refresh();

        // refreshTicketsOrders skips the load when a request is already pending.
        refreshTicketsOrders();
    }

    @Override
    public void clear() {
        super.clear();

        clearTicketsOrders();
    }

    @Override
    public void reload() {
        super.reload();
    }


    /*
     * ===============================================================
     *  Listeners
     * ===============================================================
     */

    protected Tickets.Listener m_TicketListener = new Tickets.Listener() {

        @Override
        public void onTMEmailChanged() {
            TicketsOrders.this.onTMEmailChanged();
        }
    };

    /**
     * An orders update from Game goes through refresh, so it is ignored while a request is in
     * flight.
     */
    protected Game.Listener m_GameListner = new Game.Listener() {
        @Override
        public void onOrdersUpdated() {
            TicketsOrders.this.refresh();
        }
    };

    /*
     * ===============================================================
     *  Event Handlers
     * ===============================================================
     */

    protected void onTMEmailChanged() {

        // A present email starts a fresh load. A cleared email wipes the cached list and the
        // stored copy and then notifies, unless the status is already Unknown; clearTicketsOrders
        // itself sets Unknown, so a second clear in a row does nothing.
        if (Tickets.getInstance().getTMUserEmail() != null) {
            loadTicketsOrders();
        } else if (m_Status != Status.Unknown) {
            clearTicketsOrders();
            clearTicketsOrdersFromStorage();
            notifyStatusChange();
        }
    }


    /*
     * ===============================================================
     *  Refreshing
     * ===============================================================
     */

    private void refreshTicketsOrders() {
        /* Only load if no request is pending */
        if ((m_Request == null)) {
            loadTicketsOrders();
        }
    }


    /*
     * ===============================================================
     *  TicketsOrders Data Methods
     * ===============================================================
     */

    private void loadTicketsOrders() {

        /* Get our environment information... */
        final Environments.Environment env = Environments.getInstance().getEnvironment();

        /* Get our host */
        final String loadHost = ((env != null) ? env.getAccessHost() : null);

        /* Get our user for the request */
        final OAuth user = User.getInstance().getUserAuthProvider();

        /* Get Ticketmaster email */
        final String loadEmail = Tickets.getInstance()!=null ? Tickets.getInstance().getTMUserEmail() : null;

        /* If any info is missing then don't load */
        if ((loadHost != null) && (user != null) && (loadEmail != null)) {

            // Nothing happens, and the status is left as it is, unless the host, the auth provider
            // and the Ticketmaster email are all present. Cancelling any pending request means
            // only the latest request's reply reaches didLoadTicketsOrders.
            if (m_Request != null) {
                m_Request.cancel();
            }

            /* Build our url... */
            final String loadUrl = String.format("%sapi/1/ticket_orders", loadHost);

            // The path is appended directly to the host, so the host must end with a slash: a host
            // of "h/" gives "h/api/1/ticket_orders". The email only gates the request and is not
            // part of the URL. The request is given only a success listener.
            m_Request = new Http.JsonRequest(loadUrl, user,
                    new Response.Listener<Http.ObjectQueryResponse>() {

                        @Override
                        public void onResponse(final Http.ObjectQueryResponse response) {
                            didLoadTicketsOrders(response);
                        }

            });

            Requests.getInstance().getQueue().add(m_Request);

            // Status moves to Loading only after the request has been queued.
            setStatus(Status.Loading);
        }
    }

    private void didLoadTicketsOrders(final Http.ObjectQueryResponse response) {

        // Clearing the handle first lets refreshTicketsOrders start a new load once this reply has
        // arrived.
        m_Request = null;

        /* Get our orders json object */
        final JSONObject data = ((response != null) ? response.getObject() : null);

        /* Try and create a list from it */
        final List ticketsOrders = ((data != null) ? List.fromJSON(data) : null);

        // Only a parsable reply replaces the list and the stored copy; otherwise the previous list
        // stays. So the status still ends as Succeeded if, for example, orders were restored from
        // storage earlier.
        if (ticketsOrders != null) {
            /* Cache the new orders in our instance... */
            m_List = ticketsOrders;

            /* Store the orders in our persistence... */
            Storage.getInstance().setData(Storage.DataType.TICKETS_ORDERS,
                    JSONObjectInstrumentation.toString(data));
        }

        /* Update our status based on our orders... */
        setStatus((m_List != null) ? Status.Succeeded : Status.Failed);

    }

    private void loadTicketsOrdersFromStorage() {

        /* Get the tickets orders data */
        final Object data = Storage.getInstance().getData(Storage.DataType.TICKETS_ORDERS);
        // Only a stored String is used, which is the raw response JSON that didLoadTicketsOrders
        // writes.
        if ((data != null) && (data instanceof String)) {


            /* Create a new list from the data */
            try {
                // A parse failure is printed and leaves m_List unchanged; if the list is still
                // null, initFromStorage records the storage load as failed.
                m_List = List.fromJSON(JSONObjectInstrumentation.init((String) data));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void clearTicketsOrdersFromStorage() {

        /* Clear any old storage */
        Storage.getInstance().clearData(Storage.DataType.TICKETS_ORDERS);
    }

    private void clearTicketsOrders() {
        // Cancelling the pending request keeps a late reply from refilling the list after it has
        // been cleared.
        if (m_Request != null) {
            m_Request.cancel();
            m_Request = null;
        }

        m_List = null;

        // m_Status is written directly rather than through setStatus, and onTMEmailChanged follows
        // this call with notifyStatusChange.
        m_Status = Status.Unknown;
    }


    /*
     * ===============================================================
     *  TicketsOrders Lookup Methods
     * ===============================================================
     */

    public List getOrders() {
        // Returns the held list itself, or null before any successful load or restore.
        return m_List;
    }

}
