package com.cynetor.vncore.data;

import android.content.Context;
import android.graphics.PointF;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.CyneTorLog;
import com.valrorio.meridian.location.MeridianLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Track me" and locating another user. While on (a setting), the user's indoor map position is
 * sent to the user-location server whenever it changes or the game socket asks for it. Another
 * user can be chosen as the one target to follow; its position comes with the targets list and is
 * then pushed as "user_location" updates on the game socket.
 * Endpoints, under the environment's userLocationApiHost (userApiHost when that is missing):
 * GET api/users/{uuid}/trackable_users.json, GET|PUT|DELETE api/users/{uuid}/targets.json,
 * PUT api/users/{uuid}/tracking.json and PUT api/users/{uuid}/location.json.
 */
public class Tracker extends DataActivity
{
	public static class Listener extends DataActivity.Listener
	{
		public void onUsersLoaded(TrackableUsers trackableUsers) {}
		public void onTargetsLoaded(TargetUsers targetUsers) {}
		public void onUserIsMoved(UserLocationInfo userLocationInfo) {}
	}

	@Override
	protected Class<Listener> getListenerClass() { return Listener.class; }

	/** A user who has turned tracking on: {"user_uuid", "name"}. */
	public static class TrackableUser
	{
		protected String m_UserUuid;
		protected String m_UserName;

		public TrackableUser(JSONObject data)
		{
			m_UserUuid = data.optString("user_uuid", null);
			m_UserName = data.optString("name", null);
		}

		public String getUserUuid() { return m_UserUuid; }
		public String getUserName() { return m_UserName; }
	}

	public static class TrackableUsers extends ArrayList<TrackableUser>
	{
		private static final long serialVersionUID = 1L;

		/** Reads {"users": [...]}. */
		public TrackableUsers(JSONObject data)
		{
			for (JSONObject user : usersIn(data, "users"))
				add(new TrackableUser(user));
		}
	}

	/** A user being tracked by the current user, with its last known position if any. */
	public static class TargetUser
	{
		protected String m_UserUuid;
		private UserLocationInfo m_Location;

		public TargetUser(JSONObject data)
		{
			m_UserUuid = data.optString("user_uuid", null);
			m_Location = UserLocationInfo.fromJSON(data);
		}

		public String getUserUuid() { return m_UserUuid; }
	}

	public static class TargetUsers extends ArrayList<TargetUser>
	{
		private static final long serialVersionUID = 1L;

		/** Reads {"targets": [...]}. */
		public TargetUsers(JSONObject data)
		{
			for (JSONObject target : usersIn(data, "targets"))
				add(new TargetUser(target));
		}
	}

	/**
	 * Where a user is on the indoor maps: {"user_uuid", "name", "location": {"map_id", "map_x",
	 * "map_y"}}.
	 */
	public static class UserLocationInfo
	{
		protected String m_UserUuid;
		protected String m_DisplayName;
		protected String m_MapId;
		protected float m_MapX;
		protected float m_MapY;

		/** Null when the object has no location with a map id. */
		static UserLocationInfo fromJSON(JSONObject data)
		{
			JSONObject location = data != null ? data.optJSONObject("location") : null;
			if (location == null || location.optString("map_id", null) == null)
				return null;
			UserLocationInfo info = new UserLocationInfo();
			info.m_UserUuid = data.optString("user_uuid", null);
			info.m_DisplayName = data.optString("name", info.m_UserUuid);
			info.m_MapId = location.optString("map_id", null);
			info.m_MapX = (float)location.optDouble("map_x", 0);
			info.m_MapY = (float)location.optDouble("map_y", 0);
			return info;
		}

		public String getMapId() { return m_MapId; }
		public float getMapX() { return m_MapX; }
		public float getMapY() { return m_MapY; }
		public String getDisplayName() { return m_DisplayName; }

		@Override
		public String toString()
		{
			return String.format("%s (%s) at %s %.1f,%.1f", m_DisplayName, m_UserUuid, m_MapId, m_MapX, m_MapY);
		}
	}

