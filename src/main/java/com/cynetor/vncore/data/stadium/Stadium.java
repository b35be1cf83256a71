/*
 * Tracks the user's stadium seat and their orders, and announces changes through Stadium.Listener
 * callbacks. The seat is kept in a field, mirrored into Settings as JSON, restored in activate and
 * optionally reported to the server. Orders come from the nested OrdersData, which loads them over
 * HTTP, caches the raw list in Storage and polls again on a timer whose period depends on the
 * orders' states and the game socket. OrdersData status and content changes return through
 * m_DataListner as listener notifications. Game events reach the orders only between activate,
 * which registers m_GameListner, and deactivate, which removes it.
 */
package com.cynetor.vncore.data.stadium;

import android.content.Context;
import android.os.SystemClock;

import com.android.volley.Response;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.Storage;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class Stadium extends DataActivity {
    /**
     * Set by initInstance and cleared by clearInstance; getInstance returns null before the first
     * initInstance.
     */
    protected static Stadium g_Instance = null;

    protected Seat m_Seat;
    /**
     * An orders update asks for a reload, which is skipped while one is in flight. A socket status
     * change recomputes the poll deadline, because a disconnected socket selects the 10 second
     * period.
     */
    protected Game.Listener m_GameListner = new Game.Listener() {
        @Override
        public void onOrdersUpdated() {
            m_OrdersData.refresh();
        }

        @Override
        public void onSocketStatusChanged() {
            m_OrdersData.updatePollTimer();
        }
    };
    /**
     * Declared before m_OrdersData because that field's initializer passes it in; if the two were
     * swapped, OrdersData would receive null and never report back.
     */
    protected Data.Listener m_DataListner = new Data.Listener() {
        @Override
        public void onStatusChanged(Data data) {
            onDataStatusChanged(data);
        }

        @Override
        public void onDataChanged(Data data) {
            onDataContentChanged(data);
        }
    };
    /**
     * The seat report in flight, set when it is queued and reset to null by doResponse whatever
     * the status.
     */
    protected Http.StatusRequest m_SeatRequest = null;
    protected OrdersData m_OrdersData = new OrdersData(getContext(), m_DataListner);

    @Override
    protected Class<Stadium.Listener> getListenerClass() {
        return Stadium.Listener.class;
    }

    public Stadium(Context context) {
        super(context);
    }

    @Override
    public void activate() {
        super.activate();

        // Restores the seat saved by setSeat; the stored value may be null.
        m_Seat = Seat.fromJSONString(Settings.getInstance().getUserStadiumSeat());

        Game.getInstance().addListener(m_GameListner);
    }

    @Override
    public void deactivate() {
        super.deactivate();

        Game.getInstance().removeListener(m_GameListner);
    }

    @Override
    public void initFromStorage() {
        super.initFromStorage();

        // Falls back to the cached orders only when the base class found nothing in storage;
        // success then means the cached text parsed into an order list.
        if (!m_StorageSucceeded) {
            m_OrdersData.loadOrdersFromStorage();

            m_StorageSucceeded = (m_OrdersData.getList() != null);
        }
    }

    @Override
    public void initOnline(boolean refresh) {
        super.initOnline(refresh);

        // Loads orders only on a refresh request, and only while this activity's status is at or
        // below Initialized.
        if (refresh && getStatus() <=  Status.Initialized) {
            m_OrdersData.load();
        }
    }

    @Override
    public void refresh() {
        super.refresh();

        m_OrdersData.refresh();
    }

    @Override
    public void clear() {
        super.clear();

        m_OrdersData.clear();
    }

    @Override
    public void reload() {
        super.reload();
    }

    public Seat getSeat() {
        return m_Seat;
    }

    public void setSeat(Seat seat) {
        m_Seat = seat;
        // A null seat is saved as null, which clears the stored seat.
        Settings.getInstance().setUserStadiumSeat(m_Seat != null ? m_Seat.toJSONString() : null);

        // Notify the application about the seat changes
        notifyListenersOnUiThread("onSeatChanged");
    }

    /**
     * Like setSeat(Seat), but first reports a non-null seat to the server for the given event; a
     * null seat is only cleared locally.
     */
    public void setSeat(Seat seat, String event_uuid, String seat_type) {
        m_Seat = seat;
        if (m_Seat != null) {
            sendSeatToServer(event_uuid, m_Seat.getSeatUuid(), seat_type);
        }
        Settings.getInstance().setUserStadiumSeat(m_Seat != null ? m_Seat.toJSONString() : null);
        // Notify the application about the seat changes
        notifyListenersOnUiThread("onSeatChanged");
    }

    protected void sendSeatToServer(String event_uuid, String seatid, String seat_type ) {
        User user = User.getInstance();

        if (user != null ) {
            // Request body carries event_uuid, seat_uuid and seat_type, each as a JSON string.
            String sData = String.format("{\"event_uuid\":\"%s\", \"seat_uuid\":\"%s\", \"seat_type\":\"%s\"}", event_uuid, seatid, seat_type );
            // Its response only clears m_SeatRequest, so the returned status code is not acted on.
            Requests.getInstance().getQueue().add (
                    m_SeatRequest = new Http.StatusRequest(user.getReportSeatUrl(), sData, user.getUserAuthProvider(), new Response.Listener<Integer>() {
                        @Override
                        public void onResponse(Integer status) {
                            doResponse(status);
                        }
                    }));
        }
    }

    public void doResponse( int status ){
        m_SeatRequest = null;
    }

    protected void onDataStatusChanged(Data data) {
        setStatus(data.getStatus());

        // Order listeners hear of a status change only when a load succeeds; the Loading and
        // Failed statuses are not announced as order changes.
        if (data.getType() == Data.Type.Order) {
            if (data.getStatus() == Status.Succeeded) {
                notifyListenersOnUiThread("onOrdersChanged");
            }
        }
    }

    protected void onDataContentChanged(Data data) {
        // Content changes come from the local addOrder and updateOrder, which call onDataChanged
        // directly.
        if (data.getType() == Data.Type.Order) {
            notifyListenersOnUiThread("onOrdersChanged");
        }
    }

    public Order.List getOrders() {
        return m_OrdersData.getList();
    }

    /**
     * Keeps the orders whose isToday accepts today's midnight date; the result is an empty list,
     * never null, when no orders are loaded.
     */
    public Order.List getTodayOrders() {
        Date today = Utils.DateTime.midnightDate();
        Order.List all_orders = getOrders();
        Order.List today_orders = new Order.List();

        if (all_orders != null) {
            for (Order order : all_orders) {
                if (order.isToday(today)) {
                    today_orders.addOrder(order);
                }
            }
        }

        return today_orders;
    }

    public int getOrdersStatus() {
        return m_OrdersData.getStatus();
    }

    public void addOrder(Order order) {
        m_OrdersData.addOrder(order);
    }

    public void updateOrder(Order updatedOrder) {
        m_OrdersData.updateOrder(updatedOrder);
    }

    public void refreshOrders() {
        m_OrdersData.refresh();
    }

    /**
     * Null for a null id or while no list exists; otherwise the list's lookup by id.
     */
    public Order getOrder(String orderUUID) {
        return orderUUID != null
                && m_OrdersData != null
                && m_OrdersData.getList() != null
                ? m_OrdersData.getList().getOrder(orderUUID) : null;
    }

    public static Stadium initInstance(Context context) {
        // Replaces any earlier instance without deactivating it.
        return g_Instance = new Stadium(context);
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static Stadium getInstance() {
        return g_Instance;
    }

    public static class Listener extends DataActivity.Listener {
        public void onSeatChanged() {

        }

        public void onOrdersChanged() {

        }
    }

    private static class OrdersData extends Data {
        /**
         * Poll periods in milliseconds: 10 s while the socket is down or the last load failed, 4 s
         * with pending assigned orders, 60 s with open orders. When several apply, the shortest
         * wins.
         */
        protected final long m_PollInterval = 10 * 1000;
        protected final long m_PendingInterval = 4 * 1000;
        protected final long m_IdleInterval = 60 * 1000;

        protected Context m_Context;
        protected Timer m_PollTimer;
        /**
         * Elapsed-realtime deadline of the next poll, or 0 when none is scheduled.
         */
        protected long m_PollTime;

        public OrdersData(Context context, Data.Listener listener) {
            super(Type.Order, listener);

            m_Context = context;
        }

        public Order.List getList() {
            // Null until something is loaded, or when the stored data is not an order list.
            return m_Data != null && m_Data instanceof Order.List ? (Order.List)m_Data : null;
        }

        public void loadOrdersFromStorage() {
            Object obj = Storage.getInstance().getData(Storage.DataType.ORDERS);

            // Reads the text cached by didLoad; on a parse error the trace is printed and m_Data
            // keeps its previous value.
            if (obj != null && obj instanceof String) {
                try {
                    m_Data = Order.List.fromJSON(JSONArrayInstrumentation.init((String)obj));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String getUrl() {
            Environments.Environment environment = Environments.getInstance().getEnvironment();
            // Host and path are joined with no separator, so any slash must come from the host
            // value; canLoad keeps this from being used without an environment.
            return String.format("%sv2/orders", environment != null ? environment.getStadiumHost() : null);
        }

        @Override
        protected void didLoad(Http.ObjectQueryResponse response) {
            super.didLoad(response);

            // Only successful loads are cached, so a failed load leaves the previous cached list
            // in Storage.
            if (m_Status == Status.Succeeded) {
                if (response.getList() != null) {
                    // Store the orders only when received them from the server
                    Storage.getInstance().setData(
                            Storage.DataType.ORDERS,
                            (response.getList() instanceof JSONArray) ? JSONArrayInstrumentation.toString(response.getList()) : response.getList().toString());
                }
            }

            // Runs after every load, success or failure, so the next poll deadline is always
            // recomputed.
            updatePollTimer();
        }

        @Override
        protected Object doLoad(Http.ObjectQueryResponse response) {
            return Order.List.fromJSON(response.getList());
        }

        @Override
        protected void clear() {
            super.clear();

            // Also stops polling, besides cancelling the request and dropping the data.
            clearPollTimer();
        }

        /**
         * Inserts at the front, creating the list if none was loaded yet. It then notifies the
         * listener and re-evaluates polling, since the new order may be pending or open.
         */
        void addOrder(Order order) {
            Order.List list = getList();

            if (list == null) {
                list = new Order.List();
                m_Data = list;
            }

            list.add(0, order);

            if (m_Listener != null) {
                m_Listener.onDataChanged(this);
            }

            updatePollTimer();
        }

        /**
         * Replaces the order with the same uuid and moves it to the front; an order not found
         * there is simply added. With no list loaded, the order is dropped and only logged, yet
         * listeners are still notified.
         */
        public void updateOrder(Order order) {
            Order.List list = getList();

            if (list != null) {
                Order orderForRemove = list.getOrder(order.getOrderUuid());
                CyneTorLog.d(this,"orderForRemove"+orderForRemove);
                list.remove(orderForRemove);
                list.add(0, order);
            }
            else
            {
                CyneTorLog.d(this,"(Unexpected case)Stadium.UpdateOrder.getList == Null: This was causing an Exception : " + "m_Data != null =" + (m_Data != null) );
            }

            if (m_Listener != null) {
                m_Listener.onDataChanged(this);
            }

            updatePollTimer();
        }

        /**
         * Picks the smallest applicable period, and only when the status value is above 2;
         * otherwise interval stays 0 and the timer is stopped. Example: open orders with a
         * connected socket give 60000; adding a pending assigned order gives 4000; a disconnected
         * socket alone gives 10000.
         */
        public void updatePollTimer() {
            final Context context = m_Context;

            long interval = 0;
            if (2 < getStatus()) {
                Order.List list = getList();

                if (list != null && list.hasPendingAssignedOrders()) {
                    interval = 0 < interval ? Math.min(m_PendingInterval, interval) : m_PendingInterval;
                }

                if (list != null && list.hasOpenedOrders()) {
                    interval = 0 < interval ? Math.min(m_IdleInterval, interval) : m_IdleInterval;
                }

                // Poll every 10 seconds while the socket is not connected or the last load failed
                if (Game.getInstance().getSocketStatus() != Game.SocketStatus.Connected
                    || getStatus() == Status.Failed) {
                    interval = 0 < interval ? Math.min(m_PollInterval, interval) : m_PollInterval;
                }
            }

            if (0 < interval) {
                // One timer ticks every second and hops to the UI thread. The real schedule is
                // held in m_PollTime, so the timer is created once and then reused.
                if (m_PollTimer == null) {
                    CyneTorLog.d(this, "Setup refresh timer");
                    m_PollTimer = new Timer();
                    m_PollTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Utils.Thread.runOnUiThread(context, new Runnable() {
                                @Override
                                public void run() {
                                    onPollTimer();
                                }
                            });
                        }
                    }, 1000, 1000);
                }

                long time = SystemClock.elapsedRealtime() + interval;

                // An existing earlier deadline is kept, so a call can bring the next poll closer
                // but never push it back. Example: with a deadline 5 s away and a new interval of
                // 60 s, the poll still happens in 5 s.
                if (0 < m_PollTime) {
                    time = Math.min(m_PollTime, time);
                }

                m_PollTime = time;
            } else {
                clearPollTimer();
            }
        }

        protected void onPollTimer() {
            // Fires once per deadline. m_PollTime is zeroed first, so later ticks do nothing until
            // updatePollTimer sets a new deadline. If a request is already running the poll is
            // skipped, and that request's didLoad re-arms it.
            if (0 < m_PollTime && m_PollTime < SystemClock.elapsedRealtime()) {
                CyneTorLog.d(this, "on refresh timer");
                m_PollTime = 0;

                if (!isLoading()) {
                    refresh();
                }
            }
        }

        protected void clearPollTimer() {
            if (m_PollTimer != null) {
                CyneTorLog.d(this, "Clear refresh timer");
                m_PollTimer.cancel();
                m_PollTimer = null;
                // Resetting the deadline lets the next timer start from a fresh interval instead
                // of an old, earlier deadline.
                m_PollTime = 0;
            }
        }
    }

    /**
     * Base for one remote dataset: holds one in-flight request, the parsed result and a status,
     * and reports status and content changes to its listener.
     */
    private static abstract class Data {
        protected enum Type {
            Vendor,
            POI,
            Order,
            Section
        }

        public static class Listener {

            public void onStatusChanged(Data data) {
            }

            public void onDataChanged(Data data) {
            }
        }

        protected Type m_Type;
        protected int m_Status;
        protected Object m_Data;
        protected Http.JsonRequest m_Request;
        protected Listener m_Listener;

        protected Data(Type type, Listener listener) {
            m_Type = type;
            m_Listener = listener;
        }

        public void load() {
            if (canLoad()) {
                m_Request = new Http.JsonRequest(getUrl(), User.getInstance().getUserAuthProvider(),
                        new Response.Listener<Http.ObjectQueryResponse>() {
                            @Override
                            public void onResponse(Http.ObjectQueryResponse response) {
                                didLoad(response);
                            }
                        });
                Requests.getInstance().getQueue().add(m_Request);
                // Runs after the request is queued, so the listener sees Loading with the request
                // already in the queue.
                setStatus(Status.Loading);
            }
        }

        protected void didLoad(Http.ObjectQueryResponse response) {
            m_Request = null;
            m_Data = doLoad(response);
            // Status becomes Failed whenever doLoad returns null, and earlier data is then
            // replaced with null.
            setStatus(m_Data != null ? Status.Succeeded : Status.Failed);
        }

        protected abstract Object doLoad(Http.ObjectQueryResponse response);

        public void refresh() {
            // Skips while a request is in flight, so repeated refresh calls never stack requests.
            if (m_Request == null && canLoad()) {
                load();
            }
        }

        protected void clear() {
            if (m_Request != null) {
                m_Request.cancel();
                m_Request = null;
            }

            m_Data = null;
            // Assigned directly instead of through setStatus, so the listener is not told of the
            // change to Unknown.
            m_Status = Status.Unknown;
        }

        public Type getType() {
            return m_Type;
        }

        public int getStatus() {
            return m_Status;
        }

        protected void setStatus(int status) {
            // Notifies only on an actual change, so setting the same status twice gives one
            // callback.
            if (m_Status != status) {
                m_Status = status;

                if (m_Listener != null) {
                    m_Listener.onStatusChanged(this);
                }
            }
        }

        protected boolean canLoad() {
            Environments.Environment environment = Environments.getInstance().getEnvironment();
            // Loading needs an environment with a stadium host and a user auth provider; without
            // these, load and refresh do nothing.
            return environment != null && environment.getStadiumHost() != null && User.getInstance().getUserAuthProvider() != null;
        }

        protected boolean isLoading() {
            return m_Request != null;
        }

        protected abstract String getUrl();
    }
}
