/*
 * Keeps one shared list of game events. At startup the list comes from JSON text held in Storage.
 * It is fetched again with an OAuth GET request when the app goes online, on refresh and on
 * resume. The nested List turns the response's "hits" → "hits" → "_source" objects into GameEvent
 * instances sorted by event date. Its Request writes the raw JSON back to Storage before parsing,
 * so the next loadFromStorage sees the latest data. Status becomes Loading when a request is
 * queued, and Succeeded or Failed when didLoad runs. getInstance returns null until initInstance
 * has been called.
 */
package com.cynetor.vncore.data;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.R;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameEvents extends DataActivity {

    /**
     * Shared instance. It is null until initInstance and is reset to null by clearInstance.
     */
    protected static GameEvents g_Instance = null;
    /**
     * The request in flight, if any. It is non-null only between load queueing a request and
     * didLoad or clear running, and refresh uses it to avoid starting a second load.
     */
    protected List.Request m_Request = null;
    /**
     * Current events in date order. It stays null until storage or the network supplies a parsable
     * list.
     */
    protected List m_List = null;

    //
    // Constructor
    public GameEvents(Context context)
    {
        super(context);
    }

    @Override
    public void activate() {
        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    @Override
    public void initFromStorage() {
        super.initFromStorage();
        // Storage is read only if the base class has not already marked it as succeeded. Success
        // then means a list could be parsed from the stored text.
        if (!m_StorageSucceeded) {
            loadFromStorage();
            m_StorageSucceeded = (m_List != null);
        }
    }

    @Override
    public void initOnline(boolean online) {
        super.initOnline(online);
        // Loads only when online and the status value is at or below Initialized, so an instance
        // that is already loading or loaded is not fetched again by this call.
        if (online && getStatus() <= Status.Initialized) {
            load();
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        // Unlike onResume, refresh leaves a pending request alone instead of restarting it.
        if (m_Request == null) {
            load();
        }
    }

    @Override
    public void clear() {
        super.clear();
        // Cancelling stops a late response from repopulating the list after it has been cleared.
        if (m_Request != null) {
            m_Request.cancel();
            m_Request = null;
        }
        m_List = null;
    }

    @Override
    public void reload() {
        super.reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Always starts a fresh load; load cancels any request still pending.
        load();
    }

    private void loadFromStorage() {
        Object o = Storage.getInstance().getData(Storage.DataType.GAME_EVENTS);
        // The stored value is the JSON text saved by List.Request.parseNetworkResponse. A parse
        // error is only printed and leaves m_List as it was.
        if (o != null && o instanceof String) {
            try {
                m_List = List.fromJSON(JSONObjectInstrumentation.init((String)o));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when there is no environment or no user auth provider, so the status is left
     * unchanged in that case. Any earlier request is cancelled first, so only the newest response
     * reaches didLoad.
     */
    protected void load() {
        Environments.Environment env = Environments.getInstance().getEnvironment();
        OAuth oauth = User.getInstance().getUserAuthProvider();
        if (env != null && oauth != null) {
            if (m_Request != null) {
                m_Request.cancel();
            }
            String urlString = env.getEventsUrl();
            m_Request = new List.Request(urlString, new Response.Listener<List>() {
                @Override
                public void onResponse(List response) {
                    // Also runs on network or parse errors, because Request.deliverError delivers
                    // a null list instead of an error.
                    GameEvents.this.didLoad(response);
                }
            });
            Requests.getInstance().getQueue().add(m_Request);
            setStatus(Status.Loading);
        }
    }

    /**
     * A null list means the request failed. The previous list is kept, so a failed reload still
     * reports Succeeded when an earlier list exists.
     */
    protected void didLoad(List list) {
        m_Request = null;
        if (list != null) {
            m_List = list;
        }
        // When test data is enabled, the bundled raw resource replaces whatever the network
        // returned, provided it parses as a JSON object.
        if (Settings.getInstance().isUsingTestData()) {
            Object o = Utils.JSON.loadFromResource(getContext(), R.raw.game_events);
            if (o != null && o instanceof JSONObject) {
                m_List = List.fromJSON((JSONObject)o);
            }
        }
        setStatus(m_List != null ? Status.Succeeded : Status.Failed);
    }

    public List getList() {
        return m_List;
    }

    /**
     * Returns the first top-level event (one without a parent) whose date is today or later, in
     * list order. The List sorts that order by event date. Returns null when there is no list or
     * no such event.
     */
    public GameEvent getNextEvent() {
        int skipGroup = 0;
        if (m_List != null) {
            for (GameEvent event : m_List) {
                if (event.isGroup() && event.isUpcomming()) {
                    if (skipGroup > 0) {
                        skipGroup --;
                    } else {
                        return event;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear scan comparing UUIDs case-insensitively. A null UUID or a missing list gives null.
     */
    public GameEvent getEvent(String eventUuid) {
        if (eventUuid != null) {
            if (m_List != null) {
                for (GameEvent event : m_List) {
                    if (event.getEventUUID().compareToIgnoreCase(eventUuid) == 0) {
                        return event;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks up the parent chain starting from the child itself. Example: C has parent B and B has
     * parent A; for (C, A) the loop checks C, then B, then A and returns true. For (C, C) it
     * returns true on the first step. The walk ends at a top-level event, because its parent UUID
     * is null and getEvent(null) returns null.
     */
    public boolean isChildEventUuid(String childEventUuid, String parentEventUuid) {
        GameEvent ev = getEvent(childEventUuid); // Get game Event - Child can be multi level in the parent event
        while (ev != null) {
            if (parentEventUuid.compareToIgnoreCase(ev.getEventUUID()) == 0) {
                return true;
            } else {
                ev = getEvent(ev.getParentEventUUID());
            }
        }
        return false;
    }

    //
    // Static Methods
    public static GameEvents initInstance(Context context) {
        // Replaces any earlier instance without clearing it, so a request it started is not
        // cancelled here.
        g_Instance = new GameEvents(context);
        return g_Instance;
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static GameEvents getInstance() {
        return g_Instance;
    }


    //
    // GameEvent Class
    public static class GameEvent {
        /**
         * Holds one event as parsed from a "_source" object. Most fields keep the raw strings and
         * can be null when a key is absent.
         */
        protected String m_EventUUID;
        protected String m_ParentEventUUID;
        protected String m_EventType;
        protected String m_EventName;
        protected String m_ShortName;
        protected String m_EventImageUrl;
        protected String m_EventHeader;
        protected String m_EventFooter;
        protected String m_TimeZone;
        protected String m_DateString;
        protected String m_TimeString;
        /**
         * Parsed from "utc_datetime" as a UTC timestamp. It is null when that key is absent or the
         * text does not parse.
         */
        protected Date m_EventDateUTC;
        /**
         * Local date from "date", moved forward by the "time" offset when one is available.
         */
        protected Date m_EventDate;
        protected String m_GameId;
        protected String m_ParkId;

        protected String m_PremiumGatesOpen;
        protected String m_LotsOpen;
        protected String m_GatesOpen;
        protected String locationDisplayName;

        protected Game.Team m_HomeTeam;
        protected Game.Team m_AwayTeam;
        protected String m_UrlHomeTeamLogo;
        protected String m_UrlAwayTeamLogo;
        private String m_AwayLogo;
        private String m_AwayName;

        private String m_HomeLogo;


        private Configs.ConfigImageSpec ticketsListTout;
        private Configs.ConfigImageSpec ticketDetailTout;
        private Configs.ConfigImageSpec ticketsListBackground;
        private Configs.ConfigImageSpec ticketsCardBackground;
        private Configs.ConfigImageSpec parkingListTout;
        private Configs.ConfigImageSpec sponsorBar;


        //
        // Constructors
        public GameEvent()
        {
        }

        /**
         * Every field is filled from the given object. Missing keys become null, except the image
         * specs, which are always constructed.
         */
        public GameEvent(JSONObject jsonObject) {
            m_EventUUID = jsonObject.optString("event_uuid", null);
            m_ParentEventUUID = Utils.JSON.optString(jsonObject,"parent_event_uuid", null);
            // A parent equal to the event's own UUID, or an empty one, is dropped. The event then
            // counts as a group, and walking parents cannot return to itself.
            if (m_ParentEventUUID != null) {
                if (m_ParentEventUUID.equals(m_EventUUID) || m_ParentEventUUID.equals("")) {
                    m_ParentEventUUID = null;
                }
            }
            m_EventType = jsonObject.optString("event_type", null);
            m_EventName = jsonObject.optString("name", null);
            m_ShortName = jsonObject.optString("short_name", null);
            m_EventImageUrl = jsonObject.optString("event_image_url", null);
            m_EventHeader = jsonObject.optString("header", null);
            m_EventFooter = jsonObject.optString("footer", null);
            m_TimeZone = jsonObject.optString("time_zone", null);
            m_DateString = jsonObject.optString("date", null);
            m_TimeString = jsonObject.optString("time", null);

            m_PremiumGatesOpen = jsonObject.optString("premium_gates_open", null);
            m_LotsOpen = jsonObject.optString("lots_open", null);
            m_GatesOpen = jsonObject.optString("gates_open", null);
            locationDisplayName = Utils.JSON.optString(jsonObject,"location_display_name", null);


            String utcDate = jsonObject.optString("utc_datetime",null);

            if(utcDate!=null){

                m_EventDateUTC =Utils.DateTime.parseDate(utcDate, "yyyy-MM-dd HH:mm:ss","UTC");

            }

            m_EventDate = null;
            // Tries the numeric year-month-day form first, then the month-name form. If neither
            // parses, m_EventDate stays null and getFormatedDate falls back to the raw string.
            if (m_DateString != null) {
                if (m_EventDate == null) {
                    m_EventDate = Utils.DateTime.parseDate(m_DateString, "yyyy-MM-dd");
                }
                if (m_EventDate == null) {
                    m_EventDate = Utils.DateTime.parseDate(m_DateString, "MMMM dd yyyy");
                }
            }

            // The time of day is turned into milliseconds and added to the date. A full day is
            // 86,400,000 ms, which fits in an int, so the cast is safe for times within a day. If
            // there is no positive time or no date, the date stays at midnight (or null) and a
            // warning is logged.
            long time = Utils.DateTime.getTimeFromString(m_TimeString);
            if (time > 0 && m_EventDate != null) {
                m_EventDate = Utils.DateTime.addMillisToDate(m_EventDate, (int)time);
            }
            else
            {
                CyneTorLog.w(this, "Game Event don't have date m_EventDate" + m_EventDate + " : m_DateString = " + m_DateString);
            }
            m_GameId = jsonObject.optString("ticketmaster_game_event_name", null);
            m_ParkId = jsonObject.optString("ticketmaster_parking_event_name", null);
            m_AwayLogo = jsonObject.optString("away_logo", null);
            m_AwayName = jsonObject.optString("away_name", null);
            m_HomeLogo = jsonObject.optString("home_logo", null);


            // Each spec is built even when its key is missing (a null object is passed), so for
            // events created this way the getters below and toJSONString always have an object to
            // call.
            JSONObject ticketsImageSpecJson;

            ticketsImageSpecJson = jsonObject.optJSONObject("tickets_list_tout");
            ticketsListTout = new Configs.ConfigImageSpec(ticketsImageSpecJson);

            ticketsImageSpecJson = jsonObject.optJSONObject("ticket_detail_tout");
            ticketDetailTout = new Configs.ConfigImageSpec(ticketsImageSpecJson);

            ticketsImageSpecJson = jsonObject.optJSONObject("tickets_list_background");
            ticketsListBackground = new Configs.ConfigImageSpec(ticketsImageSpecJson);

            ticketsImageSpecJson = jsonObject.optJSONObject("tickets_card_background");
            ticketsCardBackground = new Configs.ConfigImageSpec(ticketsImageSpecJson);


            ticketsImageSpecJson = jsonObject.optJSONObject("parking_list_tout");
            parkingListTout = new Configs.ConfigImageSpec(ticketsImageSpecJson);

            ticketsImageSpecJson = jsonObject.optJSONObject("sponsor_bar");
            sponsorBar = new Configs.ConfigImageSpec(ticketsImageSpecJson);

        }

        //
        // Event Field Data Accessor Methods
        public String getEventUUID() {
            return m_EventUUID;
        }
        public String getParentEventUUID() {
            return m_ParentEventUUID;
        }
        public String getEventType() {
            return m_EventType;
        }
        public String getEventName() {
            return m_EventName;
        }
        public String getShortName() {
            return m_ShortName;
        }
        public String getEventImageUrl() {
            return m_EventImageUrl;
        }
        public String getEventHeader() {
            return m_EventHeader;
        }
        public String getEventFooter() {
            return m_EventFooter;
        }
        public String getTimeZone() {
            return m_TimeZone;
        }
        public String getDateString() {
            return m_DateString;
        }
        public String getTimeString() {
            // "TBD" is returned as an empty string so callers can show it as no time.
            return (m_TimeString != null && m_TimeString.equals("TBD")) ? "" : m_TimeString;
        }
        public String getGameId()
        {
            return m_GameId;
        }
        public String getParkId()
        {
            return m_ParkId;
        }
        public Game.Team getHomeTeam()
        {
            return m_HomeTeam;
        }
        public Game.Team getAwayTeam()
        {
            return m_AwayTeam;
        }


        public String getUrlHomeTeamLogo() {
            return m_UrlHomeTeamLogo;
        }
        public String getUrlAwayTeamLogo() {
            return m_UrlAwayTeamLogo;
        }

        //
        // Accessor Methods
        public String getFormatedDate() {
            return getFormatedDate("MMMM d, yyyy");
        }
        public String getFormatedDate(String format) {
            // Falls back to the raw "date" text when it could not be parsed.
            return (m_EventDate != null) ?  Utils.DateTime.getFormatedDate(m_EventDate, format) : m_DateString;
        }
        public Date getEventDate() {
            return m_EventDate;
        }
        public Date getEventDateUTC(){
            return m_EventDateUTC;
        }

        public String getPremiumGatesOpen(){
            return m_PremiumGatesOpen;
        }

        public String getLotsOpen(){
            return m_LotsOpen;
        }

        public String getGatesOpen(){
            return m_GatesOpen;
        }

        public String getLocationDisplayName(){
            return locationDisplayName;
        }
        
        public String getHomeLogo(){ return m_HomeLogo;}
        public String getAwayLogo(){ return m_AwayLogo;}

        public Configs.ConfigImageSpec getTicketsListTout() {
            return ticketsListTout;
        }

        public Configs.ConfigImageSpec getTicketDetailTout() {
            return ticketDetailTout;
        }

        public Configs.ConfigImageSpec getTicketsListBackground() {
            return ticketsListBackground;
        }

        public Configs.ConfigImageSpec getTicketsCardBackground() {
            return ticketsCardBackground;
        }

        public Configs.ConfigImageSpec getParkingListTout() {
            return parkingListTout;
        }

        public Configs.ConfigImageSpec getSponsorBar() {
            return sponsorBar;
        }

        //
        // Utility Methods
        public boolean isGroup() {
            // Top-level events are those without a parent; the constructor has already turned a
            // self-reference or an empty parent into none.
            return (m_ParentEventUUID == null);
        }
        public boolean isChild() {
            return (m_ParentEventUUID != null);
        }
        /**
         * Compares with today's midnight, so an event earlier today still counts as upcoming. A
         * missing date is never upcoming.
         */
        public boolean isUpcomming() {
            Date gameDate = getEventDate();
            Date todaysDate = Utils.DateTime.midnightDate();
            return (gameDate != null && todaysDate != null && !gameDate.before(todaysDate));
        }
        /**
         * True when the event has a type and either logo URL is missing or empty, or both URLs are
         * equal ignoring case.
         */
        public boolean isSingleLogo() {
            return  ((m_EventType != null) &&
                    (m_UrlHomeTeamLogo == null || m_UrlHomeTeamLogo.length() < 1 ||
                            m_UrlAwayTeamLogo == null || m_UrlAwayTeamLogo.length() < 1 ||
                            m_UrlAwayTeamLogo.compareToIgnoreCase(m_UrlHomeTeamLogo) == 0));

        }
        public boolean isNFL() {
            return (m_EventType != null && m_EventType.compareToIgnoreCase("NFL") == 0);
        }

        public boolean isSoccer() {
            return (m_EventType != null && m_EventType.compareToIgnoreCase("Soccer") == 0);
        }
        public boolean isFootball() {
            return (m_EventType != null && m_EventType.compareToIgnoreCase("Football") == 0);
        }
        /**
         * True only when both the home and away logo values are non-empty.
         */
        public boolean isSportEvent(){
            return (m_HomeLogo!=null&&!m_HomeLogo.equals("")&&m_AwayLogo!=null&&!m_AwayLogo.equals("") );
        }
        /**
         * Milliseconds until the event, negative once it has started. The UTC timestamp is
         * preferred; otherwise the local date is compared with the current time. Example: an event
         * at 19:00 UTC with the clock at 18:30 UTC gives 1,800,000. Returns -1 when neither date
         * is known.
         */
        public long getTimeToGameEvent(){

            long result = -1;
            if (m_EventDateUTC!=null){
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                result  = m_EventDateUTC.getTime() - cal.getTimeInMillis();
            }
            else if (m_EventDate!=null){
                return m_EventDate.getTime() - new Date().getTime();
            }

            return result;
        }

        /**
         * Writes the keys back under the names the constructor reads, using JSONObject.NULL for
         * null values. Each put has its own try, so one failing entry does not stop the rest.
         */
        public String toJSONString(){
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put("event_uuid", m_EventUUID != null ? m_EventUUID : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("parent_event_uuid", m_ParentEventUUID != null ? m_ParentEventUUID : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("event_type", m_EventType != null ? m_EventType : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("name", m_EventName != null ? m_EventName : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("short_name", m_ShortName != null ? m_ShortName : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("header", m_EventHeader != null ? m_EventHeader : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("footer", m_EventFooter != null ? m_EventFooter : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("time_zone", m_TimeZone != null ? m_TimeZone : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("date", m_DateString != null ? m_DateString : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("time", m_TimeString != null ? m_TimeString : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("premium_gates_open", m_PremiumGatesOpen != null ? m_PremiumGatesOpen : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("lots_open", m_LotsOpen != null ? m_LotsOpen : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("gates_open", m_GatesOpen != null ? m_GatesOpen : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("location_display_name", locationDisplayName != null ? locationDisplayName : JSONObject.NULL);
            }
            catch (Exception e){}

            try
            {
                jsonObject.put("ticketmaster_game_event_name", m_GameId != null ?  m_GameId : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("ticketmaster_parking_event_name", m_ParkId != null ? m_ParkId : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("away_logo", m_AwayLogo != null ? m_AwayLogo : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("away_name", m_AwayName != null ? m_AwayName : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("home_logo", m_HomeLogo != null ? m_HomeLogo : JSONObject.NULL);
            }
            catch (Exception e){}

            try
            {
                jsonObject.put("tickets_list_tout", ticketsListTout.getData() != null ? ticketsListTout.getData() : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("ticket_detail_tout", ticketDetailTout.getData() != null ? ticketDetailTout.getData() : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("tickets_list_background", ticketsListBackground.getData() != null ?  ticketsListBackground.getData() : JSONObject.NULL);
            }
            catch (Exception e){}
            try
            {
                jsonObject.put("tickets_card_background", ticketsCardBackground.getData() != null ?  ticketsCardBackground.getData() : JSONObject.NULL);
            }
            catch (Exception e){}
             try
            {
                jsonObject.put("parking_list_tout", parkingListTout.getData() != null ?  parkingListTout.getData() : JSONObject.NULL);
            }
            catch (Exception e){}

            try
            {
                jsonObject.put("sponsor_bar", sponsorBar.getData() != null ? sponsorBar.getData() : JSONObject.NULL);
            }
            catch (Exception e){}


            
            // Serialized through the instrumentation helper; the instanceof test always holds
            // here.
            return jsonObject instanceof JSONObject ? JSONObjectInstrumentation.toString(jsonObject) : jsonObject.toString();
        }


    }

    //
    // List Class
    public static class List extends ArrayList<GameEvent> {

        private static final long serialVersionUID = 1L;



        //
        // Constructors
        public List(JSONObject jsonObject) {
            load(jsonObject);
        }

        //
        // Static Methods
        public static List fromJSON(JSONObject jsonObject) {
            // A null input gives null rather than an empty list. JSON that simply has no hits
            // gives an empty, non-null list, which didLoad treats as success.
            return (jsonObject != null) ? new List(jsonObject) : null;
        }

        //
        // Method to load from the JSON Object
        public void load(JSONObject jsonObject) {
            // Expects {"hits":{"hits":[{"_source":{...}}]}}. Array entries that are not objects,
            // or that have no "_source", are skipped. Calling load again appends to the list and
            // then re-sorts everything.
            JSONObject outerHits = (jsonObject != null) ? jsonObject.optJSONObject("hits") : null;
            JSONArray innerHits = (outerHits != null) ? outerHits.optJSONArray("hits") : null;
            int innerHitsCount = (innerHits != null) ? innerHits.length() : 0;
            for (int i = 0; i < innerHitsCount; i ++) {
                JSONObject h = innerHits.optJSONObject(i);
                JSONObject s = (h != null) ? h.optJSONObject("_source") : null;
                if (s != null) {
                    this.add(new GameEvent(s));
                }
            }
            //
            // Sort List by game time
            Collections.sort(this, new Comparator<GameEvent>() {

                @Override
                public int compare(GameEvent arg0, GameEvent arg1) { //ASC


                    // Orders events by their local event date, as the list's consumers such as
                    // getNextEvent expect.
                    return Utils.DateTime.compare(arg0.getEventDate(),arg1.getEventDate());

                }
            });
        }

        //
        // Request Class
        public static class Request extends OAuthJsonRequest<List> {

            //
            // Constructors
            public Request(String url, Response.Listener<List> listener) {
                // GET with no body. It uses the user's auth provider as it is when the request is
                // built, and passes no error listener because deliverError below handles errors.
                super(Request.Method.GET, url, null, User.getInstance().getUserAuthProvider(), listener, null);
            }

            //
            // deliverError - Override to deliver Error as nil response
            @Override
            public void deliverError(VolleyError error) {
                // Errors become a null response, so the success listener, and with it didLoad,
                // runs for failures too.
                deliverResponse(null);
            }

            //
            // Method to return an events list from a server response
            @Override
            protected Response<List> parseNetworkResponse(NetworkResponse response) {
                // The raw JSON text is stored before the events are parsed, so storage holds the
                // latest server data for the next launch. Encoding and JSON errors both become a
                // ParseError, which then reaches deliverError.
                try {
                    JSONObject o = parseResponseJsonObject(response);
                    if (o != null) {
                        Storage.getInstance().setData(Storage.DataType.GAME_EVENTS, o instanceof JSONObject ? JSONObjectInstrumentation.toString(o) : o.toString());
                    }
                    // A null body gives a null list, which didLoad treats as a failed load.
                    return Response.success(List.fromJSON(o), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }

        }

    }

}
