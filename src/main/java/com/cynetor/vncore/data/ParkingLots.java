/*
 * Fetches the signed-in user's parking lots from the current environment's lots URL and keeps them
 * as a single shared instance, falling back to the last response saved in Storage. A GET request
 * parses the JSON, stores the raw text, and hands a List to didLoadLots, which swaps it in and
 * sets the status. List turns the nested hits array into ParkingLot objects, indexes them by uuid
 * and sets aside the placeholder lot. Lookups by uuid or sub-lot name read whichever List is
 * current, and clear cancels any pending request before dropping that list.
 */
package com.cynetor.vncore.data;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingLots extends DataActivity {

    public static class List extends ArrayList<ParkingLot> {
        private static final long serialVersionUID = 1L;
        /**
         * Signs the GET with the current user's auth provider, so a token is needed for a load to
         * succeed.
         */
        public static class Request extends OAuthJsonRequest<List> {
            public Request(String url, Response.Listener<List> listener) {
                super(Method.GET, url, null, User.getInstance().getUserAuthProvider(), listener, null);
            }
            /**
             * A failed request still reaches the success listener, with null, so didLoadLots is
             * the single place that ends a load.
             */
            public void deliverError(VolleyError error) { deliverResponse(null); }
            @Override
            protected Response<List> parseNetworkResponse(NetworkResponse response) {
                try {
                    JSONObject data = parseResponseJsonObject(response);
                    if (data != null) {
                        // The raw JSON is saved before parsing, so loadLotsFromStorage can rebuild
                        // the same List on the next start without the network.
                        Storage.getInstance().setData(Storage.DataType.PARKING_LOTS, (data instanceof JSONObject) ? JSONObjectInstrumentation.toString(data) : data.toString());
                    }
                    List list = List.fromJSON(data);
                    // Cache headers from the response go to the Volley cache along with the parsed
                    // List.
                    return Response.success(list, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    return Response.error(new ParseError(unsupportedEncodingException));
                } catch (JSONException jsonException) {
                    return Response.error(new ParseError(jsonException));
                }
            }
        } // class List.Request

        /**
         * Null input gives null rather than an empty List, which lets callers tell "no data" from
         * "no lots".
         */
        public static List fromJSON(JSONObject data) { return data != null ? new List(data) : null; }
        public List(JSONObject data) { super(); load(data); }
        public void load(JSONObject data) {
            // The lots sit two levels deep as hits.hits; a missing level yields n = 0 and an empty
            // List.
            JSONObject hits = data != null ? data.optJSONObject("hits") : null;
            JSONArray list = hits != null ? hits.optJSONArray("hits") : null;
            int n = list != null ? list.length() : 0;
            for (int i = 0; i < n; ++i) {
                // Entries that are not objects come back null from optJSONObject and are skipped.
                ParkingLot parkingLot = ParkingLot.fromJSON(list.optJSONObject(i));
                if (parkingLot != null) add(parkingLot);
            }
            // Both derived fields are rebuilt here; the field initializers run before the
            // constructor body, so these assignments replace them.
            lotsMap = new HashMap<String, ParkingLot>();
            unknown = null;
            // Walking from the end lets remove(i) drop an entry without shifting any index still
            // to be visited. With duplicate uuids at index 1 and 3, index 3 is put first and index
            // 1 overwrites it, so the earlier lot wins.
            for (int i = size() - 1; i >= 0; --i) {
                ParkingLot parkingLot = get(i);
                String lotUuid = parkingLot.getLotUuid();
                if (lotUuid != null) {
                    // The all-zero uuid marks the placeholder lot for unknown locations
                    if (lotUuid.equals("00000000-0000-0000-0000-000000000000")) {
                        unknown = parkingLot;
                        remove(i);
                        // The placeholder is never put in lotsMap, so getParkingLotByUuid cannot
                        // return it.
                        continue;
                    }
                    // Only non-empty uuids are indexed; such lots stay in the list but are found
                    // only by iteration.
                    if (lotUuid.length() > 0) {
                        lotsMap.put(lotUuid, parkingLot);
                    }
                }
            }
        }
        /**
         * Keyed by lot uuid, read directly by getParkingLotByUuid.
         */
        protected Map<String, ParkingLot> lotsMap = new HashMap<String, ParkingLot>();
        /**
         * Stays null when no placeholder lot was in the response.
         */
        protected ParkingLot unknown = null;
    } // class List

    public static class ParkingLotDirection {
        public static class List extends ArrayList<ParkingLotDirection> {
            private static final long serialVersionUID = 1L;
            public static List fromJSON(JSONArray list) { return list != null ? new List(list) : null; }
            protected List() { super(); }
            protected List(JSONArray list) { super(); load(list); }
            protected void load(JSONArray list) {
                // Clears first, so calling load again replaces the entries instead of appending.
                clear();
                int n = list != null ? list.length() : 0;
                for (int i = 0; i < n; ++i) {
                    ParkingLotDirection parkingLotDirection = ParkingLotDirection.fromJSON(list.optJSONObject(i));
                    if (parkingLotDirection != null) add(parkingLotDirection);
                }
            }
        } // class ParkingLotDirection.List

        protected static ParkingLotDirection fromJSON(JSONObject data) { return data != null ? new ParkingLotDirection(data) : null; }
        protected ParkingLotDirection(JSONObject data) { super(); load(data); }
        /**
         * Assumes data is non-null; fromJSON is the guarded entry point.
         */
        protected void load(JSONObject data) { label = data.optString("label"); mapUrl = data.optString("map_url"); overlay = data.optString("overlay"); }

        public String getLabel() { return label; }
        public String getMapUrl() { return mapUrl; }
        public String getOverlay() { return overlay; }

        private String label;
        private String mapUrl;
        private String overlay;
    } // class ParkingLotDirection

    public static class ParkingLot {
        protected static ParkingLot fromJSON(JSONObject data) { return data != null ? new ParkingLot(data) : null; }
        protected ParkingLot(JSONObject data) { super(); load(data); }
        protected void load(JSONObject data) {
            JSONObject source =  data.optJSONObject("_source");
            lotUuid = source.optString("lot_uuid");
            name = source.optString("display_name");
            shortDisplayName = source.optString("short_display_name");
            // directions is null when the key is absent, not an empty list.
            directions = ParkingLotDirection.List.fromJSON(source.optJSONArray("directions"));
            subLots = Utils.JSON.optList(source.optJSONArray("sublots"));
            listImageSpec = new Configs.ConfigImageSpec(source.optJSONObject("list_block"));
            detailImageSpec = new Configs.ConfigImageSpec(source.optJSONObject("detail"));
            cardImageSpec = new Configs.ConfigImageSpec(source.optJSONObject("card"));
            color = Utils.Colors.getColor(source.optString("hex_color"));
        }

        public String getLotUuid() { return lotUuid; }
        public String getName() {
            return name;
        }
        public String getShortDisplayName() { return shortDisplayName; }
        public ParkingLotDirection.List getDirections() { return directions; }
        public java.util.List<String> getSubLots() { return subLots; }
        public Configs.ConfigImageSpec getListImageSpec() { return listImageSpec; }
        public Configs.ConfigImageSpec getDetailImageSpec() { return detailImageSpec; }
        public Configs.ConfigImageSpec getCardImageSpec() { return cardImageSpec; }
        public int getColor() { return color; }

        protected String lotUuid;
        protected String name;
        protected String shortDisplayName;
        protected java.util.List<String> subLots;
        protected int color;
        protected ParkingLotDirection.List directions;
        protected Configs.ConfigImageSpec listImageSpec;
        protected Configs.ConfigImageSpec detailImageSpec;
        protected Configs.ConfigImageSpec cardImageSpec;
    } // class ParkingLot

    public ParkingLots(Context context) { super(context); }

    public void activate() { super.activate(); }
    public void deactivate() { super.deactivate(); }

    public void initFromStorage() {
        super.initFromStorage();
        // Storage is read only when the base class did not already restore data, and counts as
        // success only if a List was parsed.
        if (!m_StorageSucceeded) {
            loadLotsFromStorage();
            m_StorageSucceeded = m_List != null;
        }
    }

    public void initOnline(boolean online) {
        super.initOnline(online);
        // Loads only when online and the status has not moved past Initialized, so a later
        // reconnect does not start a second load.
        if (online && (getStatus() <= Status.Initialized)) {
            loadLots();
        }
    }

    public void refresh() {
        super.refresh();
        refreshLots();
    }

    public void clear() {
        super.clear();
        clearLots();
    }

    public void refreshLots() {
        // Skips while a request is in flight and when no auth provider exists, since the request
        // needs one to sign.
        if ((m_Request == null) && canLoadLots()) loadLots();
    }
    private boolean canLoadLots() { return User.getInstance().getUserAuthProvider() != null; }

    private void loadLotsFromStorage() {
        Object data = Storage.getInstance().getData(Storage.DataType.PARKING_LOTS);
        if (data != null && (data instanceof String)) {
            // Any parse failure is printed and leaves m_List unchanged.
            try { m_List = List.fromJSON(JSONObjectInstrumentation.init((String)data)); } catch(Exception e) { e.printStackTrace(); }
        }
    }

    private void loadLots() {
        User.getInstance().getUserAuthProvider();
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        String url = environment != null ? environment.getLotsUrl() : null;
        // Without an environment or lots URL nothing is sent and the status stays as it was.
        if (url != null) {
            // Cancelling the older request keeps its response from being delivered after the new
            // one.
            if (m_Request != null) m_Request.cancel();
            m_Request = new List.Request(url, new Response.Listener<List>() {
                @Override
                public void onResponse(List result) {
                    didLoadLots(result);
                }
            }
            );
            Requests.getInstance().getQueue().add(m_Request);
            // Set after queueing; didLoadLots later replaces it with Succeeded or Failed.
            setStatus(Status.Loading);
        }
    }

    private void didLoadLots(List lots) {
        // Clearing the handle first lets refreshLots start a new load.
        m_Request = null;
        // A null result keeps the previous list, so a failed refresh after a good load still
        // reports Succeeded.
        if (lots != null) m_List = lots;
        setStatus(m_List != null ? Status.Succeeded : Status.Failed);
    }

    private void clearLots() {
        // Cancelling prevents a late response from filling m_List again after the clear.
        if (m_Request != null) {
            m_Request.cancel();
            m_Request = null;
        }
        if (m_List != null) {
            // Emptying before dropping means code still holding the old List sees it empty.
            m_List.clear();
            m_List = null;
        }
    }

    public List getList() { return m_List; }
    public ParkingLot getParkingLotByUuid(String uuid) {
        return m_List != null ? m_List.lotsMap.get(uuid) : null;
    }
    /**
     * Linear search over every lot's sub-lot names, returning the first lot in list order whose
     * sub-lots include name; the lot's own display name is not compared.
     */
    public ParkingLot getParkingLotByName(String name) {
        if (name == null || m_List == null) return null;
        for (ParkingLot parkingLot : m_List) {
            java.util.List<String> subLots = parkingLot.getSubLots();
            if (subLots != null) {
                for (String subLot : subLots) {
                    if (subLot.equals(name)) return parkingLot;
                }
            }
        }
        return null;
    }
    /**
     * Null both before any load and when the response had no placeholder lot.
     */
    public ParkingLot getUnknownParkingLot() { return m_List != null ? m_List.unknown : null; }

    protected com.android.volley.Request<?> m_Request = null;
    protected List m_List = null;

    public static ParkingLots initInstance(Context context) {
        // Each call replaces the shared instance; getInstance returns null before this and after
        // clearInstance.
        g_Instance = new ParkingLots(context);
        return g_Instance;
    }
    public static void clearInstance() { g_Instance = null; }
    public static ParkingLots getInstance() { return g_Instance; }

    protected static ParkingLots g_Instance = null;
}
