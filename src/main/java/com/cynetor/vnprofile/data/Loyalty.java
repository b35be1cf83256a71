/*
 * Keeps the signed-in user's loyalty account state: a linked email, an account data object and a
 * list of points awards. Each is restored from local storage at start and then refreshed from the
 * user service over authorized JSON requests. The data and points halves run side by side, each
 * with its own in-flight request and status, and each successful response is written back to
 * storage for the next launch. A Game listener, the resume hook and login all lead to refresh,
 * which starts a request only when none is pending for that half, and results reach the UI through
 * the string-named callbacks of the nested Listener.
 */
package com.cynetor.vnprofile.data;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.AppLinkCore;
import com.cynetor.vncore.data.Connectivity;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Game;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.Storage;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.OAuthJsonObjectRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Loyalty extends DataActivity {

    /**
     * One shared instance: initInstance replaces it and clearInstance drops it, so getInstance
     * returns null before the first initInstance or after clearInstance.
     */
    protected static Loyalty g_Instance = null;

    public static Loyalty initInstance(Context context) {
        g_Instance = new Loyalty(context);
        return g_Instance;
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static Loyalty getInstance() {
        return g_Instance;
    }

    //-------------------------------------------

    private String m_UserEmail;

    /**
     * Account data last loaded, restored or passed to login; null means none is known, which the
     * status checks and reload rely on.
     */
    private User.LoyaltyData m_Data;
    /**
     * Points history as last parsed; it is kept when a response is empty or fails, so the UI keeps
     * its previous list.
     */
    private PointsItem.List m_Points;

    // status values: 0 unloaded, 1 restored from storage, 2 loading, 3 loaded, 4 failed
    private JsonRequest<?> m_DataRequest;
    private int m_DataStatus;

    /**
     * Pending points request, or null; refreshPoints treats null as nothing pending, so every
     * completion path resets it.
     */
    private JsonRequest<?> m_PointsRequest;
    private int m_PointsStatus;

    //--------------------------------------------
    // constructor
    //--------------------------------------------

    private Loyalty(Context context) {
        super(context);
    }

    //--------------------------------------------
    // data activity interface
    //--------------------------------------------

    @Override
    protected Class<Listener> getListenerClass() { return Listener.class; }

    /**
     * Refetches both data and points whenever the game layer reports a loyalty change; it is
     * registered only between activate and deactivate.
     */
    Game.Listener m_GameListner = new Game.Listener() {
        @Override
        public void onLoyaltyUpdated() {
            refresh();
        };
    };

    @Override
    public void activate() {
        super.activate();

        // Paired with the removal in deactivate; without it the game instance keeps this object
        // reachable and keeps triggering refreshes.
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

        // Falls back to this class's own storage only when the base restore did not succeed, and
        // counts as restored only if both an email and account data came back, so a saved email
        // alone is not enough.
        if (!m_StorageSucceeded) {
            loadFromStorage();
            m_StorageSucceeded = m_UserEmail != null && m_Data != null;
        }
    }

    @Override
    public void initOnline(boolean online) {
        super.initOnline(online);

        // The comparison relies on Status.Unknown and Status.Initialized ordering below Loading,
        // Succeeded and Failed, so only state that is absent or merely restored from storage is
        // fetched; loads in flight or finished are left alone.
        if (online && isLoggedIn() && m_DataStatus <= Status.Initialized)
            loadData();

        if (online && isLoggedIn() && m_PointsStatus <= Status.Initialized)
            loadPoints();
    }

    @Override
    public void refresh() {
        super.refresh();

        // refreshData and refreshPoints each skip the call while their own request is pending, so
        // repeated refreshes do not stack requests.
        refreshData();
        refreshPoints();
    }

    @Override
    public void clear() {
        super.clear();

        // Clearing the email first makes isLoggedIn false before the in-memory and stored copies
        // are wiped.
        m_UserEmail = null;

        clearData();
        clearPoints();

        // The persisted copies go too, so loadFromStorage on the next start finds nothing to
        // restore.
        clearFromStorage();
    }

    @Override
    public void reload() {
        super.reload();

        // Resets finished states so the next initOnline fetches again: with data held the status
        // becomes Initialized, without it Unknown, and both pass the initOnline threshold.
        m_DataStatus = m_Data == null ? Status.Unknown : Status.Initialized;
        m_PointsStatus = m_Points == null ? Status.Unknown : Status.Initialized;
    }

    @Override
    public void onResume() {
        if (Connectivity.getInstance().isOnline()) {
            // Only refreshes after a recent app link while online; a plain resume leaves cached
            // data as it is.
            if (AppLinkCore.getInstance().hasRecentlyLinked) {
                refresh();
            }
        }
    }
    //--------------------------------------------
    // login status
    //--------------------------------------------

    public String getLoyaltyUserEmail() {
        return m_UserEmail;
    }

    public boolean isLoggedIn() {
        return m_UserEmail != null;
    }

    /**
     * Links an account locally: the email goes to settings and the data, if any, to storage, and
     * status becomes Succeeded with data or Unknown without it; passing null data removes the
     * stored copy. Listeners hear the login change before refresh sends new requests.
     */
    public void login(String email, User.LoyaltyData data) {
        m_UserEmail = email;
        Settings.getInstance().setNinersUserEmail(m_UserEmail);

        m_Data = data;
        if (m_Data != null)
            Storage.getInstance().setData(Storage.DataType.LOYALTY_DATA, data.toJSON().toString());
        else
            Storage.getInstance().clearData(Storage.DataType.LOYALTY_DATA);
        m_DataStatus = m_Data != null ? Status.Succeeded : Status.Unknown;
        notifyListeners("onLoyaltyLoginStatusChanged");

        // Runs after the email is set because loadData and loadPoints do nothing unless isLoggedIn
        // holds.
        refresh();
    }

    public void logout() {
        // Analytics gets the linked email, or the data's email when only data is held; nothing is
        // sent when neither exists.
        if (isLoggedIn() || m_Data != null) {
            String email = isLoggedIn() ? m_UserEmail : m_Data.getEmail();
            Analytics.getInstance().send(
                    Analytics.Categories.PROFILE,
                    Analytics.Actions.LOYALTY_UNLINK_ACCOUNT,
                    new Analytics.Property(Analytics.Properties.LOYALTY_EMAIL, email));
        }


        m_UserEmail = null;
        Settings.getInstance().setNinersUserEmail(null);

        // Cancels only the data request: points and cached data are kept, and the data status
        // drops back so a later login can refetch.
        if (m_DataRequest != null) {
            m_DataRequest.cancel();
            m_DataRequest = null;
            m_DataStatus = m_Data == null ? Status.Unknown : Status.Initialized;
        }

        // Asks the service to drop the link with a DELETE to the same link-info URL that loadData
        // reads; listeners hear the login status change only when the response arrives.
        Requests.getInstance().getQueue().add(
                new Http.JsonRequest(
                        Request.Method.DELETE,
                        User.getInstance().getLinkInfoUrl(),
                        null,
                        User.getInstance().getUserAuthProvider(),
                        new Response.Listener<Http.ObjectQueryResponse>() {
                            @Override
                            public void onResponse(Http.ObjectQueryResponse response) {
                                notifyListeners("onLoyaltyLoginStatusChanged");
                            }
                        }));
    }


    //--------------------------------------------
    // persistence
    //--------------------------------------------

    @SuppressWarnings("ConstantConditions")
    protected void loadFromStorage() {
        // The email comes from settings apart from the data, so either can be restored without the
        // other.
        m_UserEmail = Settings.getInstance().getNinersUserEmail();

        Object data;
        User.LoyaltyData loyaltyData = null;
        PointsItem.List pointsData = null;
        data = Storage.getInstance().getData(Storage.DataType.LOYALTY_DATA);
        // Only a string payload is parsed; malformed JSON is swallowed and leaves m_Data and its
        // status untouched.
        if (data != null && data instanceof String) {
            try {
                loyaltyData = User.LoyaltyData.fromJSON(new JSONObject((String) data));
            }
            catch (Exception ex) {
            }

            if (loyaltyData != null) {
                m_Data = loyaltyData;
                m_DataStatus = Status.Initialized;
            }
        }

        // Points are restored the same way, on their own, from the LOYALTY_POINTS entry.
        data = Storage.getInstance().getData(Storage.DataType.LOYALTY_POINTS);
        if (data != null && data instanceof String) {
            try {
                pointsData = PointsItem.List.fromJSON(new JSONArray((String) data));
            } catch (Exception ex) {
            }

            if (pointsData != null) {
                m_Points = pointsData;
                m_PointsStatus = Status.Initialized;
            }
        }
    }

    /**
     * Removes the settings email and both stored payloads; the fields in memory are reset
     * separately by clearData and clearPoints.
     */
    protected void clearFromStorage() {
        Settings.getInstance().setNinersUserEmail(null);

        Storage.getInstance().clearData(Storage.DataType.LOYALTY_DATA);
        Storage.getInstance().clearData(Storage.DataType.LOYALTY_POINTS);
    }

    //--------------------------------------------
    // data
    //--------------------------------------------

    public void refreshData() {
        // A non-null request means one is pending, so this call does nothing until it completes or
        // is cleared.
        if (m_DataRequest == null) {
            loadData();
        }
    }

    /**
     * Fetches link info only when an email is linked and the user has an auth provider; otherwise
     * the status and request stay as they were.
     */
    private void loadData() {
        if (isLoggedIn()) {
            User user = User.getInstance();

            OAuth auth = user.getUserAuthProvider();
            if (auth != null) {
                // Cancels the previous request so only the newest response updates state.
                if (m_DataRequest != null)
                    m_DataRequest.cancel();

                m_DataStatus = Status.Loading;
                m_DataRequest = new OAuthJsonObjectRequest(
                        user.getLinkInfoUrl(),
                        auth,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonData) {
                                // Reset first so a listener notified below can start a new
                                // refresh.
                                m_DataRequest = null;

                                User.LoyaltyData data = User.LoyaltyData.fromJSON(jsonData);
                                // A response that does not parse keeps the old data, and the
                                // status becomes Succeeded if old data exists or Failed if not; a
                                // non-null email in the response replaces the linked email and is
                                // saved to settings.
                                if (data != null) {
                                    m_Data = User.LoyaltyData.fromJSON(jsonData);
                                    Storage.getInstance().setData(Storage.DataType.LOYALTY_DATA, jsonData.toString());
                                    if (m_Data.getEmail() != null) {
                                        m_UserEmail = m_Data.getEmail();
                                        Settings.getInstance().setNinersUserEmail(m_UserEmail);
                                    }
                                }

                                m_DataStatus = m_Data != null ? Status.Succeeded : Status.Failed;
                                notifyListeners("onLoyaltyDataChanged");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                m_DataRequest = null;
                                m_DataStatus = m_Data != null ? Status.Succeeded : Status.Failed;
                                // A 404 from the link-info URL makes clear wipe email, data,
                                // points and storage, and clear also sets the data status to
                                // Unknown, overriding the line above, before the error callback
                                // fires.
                                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 404) {
                                    clear();
                                }
                                notifyListeners("onLoyaltyDataError");
                            }
                        }
                );
                Requests.getInstance().getQueue().add(m_DataRequest);
            }
        }
    }

    /**
     * Cancels any pending data request and forgets the data; the stored copy is removed only by
     * clearFromStorage.
     */
    protected void clearData() {
        if (m_DataRequest != null) {
            m_DataRequest.cancel();
            m_DataRequest = null;
        }

        m_Data = null;
        m_DataStatus = Status.Unknown;
    }

    //--------------------------------------------
    // points
    //--------------------------------------------

    public void refreshPoints() {
        if (m_PointsRequest == null) {
            loadPoints();
        }
    }

    /**
     * Mirrors loadData against the points URL; the list is read from the "points" field of the
     * response object.
     */
    private void loadPoints() {
        if (isLoggedIn()) {
            User user = User.getInstance();

            OAuth auth = user.getUserAuthProvider();
            if (auth != null) {
                if (m_PointsRequest != null)
                    m_PointsRequest.cancel();

                m_PointsStatus = Status.Loading;
                m_PointsRequest = new OAuthJsonObjectRequest(
                        user.getPointsInfoUrl(),
                        auth,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonData) {
                                m_PointsRequest = null;

                                // A response without a "points" array yields null here, so
                                // fromJSON returns null and the previous list is kept; with no
                                // previous list the status ends Failed.
                                JSONArray jsonPoints = jsonData.optJSONArray("points");

                                PointsItem.List data = PointsItem.List.fromJSON(jsonPoints);
                                if (data != null) {
                                    m_Points = data;
                                    // Stores the bare array rather than the whole response,
                                    // matching what loadFromStorage parses with JSONArray.
                                    Storage.getInstance().setData(Storage.DataType.LOYALTY_POINTS, jsonPoints.toString());
                                }

                                m_PointsStatus = m_Points != null ? Status.Succeeded : Status.Failed;
                                notifyListeners("onPointsDataChanged");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Errors only reset the request and status; no listener is told.
                                m_PointsRequest = null;
                                m_PointsStatus = m_Points != null ? Status.Succeeded : Status.Failed;
                            }
                        }
                );
                Requests.getInstance().getQueue().add(m_PointsRequest);
            }
        }
    }

    protected void clearPoints() {
        if (m_PointsRequest != null) {
            m_PointsRequest.cancel();
            m_PointsRequest = null;
        }

        m_Points = null;
        m_PointsStatus = Status.Unknown;
    }


    //--------------------------------------------
    // fields
    //--------------------------------------------

    public User.LoyaltyData getLoyaltyData() { return m_Data; }
    public PointsItem.List getPoints() { return m_Points; }

    //--------------------------------------------
    // loyalty listener
    //--------------------------------------------

    public static class Listener extends DataActivity.Listener {
        /**
         * Each method here is called by name through the strings passed to notifyListeners, so
         * renaming one means changing the matching string; the bodies are empty so subclasses
         * override only what they need.
         */
        @SuppressWarnings("unused")
        public void onLoyaltyDataChanged() {
        }
        @SuppressWarnings("unused")
        public void onLoyaltyLoginStatusChanged() {
        }
        @SuppressWarnings("unused")
        public void onLoyaltyDataError() {
        }

        public void onPointsDataChanged() {
        }
    }

    //--------------------------------------------
    // data types
    //--------------------------------------------

    public static class PointsItem {

        /**
         * Values are kept as raw strings: points awarded defaults to "0" and the other fields to
         * null when the key is absent.
         */
        protected String pointsAwarded;
        protected String pointActivityName;
        protected String pointActivityTypeName;
        protected String awardDate;

        public PointsItem(){}

        public PointsItem(JSONObject jsonData) {
            load(jsonData);
        }

        /**
         * Null input gives null rather than an empty item.
         */
        public static PointsItem fromJSON(JSONObject jsonData) {
            return jsonData != null ? new PointsItem(jsonData) : null;
        }

        public void load(JSONObject jsonData) {
            pointsAwarded = Utils.JSON.optString(jsonData, "PointsAwarded", "0");
            pointActivityName = Utils.JSON.optString(jsonData, "PointActivityName", null);
            pointActivityTypeName = Utils.JSON.optString(jsonData, "PointActivityTypeName", null);
            awardDate = Utils.JSON.optString(jsonData, "AwardDate", null);
        }

        //------------------------------------------------------------

        public String getPointsAwarded() { return pointsAwarded; }
        public String getPointActivityName() { return pointActivityName; }
        public String getPointActivityTypeName() { return pointActivityTypeName; }
        public String getAwardDate() { return awardDate; }

        //------------------------------------------------------------

        public static class List extends ArrayList<PointsItem> {
            private static final long serialVersionUID = 1L;

            public List(){}

            public List(JSONArray jsonPoints) {
                load(jsonPoints);
            }

            /**
             * A null array gives null, which loadPoints reads as no points received; an empty
             * array gives an empty list.
             */
            public static List fromJSON(JSONArray jsonPoints) {
                return jsonPoints != null ? new List(jsonPoints) : null;
            }

            /**
             * Needs a non-null array; one item is added per element, in order, including elements
             * that are not objects, for which optJSONObject yields null.
             */
            public void load(JSONArray jsonPoints) {
                for (int i = 0; i < jsonPoints.length(); ++i) {
                    PointsItem event = new PointsItem(jsonPoints.optJSONObject(i));
                    add(event);
                }
            }
        }

    }

}
