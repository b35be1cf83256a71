package com.cynetor.vnexplore.data;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.DataActivities;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.CyneTorLog;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's active meetup: a place (a POI) and the contacts invited to meet there. It is kept on
 * the venue server, under the environment's userHost:
 * GET|POST api/users/{uuid}/meetups.json, POST api/meetups/{meetup_uuid}/accept.json and
 * DELETE api/meetups/{meetup_uuid}.json. The last one seen is stored (Settings' meet_up) so it
 * shows before the server answers.
 */
public class MeetupsDataActivity extends DataActivity
{
    public static class Listener extends DataActivity.Listener
    {
        public void onMeetUpChanged() {}
    }

    @Override
    protected Class<Listener> getListenerClass() { return Listener.class; }

    /** Someone to meet: {"name", "type", "contact"}; type 0 is a Facebook friend, 1 a phone number. */
    public static class MeetupContact
    {
        public static final int Facebook = 0;
        public static final int Phone = 1;

        public String name;
        public int type;
        public String contact;

        public MeetupContact(String name, int type, String contact)
        {
            this.name = name;
            this.type = type;
            this.contact = contact;
        }

        MeetupContact(JSONObject data)
        {
            this(data.optString("name", ""), data.optInt("type", Phone), data.optString("contact", ""));
        }

        JSONObject toJSON() throws JSONException
        {
            return new JSONObject().put("name", name).put("type", type).put("contact", contact);
        }

        /** One entry per type and contact, whatever the name. */
        @Override
        public boolean equals(Object o)
        {
            return o instanceof MeetupContact && ((MeetupContact) o).type == type && String.valueOf(contact).equals(((MeetupContact) o).contact);
        }

        @Override
        public int hashCode() { return type * 31 + String.valueOf(contact).hashCode(); }
    }

    /** {"uuid", "poi_id", "poi_name", "participants": [contact, ...]}. */
    public static class MeetUp
    {
        public String uuid;
        public String poiId;
        public String poiName;
        public Set<MeetupContact> participants = new LinkedHashSet<MeetupContact>();

        /** Null without a uuid. */
        static MeetUp fromJSON(JSONObject data)
        {
            if (data == null || data.optString("uuid", null) == null)
                return null;
            MeetUp meetUp = new MeetUp();
            meetUp.uuid = data.optString("uuid");
            meetUp.poiId = data.optString("poi_id", null);
            meetUp.poiName = data.optString("poi_name", "");
            JSONArray list = data.optJSONArray("participants");
            for (int i = 0; list != null && i < list.length(); i++)
                if (list.optJSONObject(i) != null)
                    meetUp.participants.add(new MeetupContact(list.optJSONObject(i)));
            return meetUp;
        }

        JSONObject toJSON() throws JSONException
        {
            JSONArray list = new JSONArray();
            for (MeetupContact contact : participants)
                list.put(contact.toJSON());
            return new JSONObject().put("uuid", uuid).put("poi_id", poiId).put("poi_name", poiName).put("participants", list);
        }
    }

    protected static MeetupsDataActivity g_Instance = null;

    /** Made once, on first use, and handed to DataActivities for the app's lifecycle. */
    public static MeetupsDataActivity initInstance(Context context)
    {
        if (g_Instance == null) {
            g_Instance = new MeetupsDataActivity(context);
            if (DataActivities.getInstance() != null)
                DataActivities.getInstance().addActivity(g_Instance);
            g_Instance.initFromStorage();
        }
        return g_Instance;
    }

    public static MeetupsDataActivity getInstance() { return g_Instance; }

    protected MeetUp m_MeetUp = null;
    protected Http.JsonRequest m_Request = null;

    protected MeetupsDataActivity(Context context) { super(context); }

    @Override
    public void initFromStorage()
    {
        String stored = Settings.getInstance() != null ? Settings.getInstance().getMeetUp() : null;
        try { m_MeetUp = stored != null ? MeetUp.fromJSON(new JSONObject(stored)) : null; }
        catch (JSONException e) { m_MeetUp = null; }
        if (m_MeetUp != null)
            setStorageSucceeded();
    }

    @Override
    public void initOnline(boolean isOnline)
    {
        if (isOnline)
            load();
    }

    @Override
    public void refresh() { load(); }

    /** Deactivated when the app's data layer ends: a later start makes a new one. */
    @Override
    public void deactivate()
    {
        super.deactivate();
        if (g_Instance == this)
            g_Instance = null;
    }

    @Override
    public void clear()
    {
        super.clear();
        cancel();
        m_MeetUp = null;
    }

    public MeetUp getMeetUp() { return m_MeetUp; }

    /**
     * Asks the server for the user's active meetup; the first one it lists is kept. Skipped while
     * another request is pending, whose answer holds the meetup as well.
     */
    public void load()
    {
        if (m_Request == null)
            send(Request.Method.GET, userMeetupsUrl(), null, null);
    }

    /** Invites the contacts to meet at the POI; the meetup is kept once the server has made it. */
    public void createMeetUp(String poiId, String poiName, Set<MeetupContact> contacts)
    {
        JSONObject body = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (MeetupContact contact : contacts)
                list.put(contact.toJSON());
            body.put("poi_id", poiId).put("poi_name", poiName).put("participants", list);
        } catch (JSONException e) { }
        send(Request.Method.POST, userMeetupsUrl(), body, Analytics.Actions.MEETUP_SENT);
    }

    /** Joins the meetup this user was invited to, as its name and phone from the profile. */
    public void acceptMeetUp(String meetUpUuid)
    {
        User.ProfileInfo profile = User.getInstance() != null ? User.getInstance().getProfileInfo() : null;
        JSONObject body = new JSONObject();
        try {
            body.put("user_uuid", User.getInstance() != null ? User.getInstance().getUserUUID() : null);
            body.put("name", profile != null ? profile.getName() : null);
            body.put("contact", profile != null ? profile.getPhone() : null);
        } catch (JSONException e) { }
        String host = userHost();
        send(Request.Method.POST, host != null ? String.format("%sapi/meetups/%s/accept.json", host, meetUpUuid) : null, body, Analytics.Actions.MEETUP_RECEIVED);
    }

    /** Ends the meetup: it is dropped here at once, and on the server. */
    public void removeMeetUp()
    {
        MeetUp meetUp = m_MeetUp;
        String host = userHost();
        setMeetUp(null);
        if (meetUp != null)
            send(Request.Method.DELETE, host != null ? String.format("%sapi/meetups/%s.json", host, meetUp.uuid) : null, null, null);
    }

    protected void setMeetUp(MeetUp meetUp)
    {
        m_MeetUp = meetUp;
        String stored = null;
        try { stored = meetUp != null ? meetUp.toJSON().toString() : null; } catch (JSONException e) { }
        if (Settings.getInstance() != null)
            Settings.getInstance().setMeetUp(stored);
        notifyListenersOnUiThread("onMeetUpChanged");
    }

    private void cancel()
    {
        if (m_Request != null)
            m_Request.cancel();
        m_Request = null;
    }

    private static String userHost()
    {
        Environments.Environment environment = Environments.getInstance() != null ? Environments.getInstance().getEnvironment() : null;
        return environment != null ? environment.getUserHost() : null;
    }

    private static String userMeetupsUrl()
    {
        String host = userHost();
        String userUuid = User.getInstance() != null ? User.getInstance().getUserUUID() : null;
        return host != null && userUuid != null ? String.format("%sapi/users/%s/meetups.json", host, userUuid) : null;
    }

    /**
     * One request at a time; a newer one replaces the pending one. The answer holds {"meetup": {...}}
     * (null once ended) or {"meetups": [...]}; a failure keeps the meetup held and reports Failed.
     */
    private void send(int method, String url, JSONObject body, final Analytics.Actions action)
    {
        cancel();
        if (url == null || Requests.getInstance() == null || User.getInstance() == null) {
            setStatus(Status.Failed);
            notifyListenersOnUiThread("onMeetUpChanged");
            return;
        }
        setStatus(Status.Loading);
        m_Request = new Http.JsonRequest(method, url, body != null ? body.toString() : null, User.getInstance().getUserAuthProvider(),
                new Response.Listener<Http.ObjectQueryResponse>() {
                    @Override
                    public void onResponse(Http.ObjectQueryResponse response) {
                        m_Request = null;
                        JSONObject data = response.getError() == null ? response.getObject() : null;
                        if (data == null) {
                            CyneTorLog.d(MeetupsDataActivity.this, "meetup request failed: " + response.getResponseCode());
                            setStatus(Status.Failed);
                            notifyListenersOnUiThread("onMeetUpChanged");
                            return;
                        }
                        JSONArray list = data.optJSONArray("meetups");
                        MeetUp meetUp = MeetUp.fromJSON(list != null ? list.optJSONObject(0) : data.optJSONObject("meetup"));
                        if (action != null && meetUp != null && Analytics.getInstance() != null)
                            Analytics.getInstance().send(Analytics.Categories.EXPLORE, action,
                                    new Analytics.Property(Analytics.Properties.MEETUP_UUID, meetUp.uuid),
                                    new Analytics.Property(Analytics.Properties.DESTINATION, meetUp.poiName));
                        setStatus(Status.Succeeded);
                        setMeetUp(meetUp);
                    }
                });
        Requests.getInstance().getQueue().add(m_Request);
    }
}