	/** The objects of the array data[key] that have a user_uuid. */
	private static ArrayList<JSONObject> usersIn(JSONObject data, String key)
	{
		ArrayList<JSONObject> users = new ArrayList<JSONObject>();
		JSONArray array = data != null ? data.optJSONArray(key) : null;
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject user = array.optJSONObject(i);
			if (user != null && user.optString("user_uuid", null) != null)
				users.add(user);
		}
		return users;
	}

	protected static Tracker g_Instance = null;

	public static Tracker initInstance(Context context)
	{
		g_Instance = new Tracker(context);
		return g_Instance;
	}

	public static Tracker getInstance() { return g_Instance; }

	protected String m_TrackUserUuid = null;
	protected UserLocationInfo m_TrackUserData = null;
	protected Http.JsonRequest m_UsersRequest = null;
	protected Http.JsonRequest m_TargetsRequest = null;

	/** Held in fields: DataActivity keeps listeners only weakly. */
	private final Game.Listener m_GameListener = new Game.Listener() {
		@Override
		public void onUserLocationChanged(JSONObject data) { didMoveUser(data != null ? data.optJSONObject("data") : null); }

		@Override
		public void onRequestLocation() { sendLocation(); }
	};

	private final Meridian.Listener m_MeridianListener = new Meridian.Listener() {
		@Override
		public void onLocationChanged() { sendLocation(); }
	};

	protected Tracker(Context context) { super(context); }

	@Override
	public void activate()
	{
		super.activate();
		if (Game.getInstance() != null) Game.getInstance().addListener(m_GameListener);
		if (Meridian.getInstance() != null) Meridian.getInstance().addListener(m_MeridianListener);
	}

	@Override
	public void deactivate()
	{
		super.deactivate();
		if (Game.getInstance() != null) Game.getInstance().removeListener(m_GameListener);
		if (Meridian.getInstance() != null) Meridian.getInstance().removeListener(m_MeridianListener);
	}

	@Override
	public void clear()
	{
		super.clear();
		if (m_UsersRequest != null) m_UsersRequest.cancel();
		if (m_TargetsRequest != null) m_TargetsRequest.cancel();
		m_UsersRequest = null;
		m_TargetsRequest = null;
		m_TrackUserUuid = null;
		m_TrackUserData = null;
	}

	// ---- track me

	public boolean isOn()
	{
		return Settings.getInstance() != null && Settings.getInstance().isTrackerOn();
	}

	/**
	 * Stores the choice, tells the server whether others may locate this user, and sends the
	 * current position when turned on.
	 */
	public void turn(boolean on)
	{
		Settings.getInstance().setTrackerOn(on);
		JSONObject body = new JSONObject();
		try { body.put("tracking", on); } catch (JSONException e) { }
		send(Request.Method.PUT, makeUrl("tracking"), body, null);
		if (on)
			sendLocation();
		notifyStatusChange();
	}

	/**
	 * The current indoor position as {"map_id", "map_x", "map_y"}, or null without a recent fix.
	 */
	public JSONObject getCurrentLocation()
	{
		MeridianLocation location = (Meridian.getInstance() != null) ? Meridian.getInstance().getLocation() : null;
		if (location == null || location.getMap() == null || location.getPoint() == null)
			return null;
		PointF point = location.getPoint();
		JSONObject json = new JSONObject();
		try {
			json.put("map_id", location.getMap().getId());
			json.put("map_x", (double)point.x);
			json.put("map_y", (double)point.y);
		} catch (JSONException e) {
			return null;
		}
		return json;
	}

	protected void sendLocation()
	{
		JSONObject location = isOn() ? getCurrentLocation() : null;
		if (location != null) {
			JSONObject body = new JSONObject();
			try { body.put("location", location); } catch (JSONException e) { }
			send(Request.Method.PUT, makeUrl("location"), body, null);
		}
	}

	// ---- locate another user

	/**
	 * Answers through onUsersLoaded, with an empty list when the server cannot be reached.
	 */
	public void loadUsers()
	{
		if (m_UsersRequest != null) m_UsersRequest.cancel();
		m_UsersRequest = send(Request.Method.GET, makeUrl("trackable_users"), null, new Response.Listener<Http.ObjectQueryResponse>() {
			@Override
			public void onResponse(Http.ObjectQueryResponse response) {
				m_UsersRequest = null;
				notifyListeners("onUsersLoaded", new TrackableUsers(response.getError() == null ? response.getObject() : null));
			}
		});
		if (m_UsersRequest == null)
			notifyListenersOnUiThread("onUsersLoaded", new TrackableUsers(null));
	}

	/**
	 * Answers through onTargetsLoaded, and onUserIsMoved when the tracked user has a position.
	 */
	public void loadTargets()
	{
		requestTargets(Request.Method.GET, null);
	}

	public void trackUser(String userUuid)
	{
		m_TrackUserUuid = userUuid;
		m_TrackUserData = null;
		JSONObject body = new JSONObject();
		try { body.put("user_uuid", userUuid); } catch (JSONException e) { }
		requestTargets(Request.Method.PUT, body);
	}

	public void unTrackUser()
	{
		m_TrackUserUuid = null;
		m_TrackUserData = null;
		requestTargets(Request.Method.DELETE, null);
	}

	public UserLocationInfo getCurrentTrackUserData()
	{
		return m_TrackUserData;
	}

	private void requestTargets(int method, JSONObject body)
	{
		if (m_TargetsRequest != null) m_TargetsRequest.cancel();
		m_TargetsRequest = send(method, makeUrl("targets"), body, new Response.Listener<Http.ObjectQueryResponse>() {
			@Override
			public void onResponse(Http.ObjectQueryResponse response) {
				m_TargetsRequest = null;
				if (response.getError() == null && response.getObject() != null)
					didLoadTargets(new TargetUsers(response.getObject()));
			}
		});
	}

	/**
	 * The server keeps one target; when this app did not choose it (a new start), it is adopted.
	 */
	private void didLoadTargets(TargetUsers targets)
	{
		TargetUser tracked = null;
		for (TargetUser target : targets)
			if (m_TrackUserUuid == null ? tracked == null : target.getUserUuid().equalsIgnoreCase(m_TrackUserUuid))
				tracked = target;
		m_TrackUserUuid = tracked != null ? tracked.getUserUuid() : null;
		if (tracked == null)
			m_TrackUserData = null;
		else if (tracked.m_Location != null)
			m_TrackUserData = tracked.m_Location;
		notifyListeners("onTargetsLoaded", targets);
		if (m_TrackUserData != null)
			notifyListeners("onUserIsMoved", m_TrackUserData);
	}

	/**
	 * A socket update's data, {"user_uuid", "name", "location": {...}}; only the tracked user counts.
	 */
	private void didMoveUser(JSONObject data)
	{
		UserLocationInfo info = UserLocationInfo.fromJSON(data);
		if (info != null && m_TrackUserUuid != null && m_TrackUserUuid.equalsIgnoreCase(info.m_UserUuid)) {
			m_TrackUserData = info;
			notifyListenersOnUiThread("onUserIsMoved", info);
		}
	}

	// ---- requests

	private String makeUrl(String resource)
	{
		Environments.Environment environment = Environments.getInstance() != null ? Environments.getInstance().getEnvironment() : null;
		String userUuid = User.getInstance() != null ? User.getInstance().getUserUUID() : null;
		if (environment == null || userUuid == null)
			return null;
		String host = environment.getUserLocationHost() != null ? environment.getUserLocationHost() : environment.getUserHost();
		return host != null ? String.format("%sapi/users/%s/%s.json", host, userUuid, resource) : null;
	}

	/**
	 * Queues a signed JSON request; returns null (and sends nothing) without a URL.
	 */
	private Http.JsonRequest send(int method, String url, JSONObject body, Response.Listener<Http.ObjectQueryResponse> listener)
	{
		if (url == null || Requests.getInstance() == null)
			return null;
		if (listener == null) {
			listener = new Response.Listener<Http.ObjectQueryResponse>() {
				@Override
				public void onResponse(Http.ObjectQueryResponse response) {
					if (response.getError() != null)
						CyneTorLog.d(Tracker.this, "request failed: " + response.getRequest().getUrl() + " " + response.getResponseCode());
				}
			};
		}
		Http.JsonRequest request = new Http.JsonRequest(method, url, body != null ? body.toString() : null, User.getInstance().getUserAuthProvider(), listener);
		Requests.getInstance().getQueue().add(request);
		return request;
	}
}
