/*
 * Builds Directions web-service request URLs and map-link URIs from a RouteSpec, and turns the
 * JSON responses into a tree of Routes, Legs, Steps and transit details. The nested Data singleton
 * holds the live state. Once initOnline runs with started true, it asks the platform
 * LocationManager for a single fix every five minutes through a Timer. It also loads stadium
 * configuration (destinations, gates, routing rules) with one HTTP request whose response arrives
 * in didLoad. The parsed types share one pattern: a static create returns null for null JSON,
 * otherwise a constructor calls load, and list types clear themselves and skip entries that fail
 * to parse. A Route flattens its legs' steps into one list, so a point index along the whole path
 * can be mapped back to a step, and StadiumData matches routing rules against those step points.
 */
package com.cynetor.vncore.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.android.volley.Response;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.maps.PolyUtil;
import com.cynetor.vncore.utils.maps.SphericalUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

//------------------------------------------------------------------------------------------------
public class Navigation {
	/**
	 * 5*60*1000 = 300000 milliseconds, that is five minutes. startTimer uses it as the repeat
	 * period of the Timer that asks for a single location fix.
	 */
	public static final int LOCATIOON_CHECK_TIME = 5*60*1000;

	//--------------------------------------------------------------------------------------------
	protected static String sign(String url) throws GeneralSecurityException, UnsupportedEncodingException {
		// Joins the directions host returned by Settings, the path and query in url, and a
		// trailing key parameter. The key is joined with '&', so url must already contain a query
		// string, which getRoutesUrl always supplies. Nothing is hashed or signed here; the method
		// only concatenates.
		String signedUrl = String.format("%s%s&key=YOUR_GOOGLE_MAPS_API_KEY", Settings.getInstance().getDirectionsHost("https://maps.googleapis.com"), url);

		return signedUrl;
	}
	//--------------------------------------------------------------------------------------------
	@SuppressLint("DefaultLocale")
	public static String getRoutesUrl(RouteSpec routeSpec) {
		// result stays null unless both endpoints have coordinates and sign returns without
		// throwing, so callers test for null instead of catching exceptions.
		String result = null;
		// Each step of this chain is null-safe, so a null routeSpec, a null origin or an origin
		// without a LatLng all leave routeStartLocation null.
		Location routeStart = routeSpec != null ? routeSpec.getOrigin() : null;
		LatLng routeStartLocation = routeStart != null ? routeStart.getLocation() : null;
		Location routeEnd = routeSpec != null ? routeSpec.getDestination() : null;
		LatLng routeEndLocation = routeEnd != null ? routeEnd.getLocation() : null;

		// Both coordinates are required. Waypoints, travel mode and times are optional and only
		// add parameters when present.
		if (routeStartLocation != null && routeEndLocation != null) {
			String waypointsString = "";

			if (routeSpec.getWaypoints() != null) {
				String waypointLocationStrings = "";

				for(LatLng waypoint: routeSpec.getWaypoints()) {
					// Each waypoint adds "|via:" plus latitude and longitude with six decimals;
					// for example (1.5, 2.25) gives "|via:1.500000,2.250000". The leading "|"
					// separates each entry from "optimize:true" and from the entry before it.
					waypointLocationStrings += String.format("|via:%.6f,%.6f", waypoint.latitude, waypoint.longitude);
				}

				// An empty waypoint list produces no text, and then no waypoints parameter is sent
				// at all.
				if (waypointLocationStrings.length() > 0) {
					try {
						// Only the via list is URL-encoded, not the "optimize:true" prefix. The
						// one-waypoint example becomes "%7Cvia%3A1.500000%2C2.250000", because
						// '|', ':' and ',' are percent-encoded while digits and '.' pass through
						// unchanged.
						waypointsString = "&waypoints=optimize:true"+URLEncoder.encode(waypointLocationStrings, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// If encoding fails, waypointsString stays empty and the request is still
						// built, just without waypoints.
						e.printStackTrace();
					}
				}
			}

			// TravelMode.toString returns null for Unknown or any other unmapped value, and then
			// travelModeParam is empty, so the request carries no mode parameter.
			String travelModeString = routeSpec != null ? TravelMode.toString(routeSpec.getTravelMode()) : null;
			String travelModeParam = travelModeString != null ? String.format("&mode=%s", travelModeString) : "";
			String timeParam = "";

			// Only transit requests carry a time. For every other mode timeParam stays empty.
			if (routeSpec != null && routeSpec.getTravelMode() == TravelMode.Transit) {
				switch(routeSpec.getTransiteTimeType()) {
				case Transit.Time.Type.DepartAt:
					// RouteSpec holds the time in milliseconds and the request takes seconds, so
					// the value is divided by 1000: 90000 ms is sent as departure_time=90.
					timeParam = String.format("&departure_time=%d", routeSpec.getTransiteTime()/1000);
					break;
				case Transit.Time.Type.ArriveBy:
					// Same conversion, but the time is sent as the arrival deadline instead of the
					// departure time.
					timeParam = String.format("&arrival_time=%d", routeSpec.getTransiteTime()/1000);
					break;
				default:
					// When the time type is Unknown or not recognised, the request departs now,
					// using the current clock converted to whole seconds.
					timeParam = String.format("&departure_time=%d", (int)(System.currentTimeMillis()/1000));
					break;
				}
			}

			// The alternatives flag is always sent, as "true" or "false". RouteSpec defaults it to
			// true, and the waypoint copy constructor turns it off.
			String alternativesParam = String.format("&alternatives=%s", routeSpec.getAlternatives() ? "true" : "false");

			// Any exception from formatting or from sign is swallowed, and result stays null.
			// Parameters are appended in a fixed order: waypoints, alternatives, mode, time.
			// Language and units are fixed to English and imperial.
			try {
				result = sign(
					String.format(
						"/maps/api/directions/json?origin=%.6f,%.6f&destination=%.6f,%.6f&sensor=true%s%s%s%s&language=en&units=imperial"
						, routeSpec.getOrigin().getLocation().latitude, routeSpec.getOrigin().getLocation().longitude
						, routeSpec.getDestination().getLocation().latitude, routeSpec.getDestination().getLocation().longitude
						, waypointsString
						, alternativesParam
						, travelModeParam
						, timeParam
					)
				);
			} catch (Exception e) {
			}
		}

		return result;
	}
	//--------------------------------------------------------------------------------------------
	public static String getGoogleMapsUriString(RouteSpec routeSpec) {
		String result = null;
		String params = "";
		Location routeStart = routeSpec != null ? routeSpec.getOrigin() : null;
		LatLng routeStartLocation = routeStart != null ? routeStart.getLocation() : null;
		// Produces "lat,lng" with six decimals, or null when there is no origin coordinate.
		String routeStartLocationFormatted = routeStartLocation != null ? String.format("%.6f,%.6f", routeStartLocation.latitude, routeStartLocation.longitude) : null;

		// Without an origin, a fixed coordinate pair is used in its place. Because of this
		// fallback, saddr is always present in the result.
		routeStartLocationFormatted = routeStartLocationFormatted != null ? routeStartLocationFormatted : "38.105948,-122.569185";

		if (routeStartLocationFormatted != null) {
			if (params.length() > 0)
				params += "&";
			params += String.format("saddr=%s", routeStartLocationFormatted);
		}

		Location routeEnd = routeSpec != null ? routeSpec.getDestination() : null;
		LatLng routeEndLocation = routeEnd != null ? routeEnd.getLocation() : null;
		// The destination is optional. With no destination coordinate, the link carries only a
		// start address.
		String routeEndLocationFormatted = routeEndLocation != null ? String.format("%.6f,%.6f", routeEndLocation.latitude, routeEndLocation.longitude) : null;

		if (routeEndLocationFormatted != null) {
			if (params.length() > 0)
				params += "&";
			params += String.format("daddr=%s", routeEndLocationFormatted);
		}

		// routeSpec is dereferenced here without a null check, so this method needs a non-null
		// spec even though the lines above tolerate null. getIdentifier gives a one-letter code,
		// or null for Unknown, which leaves dirflg out.
		String travelModeString = TravelMode.getIdentifier(routeSpec.getTravelMode());

		if (travelModeString != null) {
			if (params.length() > 0)
				params += "&";
			params += String.format("dirflg=%s", travelModeString);
		}

		params = params.length() > 0 ? "?"+params : params;
		result = String.format("http://maps.google.com/maps%s", params);

		return result;
	}
	//--------------------------------------------------------------------------------------------
	public static Routes createRoutes(JSONObject json) {
		Routes result = null;
		// status is null when json is null or has no "status" key. Either way, the check below
		// then fails.
		String status = json != null ? Utils.JSON.optString(json, "status", null) : null;

		// Any status other than "OK" (compared case-insensitively) returns null, never an empty
		// Routes. A missing "routes" array also yields null, because Routes.create returns null
		// for null.
		if (status != null && status.equalsIgnoreCase("OK")) {
			result = Routes.create(json.optJSONArray("routes"));
		}

		return result;
	}
	//--------------------------------------------------------------------------------------------
	public static class Data
	extends DataActivity {
		//----------------------------------------------------------------------------------------
		protected static Data g_Instance = null;

		//----------------------------------------------------------------------------------------
		protected StadiumData m_StadiumData = null;
		/**
		 * Holds the stadium request while it is in flight. load uses it to allow only one request
		 * at a time, and didLoad and clear reset it.
		 */
		protected Http.JsonRequest m_Request = null;

		/**
		 * Newest fix delivered by the listener. It is null until the first update arrives, and
		 * getLocation returns it as is.
		 */
		protected android.location.Location m_LastLocation;

		/**
		 * startTimer passes Looper.getMainLooper() with each request, so these callbacks run on
		 * the main thread even though the Timer task that requests them does not.
		 */
		protected LocationListener m_LocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(android.location.Location location) {
				// Filter out duplicates.
				boolean changed = compareLocations(m_LastLocation, location) == false;
				// Stored even when unchanged, so m_LastLocation always refers to the newest
				// object. Only the notification is suppressed for a duplicate position.
				m_LastLocation = location;

				if (changed) {
					// The Listener class returned by getListenerClass declares onLocationChanged,
					// the same name passed here.
					notifyListeners("onLocationChanged");
				}
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onProviderDisabled(String provider) {}
		};

		//----------------------------------------------------------------------------------------
		protected Timer m_Timer = null;
		/**
		 * Set only by createLocationManager, and only when the Play services check reports
		 * SUCCESS. While it is null, startTimer does nothing and initOnline reports Failed.
		 */
		protected LocationManager m_LocationManager = null;

		//----------------------------------------------------------------------------------------
		@Override
		protected Class<Listener> getListenerClass() {
			// Data.Listener adds onLocationChanged to the base listener type. This is the type
			// matching the event names used with notifyListeners in this class.
			return Listener.class;
		}

		//----------------------------------------------------------------------------------------
		public android.location.Location getLocation() {
			return m_LastLocation;
		}

		public StadiumData getStadiumData() {
			return m_StadiumData;
		}

		//----------------------------------------------------------------------------------------
		public Data(Context context) {
			super(context);
		}

		//----------------------------------------------------------------------------------------
		@Override
		public void activate() {
			super.activate();
		}

		//----------------------------------------------------------------------------------------
		@Override
		public void deactivate() {
			super.deactivate();

			// Deactivation stops polling and location updates. activate does not restart them;
			// only onResume or a fresh initOnline calls startTimer again.
			stopTimer();
		}

		//----------------------------------------------------------------------------------------
		@Override
		public void initFromStorage() {
			super.initFromStorage();
		}

		//----------------------------------------------------------------------------------------
		@Override
		public void initOnline(boolean started) {
			super.initOnline(started);

			// Runs only when started is true and the current status is at or below Initialized.
			// Once the status moves past Initialized, later initOnline calls skip this setup.
			if (started && this.getStatus() <= Status.Initialized) {
				// Order matters: startTimer checks m_LocationManager, so the manager must be
				// created first. load then starts the stadium request.
				createLocationManager();
				startTimer();
				load();

				// This status reflects only whether polling started. The stadium request completes
				// later, and didLoad then overwrites m_Status with its own Succeeded or Failed.
				this.setStatus(m_Timer != null ? Status.Succeeded : Status.Failed);
			}
		}

		//----------------------------------------------------------------------------------------
		@Override
		public void refresh() {
			super.refresh();
		}

		//----------------------------------------------------------------------------------------
		@Override
		public void clear() {
			super.clear();

			// Cancelling the Volley request keeps its response from being delivered, so didLoad
			// cannot refill m_StadiumData after the clear.
			if (m_Request != null) {
				m_Request.cancel();
				m_Request = null;
			}

			m_StadiumData = null;

			// stopTimer also removes location updates and sets the status to Unknown, so a cleared
			// instance reports Unknown even though the base clear ran first.
			stopTimer();
		}

		//----------------------------------------------------------------------------------------
		@Override
		public void reload() {
		}

		//----------------------------------------------------------------------------------------
		@Override
		public void onPause() {
			super.onPause();
			// Pausing stops the periodic fix requests. stopTimer also sets the status to Unknown.
			stopTimer();
		}

		//----------------------------------------------------------------------------------------
		@Override
		public void onResume() {
			super.onResume();
			// Resuming restarts polling only if a LocationManager exists. startTimer then sets the
			// status to Succeeded, even if the stadium data had failed to load.
			startTimer();
		}

		//----------------------------------------------------------------------------------------
		protected void createLocationManager() {
			// The manager is created once and reused on later calls. If the Play services check
			// fails, the field stays null and the check runs again on the next call.
			if (m_LocationManager == null) {
				Context context = this.getContext();
				// isGooglePlayServicesAvailable returns a ConnectionResult code. Only SUCCESS lets
				// the system LocationManager be fetched; any other code is logged and location
				// tracking stays off.
				int googlePlayAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

				CyneTorLog.d(this, String.format("GooglePlayServicesAvailable: %d", googlePlayAvailable));

				if (googlePlayAvailable == com.google.android.gms.common.ConnectionResult.SUCCESS) {
					m_LocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				}
			}
		}

		//----------------------------------------------------------------------------------------
		protected void stopTimer() {
			// The null check makes repeated calls harmless. A timer only exists when startTimer
			// found a non-null m_LocationManager, so the manager is non-null in this branch too.
			if (m_Timer != null) {
				// Cancelling the Timer stops future runs but does not interrupt a run already in
				// progress.
				m_Timer.cancel();
				m_Timer = null;

				// Removing the listener also drops any single-update request still pending, so no
				// late fix reaches onLocationChanged after stopping.
				m_LocationManager.removeUpdates(m_LocationListener);

				this.setStatus(Status.Unknown);
			}
		}

		//----------------------------------------------------------------------------------------
		protected void startTimer() {
			// Needs a LocationManager, and never creates a second Timer while one exists. This
			// check is what makes onResume safe to call repeatedly.
			if (m_LocationManager != null && m_Timer == null) {
				// The task first runs 10 ms after scheduling and then every LOCATIOON_CHECK_TIME
				// ms, five minutes. It runs on the Timer's own background thread.
				m_Timer = new Timer();

				// Periodically request a single location update.
				m_Timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The manager is checked again inside the task because the task runs
						// later, on another thread.
						if (m_LocationManager != null) {
							try {
								Criteria criteria = new Criteria();

								// Only horizontal accuracy is constrained. Power and provider
								// choice are left to the LocationManager's criteria matching.
								criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);

								// Each tick asks for one fix, not continuous updates. Any
								// exception from the request, for example a missing location
								// permission, is swallowed below, and the next tick simply tries
								// again.
								m_LocationManager.requestSingleUpdate(criteria, m_LocationListener, Looper.getMainLooper());
							} catch(Exception e) { 
							}
						}
					}
				}, 10, LOCATIOON_CHECK_TIME);

				// Polling started, so the status is Succeeded here. stopTimer sets it back to
				// Unknown.
				this.setStatus(Status.Succeeded);
			}
		}

		//----------------------------------------------------------------------------------------
		public void load() {
			// One request at a time; didLoad sets the status from the stadium data it brings.
			if (m_Request == null) {
				// m_Request is assigned inside the add call, so the field is already non-null
				// before any response can arrive and a second load is ignored.
				Requests.getInstance().getQueue().add(m_Request = new Http.JsonRequest(StadiumData.getUrl(), new Response.Listener<Http.ObjectQueryResponse>() {
					@Override
					public void onResponse(Http.ObjectQueryResponse response) {
						// didLoad handles the parsed response; only a success listener is passed
						// at this point.
						didLoad(response);
					}
				}));
			}
		}

		//----------------------------------------------------------------------------------------
		protected void didLoad(Http.ObjectQueryResponse response) {
			// Clearing the field first lets the next load issue a new request.
			m_Request = null;

			// A null response object gives a null StadiumData, and the status below then becomes
			// Failed.
			m_StadiumData = StadiumData.create(response.getObject());
			// The status field is written directly, so "onStatusChanged" is sent explicitly on the
			// next line. Valid stadium data needs at least one destination.
			m_Status = m_StadiumData != null && m_StadiumData.isValid() ? Status.Succeeded : Status.Failed;

			notifyListeners("onStatusChanged");
		}

		//----------------------------------------------------------------------------------------
		public static boolean compareLocations(android.location.Location loc1, android.location.Location loc2) {
			// Latitude and longitude must be exactly equal as doubles. If either location is null
			// the result is false, so the very first fix, compared with a null m_LastLocation,
			// always counts as a change.
			boolean result = loc1 != null && loc2 != null && loc1.getLatitude() == loc2.getLatitude() && loc1.getLongitude() == loc2.getLongitude();

			return result;
		}

		//----------------------------------------------------------------------------------------
		public static Data initInstance(Context context) {
			// Each call builds a new Data and replaces the static reference. The previous instance
			// is not deactivated here.
			g_Instance = new Data(context);
			
			return g_Instance;
		}
		//----------------------------------------------------------------------------------------
		public static void clearInstance() {
			// Drops only the static reference. Timers and requests of that instance are left as
			// they are.
			g_Instance = null;
		}
		//----------------------------------------------------------------------------------------
		public static Data getInstance() {
			return g_Instance;
		}
		//----------------------------------------------------------------------------------------
		public static class Listener
		extends DataActivity.Listener {
			/**
			 * Default no-op. Subclasses override it to react when a fix at a new position arrives.
			 */
			public void onLocationChanged() {}
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class StadiumData {
		//----------------------------------------------------------------------------------------
		protected Destinations m_Destinations;
		/**
		 * Rules looked up by id from a destination's rule list in findSuitableRoutingRule.
		 */
		protected RoutingRules m_RoutingRules;
		/**
		 * Gate locations from the "gates" array; null when the key is missing.
		 */
		protected Locations m_Gates;
		protected Location m_Stadium;

		//----------------------------------------------------------------------------------------
		public StadiumData() {
		}

		//----------------------------------------------------------------------------------------
		public StadiumData(JSONObject json) {
			// json must be non-null here, because load calls methods on it directly; create is the
			// null-tolerant entry point.
			load(json);
		}

		//----------------------------------------------------------------------------------------
		public static String getUrl() {
			// The configuration host from Settings (given a default), plus a fixed path to the
			// JSON file.
			return Settings.getInstance().getConfigHost("https://configs.example") + "/ios/navigationdemo/directions.json";
		}

		//----------------------------------------------------------------------------------------
		public static StadiumData create(JSONObject json) {
			return json != null ? new StadiumData(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONObject json) {
			// Each section is parsed on its own. A missing or wrongly typed key leaves that field
			// null, and the other sections are still parsed.
			m_Destinations = Destinations.create(json.optJSONArray("destinations"));
			m_RoutingRules = RoutingRules.create(json.optJSONArray("routing_rules"));
			m_Gates = Locations.create(json.optJSONArray("gates"));
			m_Stadium = Location.create(json.optJSONObject("stadium"));
		}

		//----------------------------------------------------------------------------------------
		public Destinations getDestinations() {
			return m_Destinations;
		}

		//----------------------------------------------------------------------------------------
		public RoutingRules getRoutingRules() {
			return m_RoutingRules;
		}

		//----------------------------------------------------------------------------------------
		public Locations getGates() {
			return m_Gates;
		}

		//----------------------------------------------------------------------------------------
		public Location getStadium() {
			return m_Stadium;
		}

		//----------------------------------------------------------------------------------------
		public boolean isValid() {
			// Only destinations are required. Gates, routing rules and the stadium location may
			// all be null and the data still counts as valid.
			boolean result = m_Destinations != null && m_Destinations.size() > 0;

			return result;
		}

		//----------------------------------------------------------------------------------------
		public RoutingRule findSuitableRoutingRule(Route route, ArrayList<String> destinationRoutingRules) {
			// Returns the first rule, in the order of the destination's id list, that exists and
			// fits the route. Null when any input is null or no rule fits.
			RoutingRule result = null;

			if (m_RoutingRules != null && route != null && destinationRoutingRules != null) {
				for(String id: destinationRoutingRules) {
					// An id with no matching rule is skipped, and the next id is tried.
					RoutingRule routingRule = m_RoutingRules.find(id);

					if (routingRule != null && route != null && route.isRoutingRuleSuitable(routingRule)) {
						result = routingRule;
						break;
					}
				}
			}

			return result;
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class RouteSpec {
		//----------------------------------------------------------------------------------------
		protected LatLngs m_Waypoints = null;
		protected Location m_Origin = null;
		protected Location m_Destination = null;
		/**
		 * Unknown means getRoutesUrl sends no mode parameter and getGoogleMapsUriString sends no
		 * dirflg.
		 */
		protected int m_TravelMode = TravelMode.Unknown;
		/**
		 * Alternatives default to true. The copy constructor that takes waypoints turns them off.
		 */
		protected boolean m_Alternatives = true;
		/**
		 * Chooses between departure_time and arrival_time in getRoutesUrl. With Unknown, the
		 * request departs now.
		 */
		protected int m_TransiteTimeType = Transit.Time.Type.Unknown;
		/**
		 * Milliseconds; getRoutesUrl divides by 1000 before sending. Used only for transit
		 * requests.
		 */
		protected long m_TransiteTime = 0;

		//----------------------------------------------------------------------------------------
		public RouteSpec() {}
		//----------------------------------------------------------------------------------------
		public RouteSpec(int travelMode) {
			this();

			m_TravelMode = travelMode;
		}
		//----------------------------------------------------------------------------------------
		public RouteSpec(Location origin, Location destination, int travelMode) {
			this(travelMode);

			m_Origin = origin;
			m_Destination = destination;
		}
		//----------------------------------------------------------------------------------------
		public RouteSpec(Location origin, Location destination, int travelMode, int transiteTimeType, long transiteTime) {
			this(origin, destination, travelMode);

			m_TransiteTimeType = transiteTimeType;
			m_TransiteTime = transiteTime;
		}
		//----------------------------------------------------------------------------------------
		public RouteSpec(JSONObject json) {
			load(json);
		}
		//----------------------------------------------------------------------------------------
		public RouteSpec(RouteSpec routeSpec) {
			// The copy shares references: both specs point to the same Location objects and the
			// same waypoint list, so changing that list through one spec shows in the other.
			m_Origin = routeSpec.m_Origin;
			m_Destination = routeSpec.m_Destination;
			m_TravelMode = routeSpec.m_TravelMode;
			m_Waypoints = routeSpec.m_Waypoints;
			m_Alternatives = routeSpec.m_Alternatives;
			m_TransiteTimeType = routeSpec.m_TransiteTimeType;
			m_TransiteTime = routeSpec.m_TransiteTime;
		}
		//----------------------------------------------------------------------------------------
		public RouteSpec(RouteSpec routeSpec, LatLngs waypoints) {
			this(routeSpec);

			// A spec with fixed waypoints asks for a single route, so alternatives are turned off
			// after copying.
			m_Waypoints = waypoints;
			m_Alternatives = false;
		}
		//----------------------------------------------------------------------------------------
		public void load(JSONObject json) {
			// The destination is parsed as a Destination, so the travel modes, perimeter and rule
			// ids in the JSON are kept.
			m_Origin = Location.create(json.optJSONObject("origin"));
			m_Destination = Destination.create(json.optJSONObject("destination"));
			m_TravelMode = TravelMode.fromString(Utils.JSON.optString(json, "travel_mode", null));
			m_Waypoints = LatLngs.create(json.optJSONArray("waypoints"));
			// The current field value, true for a new spec, is passed as the fallback for a
			// missing key; transit_time below uses the same approach.
			m_Alternatives = Utils.JSON.optBoolean(json, "alternatives", m_Alternatives);
			m_TransiteTimeType = Transit.Time.Type.fromString(Utils.JSON.optString(json, "transit_time_type", null));
			m_TransiteTime = Utils.JSON.optLong(json, "transit_time", m_TransiteTime);
		}
		//----------------------------------------------------------------------------------------
		public Location getOrigin() {
			return m_Origin;
		}
		//----------------------------------------------------------------------------------------
		public void setOrigin(Location value) {
			m_Origin = value;
		}
		//----------------------------------------------------------------------------------------
		public Location getDestination() {
			return m_Destination;
		}
		//----------------------------------------------------------------------------------------
		public void setDestination(Location value) {
			m_Destination = value;
		}
		//----------------------------------------------------------------------------------------
		public int getTravelMode() {
			return m_TravelMode;
		}
		//----------------------------------------------------------------------------------------
		public void setTravelMode(int value) {
			m_TravelMode = value;
		}
		//----------------------------------------------------------------------------------------
		public LatLngs getWaypoints() {
			return m_Waypoints;
		}
		//----------------------------------------------------------------------------------------
		public void setWaypoints(LatLngs value) {
			m_Waypoints = value;
		}
		//----------------------------------------------------------------------------------------
		public boolean getAlternatives() {
			return m_Alternatives;
		}
		//----------------------------------------------------------------------------------------
		public void setAlternatives(boolean value) {
			m_Alternatives = value;
		}
		//----------------------------------------------------------------------------------------
		public int getTransiteTimeType() {
			return m_TransiteTimeType;
		}
		//----------------------------------------------------------------------------------------
		public void setTransiteTimeType(int value) {
			m_TransiteTimeType = value;
		}
		//----------------------------------------------------------------------------------------
		public long getTransiteTime() {
			return m_TransiteTime;
		}
		//----------------------------------------------------------------------------------------
		public void setTransiteTime(long value) {
			m_TransiteTime = value;
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class RoutingRules
	extends ArrayList<RoutingRule> {
		private static final long serialVersionUID = 1L;

		//----------------------------------------------------------------------------------------
		public RoutingRules() {
			super();
		}

		//----------------------------------------------------------------------------------------
		public RoutingRules(JSONArray json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public static RoutingRules create(JSONArray json) {
			// Returns null for a null array; otherwise the constructor clears the list and loads
			// each entry.
			return json != null ? new RoutingRules(json) : null;
		}

		public static RoutingRules create() {
			// Builds a fixed set of seven rules from literals. Each rule has locations that must
			// all lie on the route's step points for Route.isRoutingRuleSuitable to accept it, and
			// a list of waypoints.
			RoutingRules result = new RoutingRules();

			result.add(new RoutingRule("N101-W237", "N 101 -> W 237", "Turn left to 237 West when coming from 101 North", new LatLng[] {
					new LatLng(37.400960, -122.037420),
					new LatLng(37.399640, -122.031470)
				}, new LatLng[] {
					new LatLng(37.400062, -122.0351757),
					new LatLng(37.4009798, -122.0347054)
				}));

			result.add(new RoutingRule("S101-N880", "S 101 -> N 880", "Turn right to 880 North from 101 South", new LatLng[] {
					new LatLng(37.363740, -121.898530),
					new LatLng(37.364660, -121.902840)
				}, new LatLng[] {
					new LatLng(37.364353, -121.9000841),
					new LatLng(37.423974, -121.9153326),
					new LatLng(37.4223318, -121.9308248)
				}));

			result.add(new RoutingRule("S880-N880", "S 880 -> N 880", "Keep 880 North; do not turn left to 101 East", new LatLng[] {
					new LatLng(37.364170, -121.901710),
					new LatLng(37.364640, -121.901380),
					new LatLng(37.364220, -121.901570)
				}, new LatLng[] {
					new LatLng(37.3647506, -121.9014572),
					new LatLng(37.423974, -121.9153326),
					new LatLng(37.4223318, -121.9308248)
				}));

			result.add(new RoutingRule("E237-W237", "E 237 -> W 237", "Keep 237 West; do not turn right to 101 West", new LatLng[] {
					new LatLng(37.398070, -122.040700),
					new LatLng(37.399360, -122.037830),
					new LatLng(37.399360, -122.037830)
				}, new LatLng[] {
					new LatLng(37.4011218, -122.0343145)
				}));

			result.add(new RoutingRule("W101-LE", "W 101 -> Lawrence Expy", "Do not turn right to Great America Pkwy from 101; keep on 101, turn right to Lawrence Expy and get to 237", new LatLng[] {
					new LatLng(37.383920, -121.970190),
					new LatLng(37.385220, -121.973920),
					new LatLng(37.387990, -121.975870)
				}, new LatLng[] {
					new LatLng(37.3915822, -121.9946044),
					new LatLng(37.4084232, -121.9972173),
					new LatLng(37.4139861, -121.9808781),
					new LatLng(37.4142349, -121.9776752)
				}));

			result.add(new RoutingRule("E101-LE", "E 101 -> Lawrence Expy", "Do not turn left to Great America Pkwy from 101; turn left to Lawrence Expy and get to 237", new LatLng[] {
					new LatLng(37.393570, -122.004560),
					new LatLng(37.385340, -121.979080),
					new LatLng(37.387950, -121.975880)
				}, new LatLng[] {
					new LatLng(37.393570, -122.004560),
					new LatLng(37.3900327, -121.9968950),
					new LatLng(37.4084232, -121.9972173),
					new LatLng(37.4139861, -121.9808781),
					new LatLng(37.4142349, -121.9776752)
				}));

			result.add(new RoutingRule("LE-LE", "Lawrence Expy -> Lawrence Expy", "Do not turn right to Tasman Dr, keep on Lawrence Expy and get to 237", new LatLng[] {
					new LatLng(37.402330, -121.995700),
					new LatLng(37.403340, -121.995090)
				}, new LatLng[] {
					new LatLng(37.402330, -121.995700),
					new LatLng(37.4084232, -121.9972173),
					new LatLng(37.4139861, -121.9808781),
					new LatLng(37.4142349, -121.9776752)
				}));

			return result;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONArray json) {
			// Clearing first makes load replace the contents instead of appending to them.
			this.clear();

			int count = json != null ? json.length() : 0;

			for(int index = 0; index < count; index++) {
				// optJSONObject returns null for entries that are not objects. RoutingRule.create
				// then returns null, and the entry is skipped.
				RoutingRule object = RoutingRule.create(json.optJSONObject(index));

				if (object != null) {
					this.add(object);
				}
			}
		}
		
		//----------------------------------------------------------------------------------------
		public RoutingRule find(String id) {
			// Linear scan that returns the first rule whose id matches, compared with
			// Utils.Str.equals. If ids are duplicated, later rules with the same id are never
			// returned.
			RoutingRule result = null;
			Iterator<RoutingRule> iterator = this.iterator();

			while (iterator.hasNext()) {
				RoutingRule object = iterator.next();

				if (Utils.Str.equals(object.getId(), id)) {
					result = object;
					break;
				}
			}

			return result;
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class RoutingRule {
		//----------------------------------------------------------------------------------------
		protected String m_Id;
		protected String m_Name;
		protected String m_Description;
		/**
		 * Points that all have to appear among a route's step points for the rule to be suitable;
		 * see Route.isRoutingRuleSuitable.
		 */
		protected LatLngs m_Locations;
		/**
		 * Additional points kept with the rule; nothing in this class reads them.
		 */
		protected LatLngs m_Waypoints;

		//----------------------------------------------------------------------------------------
		public RoutingRule() {
		}

		//----------------------------------------------------------------------------------------
		public RoutingRule(JSONObject json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public RoutingRule(String id, String name, String desctipion, LatLng[] locations, LatLng[] waypoints) {
			m_Id = id;
			m_Name = name;
			m_Description = desctipion;

			// The array elements are copied into new LatLngs lists, so later changes to the
			// caller's arrays do not affect the rule.
			m_Locations = new LatLngs();

			for(LatLng location: locations) {
				m_Locations.add(location);
			}

			m_Waypoints = new LatLngs();

			for(LatLng location: waypoints) {
				m_Waypoints.add(location);
			}
		}

		//----------------------------------------------------------------------------------------
		public static RoutingRule create(JSONObject json) {
			return json != null ? new RoutingRule(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONObject json) {
			m_Id = Utils.JSON.optString(json, "id", null);
			m_Name = Utils.JSON.optString(json, "name", null);
			m_Description = Utils.JSON.optString(json, "description", null);
			// A missing "locations" array leaves m_Locations null, and isRoutingRuleSuitable then
			// returns false for this rule.
			m_Locations = LatLngs.create(json.optJSONArray("locations"));
			m_Waypoints = LatLngs.create(json.optJSONArray("waypoints"));
		}

		//----------------------------------------------------------------------------------------
		public String getId() {
			return m_Id;
		}

		//----------------------------------------------------------------------------------------
		public String getName() {
			return m_Name;
		}

		//----------------------------------------------------------------------------------------
		public String getDescription() {
			return m_Description;
		}

		//----------------------------------------------------------------------------------------
		public LatLngs getLocations() {
			return m_Locations;
		}

		//----------------------------------------------------------------------------------------
		public LatLngs getWaypoints() {
			return m_Waypoints;
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class Destinations
	extends ArrayList<Destination> {
		private static final long serialVersionUID = 1L;

		//----------------------------------------------------------------------------------------
		public Destinations() {
			super();
		}

		//----------------------------------------------------------------------------------------
		public Destinations(JSONArray json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public static Destinations create(JSONArray json) {
			return json != null ? new Destinations(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONArray json) {
			// Same clear-then-add pattern as the other list types: entries that are not objects or
			// fail to parse are dropped.
			this.clear();

			int count = json != null ? json.length() : 0;

			for(int index = 0; index < count; index++) {
				Destination object = Destination.create(json.optJSONObject(index));

				if (object != null) {
					this.add(object);
				}
			}
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class Destination
	extends Location {
		//----------------------------------------------------------------------------------------
		protected ArrayList<Integer> m_TravelModes;
		/**
		 * Perimeter points from a plain JSON array of lat/lng objects, not an encoded polyline.
		 */
		protected LatLngs m_Perimeter;
		/**
		 * Ids of routing rules, in order of preference, that findSuitableRoutingRule tries for
		 * this destination.
		 */
		protected ArrayList<String> m_RoutingRules;

		//----------------------------------------------------------------------------------------
		public Destination() {
			super();
		}

		//----------------------------------------------------------------------------------------
		public Destination(JSONObject json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public static Destination create(JSONObject json) {
			return json != null ? new Destination(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public static Destination toDestination(Object object) {
			// A null object fails the instanceof test as well. The explicit null check only makes
			// that case visible.
			return object != null && object instanceof Destination ? (Destination)object : null;
		}

		//----------------------------------------------------------------------------------------
		public static boolean isDestination(Object object) {
			return toDestination(object) != null;
		}

		//----------------------------------------------------------------------------------------
		@Override
		public void load(JSONObject json) {
			// The base load fills name, description, category, location, color and privileges
			// first. The Destination-only fields are added after it.
			super.load(json);

			// Unrecognised mode strings become Unknown entries, not dropped ones, so the list
			// keeps the same length as the JSON array.
			m_TravelModes = TravelMode.fromStringList(Utils.JSON.optStringList(json, "travel_modes", null));
			m_Perimeter = LatLngs.create(json.optJSONArray("perimeter"));
			m_RoutingRules = Utils.JSON.optStringList(json, "routing_rules", null);
		}

		//----------------------------------------------------------------------------------------
		public ArrayList<Integer> getTravelmodes() {
			return m_TravelModes;
		}

		//----------------------------------------------------------------------------------------
		public ArrayList<String> getRoutingRules() {
			return m_RoutingRules;
		}

		//----------------------------------------------------------------------------------------
		public LatLngs getPerimeter() {
			return m_Perimeter;
		}

		//----------------------------------------------------------------------------------------
		public boolean hasTravelMode(int travelMode) {
			boolean result = false;

			if (m_TravelModes != null) {
				for(Integer mode: m_TravelModes) {
					// Null entries are skipped before unboxing, so a null in the list cannot throw
					// here.
					if (mode != null && mode == travelMode) {
						result = true;
						break;
					}
				}
			}

			return result;
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class Locations
	extends ArrayList<Location> {
		private static final long serialVersionUID = 1L;

		//----------------------------------------------------------------------------------------
		public Locations() {
			super();
		}

		//----------------------------------------------------------------------------------------
		public Locations(JSONArray json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public static Locations create(JSONArray json) {
			return json != null ? new Locations(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONArray json) {
			this.clear();

			int count = json != null ? json.length() : 0;

			for(int index = 0; index < count; index++) {
				Location object = Location.create(json.optJSONObject(index));

				if (object != null) {
					this.add(object);
				}
			}
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class Location {
		//----------------------------------------------------------------------------------------
		protected String m_Color;
		protected String m_Privelages;
		protected LatLng m_Location;
		protected String m_Name;
		protected String m_Description;
		protected String m_Category;

		//----------------------------------------------------------------------------------------
		public Location() {
		}

		//----------------------------------------------------------------------------------------
		public Location(JSONObject json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public Location(LatLng location) {
			m_Location = location;
		}

		//----------------------------------------------------------------------------------------
		public Location(LatLng location, String name, String description) {
			m_Location = location;
			m_Name = name;
			m_Description = description;
		}

		//----------------------------------------------------------------------------------------
		public Location(LatLng location, String name, String description, String category) {
			m_Location = location;
			m_Name = name;
			m_Description = description;
			m_Category = category;
		}

		//----------------------------------------------------------------------------------------
		public static Location create(JSONObject json) {
			return json != null ? new Location(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONObject json) {
			m_Name = Utils.JSON.optString(json, "name", null);
			m_Description = Utils.JSON.optString(json, "description", null);
			m_Category = Utils.JSON.optString(json, "category", null);
			// The coordinate comes from a nested {"lat","lng"} object. It is null when either
			// number is missing.
			m_Location = Coords.create(json.optJSONObject("location"));
			m_Color = Utils.JSON.optString(json, "color", null);
			// The JSON key is spelled "privledges"; the data must use this exact key for the value
			// to load.
			m_Privelages = Utils.JSON.optString(json, "privledges", null);
		}

		//----------------------------------------------------------------------------------------
		public String getName() {
			return m_Name;
		}

		//----------------------------------------------------------------------------------------
		public String getDescription() {
			return m_Description;
		}

		//----------------------------------------------------------------------------------------
		public String getCategory() {
			return m_Category;
		}

		//----------------------------------------------------------------------------------------
		public LatLng getLocation() {
			return m_Location;
		}

		//----------------------------------------------------------------------------------------
		public String getColor() {
			return m_Color;
		}

		//----------------------------------------------------------------------------------------
		public String getPrivelages() {
			return m_Privelages;
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class Bounds {
		//----------------------------------------------------------------------------------------
		public static LatLngBounds create(JSONObject json) {
			LatLngBounds result = null;
			// Both corners come from nested lat/lng objects; a null json skips parsing entirely.
			LatLng northeast = json != null ? Coords.create(json.optJSONObject("northeast")) : null;
			LatLng southwest = json != null ? Coords.create(json.optJSONObject("southwest")) : null;

			if (northeast != null && southwest != null) {			
				// LatLngBounds takes southwest first and northeast second. If either corner is
				// missing, the result stays null.
				result = new LatLngBounds(southwest, northeast);
			}

			return result;
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class Coords {
		//----------------------------------------------------------------------------------------
		public static LatLng create(JSONObject json) {
			return fromJSON(json);
		}

		//----------------------------------------------------------------------------------------
		public static LatLng fromJSON(JSONObject json) {
			LatLng result = null;

			if (json != null) {
				try {
					// getDouble throws when a key is missing or not numeric. The catch below turns
					// that into a null result, so a partial coordinate is never returned.
					double lat = json.getDouble("lat");
					double lng = json.getDouble("lng");

					result = new LatLng(lat, lng);
				} catch (Exception e) {}
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		public static JSONObject toJSON(LatLng location) {
			JSONObject result = null;

			if (location != null) {
				try {
					JSONObject json = new JSONObject();

					// put throws for NaN or infinite values. The catch below then returns null
					// instead of a half-filled object.
					json.put("lat", location.latitude);
					json.put("lng", location.longitude);

					result = json;
				} catch (Exception e) {}
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		public static LatLng fromString(String locationString) {
			LatLng result = null;

			if (locationString != null) {
				try {
					// Parses JSON text such as {"lat":1.5,"lng":2.25}. Text that is not valid JSON
					// is swallowed and gives null.
					JSONObject json = JSONObjectInstrumentation.init(locationString);

					result = create(json);
				} catch (Exception e) {}
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		public static String toString(LatLng location) {
			String result = null;
			JSONObject json = toJSON(location);

			if (json != null) {
				// Serialises the {"lat","lng"} object produced by toJSON, so fromString can read
				// the text back.
				result = !(json instanceof JSONObject) ? json.toString() : JSONObjectInstrumentation.toString(json);
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		public static boolean areEqual(LatLng location1, LatLng location2) {
			// Two nulls count as equal; one null and one non-null do not. Otherwise LatLng.equals
			// compares the values.
			boolean result = (location1 == null && location2 == null) || (location1 != null && location2 != null && location1.equals(location2));

			return result;
		}

		//----------------------------------------------------------------------------------------
		public static boolean areClose(LatLng location1, LatLng location2, double closeRounding) {
			// Compares each axis separately, in degrees, with a strict bound. With closeRounding
			// 0.001, (1.0, 1.0) and (1.0005, 0.9995) are close, while (1.0, 1.0) and (1.001, 1.0)
			// are not.
			boolean result = location1 != null && location2 != null && Math.abs(location1.latitude - location2.latitude) < closeRounding && Math.abs(location1.longitude - location2.longitude) < closeRounding;

			return result;
		}

		//----------------------------------------------------------------------------------------
		public static boolean areNear(LatLng location1, LatLng location2, double nearDistance) {
			// Distance comes from SphericalUtil.computeDistanceBetween and is compared in the same
			// units against nearDistance, using a strict less-than. A null point gives false.
			boolean result = location1 != null && location2 != null && Math.abs(SphericalUtil.computeDistanceBetween(location1, location2)) < nearDistance;

			return result;
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class LatLngs
	extends ArrayList<LatLng> {
		/**
		 * The tolerance findEntry passes to PolyUtil.getLocationPathIndex.
		 */
		private static final double DEFAULT_TOLERANCE = 0.1;
		private static final long serialVersionUID = 1L;

		//----------------------------------------------------------------------------------------
		public LatLngs() {
			super();
		}

		//----------------------------------------------------------------------------------------
		public LatLngs(LatLngs list) {
			// Copies the elements into a new list; the LatLng objects themselves are shared.
			super(list);
		}

		//----------------------------------------------------------------------------------------
		public LatLngs(JSONArray json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public LatLngs(String encodedPath) {
			this();

			// Fills this list by decoding the encoded polyline string with PolyUtil.decode.
			PolyUtil.decode(this, encodedPath);
		}

		//----------------------------------------------------------------------------------------
		public static LatLngs create(JSONArray json) {
			return json != null ? new LatLngs(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public static LatLngs create(JSONObject json) {
			// Reads the "points" string of a polyline object, as in a step's "polyline" or a
			// route's "overview_polyline". It returns null when the key is missing.
			String encodedPoints = json != null ? Utils.JSON.optString(json, "points", null) : null;

			return create(encodedPoints);
		}

		//----------------------------------------------------------------------------------------
		public static LatLngs create(String encodedPoints) {
			return encodedPoints != null ? new LatLngs(encodedPoints) : null;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONArray json) {
			this.clear();

			int count = json != null ? json.length() : 0;

			for(int index = 0; index < count; index++) {
				// Plain-array form: each element must be a {"lat","lng"} object. Elements without
				// both numbers are skipped.
				LatLng latLng = Coords.create(json.optJSONObject(index));

				if (latLng != null) {
					this.add(latLng);
				}
			}
		}

		//----------------------------------------------------------------------------------------
		public int findEntry(LatLng location) {
			// Finds where location lies on this path using PolyUtil with the default tolerance,
			// and returns the index PolyUtil reports.
			return PolyUtil.getLocationPathIndex(location, this, true, DEFAULT_TOLERANCE);
		}

		//----------------------------------------------------------------------------------------
		public static double getDefaultTolerance() {
			return DEFAULT_TOLERANCE;
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class Transit {
		public static class Details {
			//----------------------------------------------------------------------------------------
			protected TimeValue m_ArrivalTime;
			protected TimeValue m_DepartureTime;
			protected Stop m_ArrivalStop;
			protected Stop m_DepartureStop;
			protected String m_Headsign;
			protected Line m_Line;
			protected int m_NumStops;

			//----------------------------------------------------------------------------------------
			public Details() {
			}

			//----------------------------------------------------------------------------------------
			public Details(JSONObject json) {
				this();

				load(json);
			}

			//----------------------------------------------------------------------------------------
			public static Details create(JSONObject json) {
				return json != null ? new Details(json) : null;
			}

			//----------------------------------------------------------------------------------------
			public void load(JSONObject json) {
				// Each nested part is optional. A missing object leaves its field null, and
				// getDescription checks for that.
				m_ArrivalStop = Stop.create(json.optJSONObject("arrival_stop"));
				m_ArrivalTime = TimeValue.create(json.optJSONObject("arrival_time"));
				m_DepartureStop = Stop.create(json.optJSONObject("departure_stop"));
				m_DepartureTime = TimeValue.create(json.optJSONObject("departure_time"));
				m_Headsign = Utils.JSON.optString(json, "headsign", null);
				m_Line = Line.create(json.optJSONObject("line"));
				// num_stops defaults to 0, and getDescription leaves out the stop count when it is
				// not positive.
				m_NumStops = Utils.JSON.optInt(json, "num_stops", 0);
			}

			//----------------------------------------------------------------------------------------
			public Stop getArrivalStop() {
				return m_ArrivalStop;
			}

			//----------------------------------------------------------------------------------------
			public TimeValue getArrivalTime() {
				return m_ArrivalTime;
			}

			//----------------------------------------------------------------------------------------
			public Stop getDepartureStop() {
				return m_DepartureStop;
			}

			//----------------------------------------------------------------------------------------
			public TimeValue getDepartureTime() {
				return m_DepartureTime;
			}

			//----------------------------------------------------------------------------------------
			public String getHeadsign() {
				return m_Headsign;
			}

			//----------------------------------------------------------------------------------------
			public Line getLine() {
				return m_Line;
			}

			//----------------------------------------------------------------------------------------
			public int getNumStops() {
				return m_NumStops;
			}

			public String getDescription() {
				String result = "";
				String line = "";

				// The vehicle name, short name and long name are joined with single spaces into
				// one line label. Empty or missing parts are skipped.
				if (m_Line != null && m_Line.getVehicle() != null && m_Line.getVehicle().getName() != null && m_Line.getVehicle().getName().length() > 0) {
					if (line.length() > 0)
						line += " ";
					line += m_Line.getVehicle().getName();
				}

				if (m_Line != null && m_Line.getShortName() != null && m_Line.getShortName().length() > 0) {
					if (line.length() > 0)
						line += " ";
					line += m_Line.getShortName();
				}

				if (m_Line != null && m_Line.getName() != null && m_Line.getName().length() > 0) {
					if (line.length() > 0)
						line += " ";
					line += m_Line.getName();
				}

				// Sections are joined with " / ". For example, vehicle "Bus", short name "22", no
				// long name, 5 stops and times "9:00am" and "9:20am" give "Bus 22 / 5 stops /
				// 9:00am - 9:20am".
				if (line.length() > 0) {
					if (result.length() > 0)
						result += " / ";
					result += line;
				}

				if (m_NumStops > 0) {
					if (result.length() > 0)
						result += " / ";
					result += String.format("%d stops", m_NumStops);
				}

				// The time range is added only when both the departure text and the arrival text
				// are non-empty; one time alone is left out.
				if (m_DepartureTime != null && m_DepartureTime.getText() != null && m_DepartureTime.getText().length() > 0 && m_ArrivalTime != null && m_ArrivalTime.getText() != null && m_ArrivalTime.getText().length() > 0) {
					if (result.length() > 0)
						result += " / ";
					result += String.format("%s - %s", m_DepartureTime.getText(), m_ArrivalTime.getText());
				}

				return result;
			}
		}
		//----------------------------------------------------------------------------------------
		public static class Line {
			//----------------------------------------------------------------------------------------
			protected String m_Name;
			protected String m_ShortName;
			protected int m_Color;
			protected int m_TextColor;
			protected String m_Url;
			protected String m_IconUrl;
			protected Agencies m_Agencies;
			protected Vehicle m_Vehicle;

			//----------------------------------------------------------------------------------------
			public Line() {
			}

			//----------------------------------------------------------------------------------------
			public Line(JSONObject json) {
				this();

				load(json);
			}

			//----------------------------------------------------------------------------------------
			public static Line create(JSONObject json) {
				return json != null ? new Line(json) : null;
			}

			//----------------------------------------------------------------------------------------
			public void load(JSONObject json) {
				m_Name = Utils.JSON.optString(json, "name", null);
				m_ShortName = Utils.JSON.optString(json, "short_name", null);
				// Colours are parsed as HTML colour strings into ints, with 0 when a colour is
				// missing.
				m_Color = Utils.JSON.optHtmlColor(json, "color", 0);
				m_TextColor = Utils.JSON.optHtmlColor(json, "text_color", 0);
				m_Url = Utils.JSON.optString(json, "url", null);
				m_IconUrl = Utils.JSON.optString(json, "icon", null);
				m_Agencies = Agencies.create(json.optJSONArray("agencies"));
				m_Vehicle = Vehicle.create(json.optJSONObject("vehicle"));
			}

			//----------------------------------------------------------------------------------------
			public String getName() {
				return m_Name;
			}

			//----------------------------------------------------------------------------------------
			public String getShortName() {
				return m_ShortName;
			}

			//----------------------------------------------------------------------------------------
			public int getColor() {
				return m_Color;
			}

			//----------------------------------------------------------------------------------------
			public int getTextColor() {
				return m_TextColor;
			}

			//----------------------------------------------------------------------------------------
			public String getUrl() {
				return m_Url;
			}

			//----------------------------------------------------------------------------------------
			public String getIconUrl() {
				return m_IconUrl;
			}

			//----------------------------------------------------------------------------------------
			public Agencies getAgencies() {
				return m_Agencies;
			}

			//----------------------------------------------------------------------------------------
			public Vehicle getVehicle() {
				return m_Vehicle;
			}
		}
		//----------------------------------------------------------------------------------------
		public static class Vehicle {
			//----------------------------------------------------------------------------------------
			protected String m_IconUrl;
			protected String m_Name;
			protected int m_Type;

			//----------------------------------------------------------------------------------------
			public Vehicle() {
			}

			//----------------------------------------------------------------------------------------
			public Vehicle(JSONObject json) {
				this();

				load(json);
			}

			//----------------------------------------------------------------------------------------
			public static Vehicle create(JSONObject json) {
				return json != null ? new Vehicle(json) : null;
			}

			//----------------------------------------------------------------------------------------
			public void load(JSONObject json) {
				m_IconUrl = Utils.JSON.optString(json, "icon", null);
				m_Name = Utils.JSON.optString(json, "name", null);
				// Unrecognised or missing type strings become Type.Unknown (0).
				m_Type = Type.fromString(Utils.JSON.optString(json, "type", null));
			}

			//----------------------------------------------------------------------------------------
			public String getIconUrl() {
				return m_IconUrl;
			}

			//----------------------------------------------------------------------------------------
			public String getName() {
				return m_Name;
			}

			//----------------------------------------------------------------------------------------
			public int getType() {
				return m_Type;
			}

			//----------------------------------------------------------------------------------------
			public static class Type {
				//------------------------------------------------------------------------------------
				public static final int Unknown = 0;
				public static final int Rail = 1;
				public static final int MetroRail = 2;
				public static final int Subway = 3;
				public static final int Tram = 4;
				public static final int MonoRail = 5;
				public static final int HeavyRail = 6;
				public static final int CommuterTrain = 7;
				public static final int HighSpeedTrain = 8;
				public static final int Bus = 9;
				public static final int IntercityBus = 10;
				public static final int TrolleyBus = 11;
				public static final int ShareTaxi = 12;
				public static final int Ferry = 13;
				public static final int CableCar = 14;
				public static final int GondolaLift = 15;
				public static final int Funicular = 16;
				public static final int Other = 17;

				//------------------------------------------------------------------------------------
				private static final String[] Names = new String[] {
					  "RAIL"
					, "METRO_RAIL"
					, "SUBWAY"
					, "TRAM"
					, "MONORAIL"
					, "HEAVY_RAIL"
					, "COMMUTER_TRAIN"
					, "HIGH_SPEED_TRAIN"
					, "BUS"
					, "INTERCITY_BUS"
					, "TROLLEYBUS"
					, "SHARE_TAXI"
					, "FERRY"
					, "CABLE_CAR"
					, "GONDOLA_LIFT"
					, "FUNICULAR"
					, "OTHER"
				};

				//------------------------------------------------------------------------------------
				public static int fromString(String typeString) {
					// Names[i] maps to constant i + 1, so the order of Names must match the
					// constants Rail (1) through Other (17). For example, "bus" matches index 8
					// and gives 9, which is Bus; the comparison ignores case.
					int result = Unknown;

					if (typeString != null) {
						for(int index = 0; index < Names.length; index++) {
							if (typeString.equalsIgnoreCase(Names[index])) {
								result = index + 1;
								break;
							}
						}
					}

					return result;
				}

				//------------------------------------------------------------------------------------
				public static String toString(int type) {
					String result = null;

					// Only 1 through Names.length (17) map back to a name. Unknown (0) and any
					// out-of-range value give null.
					if (Rail <= type && type <= Names.length) {
						result = Names[type-1];
					}

					return result;
				}

			}
		}
		//----------------------------------------------------------------------------------------
		public static class Agencies
		extends ArrayList<Agency> {
			private static final long serialVersionUID = 1L;

			//----------------------------------------------------------------------------------------
			public Agencies() {
				super();
			}

			//----------------------------------------------------------------------------------------
			public Agencies(JSONArray json) {
				this();

				load(json);
			}

			//----------------------------------------------------------------------------------------
			public static Agencies create(JSONArray json) {
				return json != null ? new Agencies(json) : null;
			}

			//----------------------------------------------------------------------------------------
			public void load(JSONArray json) {
				this.clear();

				// Same clear-then-add pattern: non-object entries are skipped.
				int count = json != null ? json.length() : 0;

				for(int index = 0; index < count; index++) {
					Agency object = Agency.create(json.optJSONObject(index));

					if (object != null) {
						this.add(object);
					}
				}
			}
		}
		//----------------------------------------------------------------------------------------
		public static class Agency {
			//----------------------------------------------------------------------------------------
			protected String m_Name;
			protected String m_Phone;
			protected String m_Url;

			//----------------------------------------------------------------------------------------
			public Agency() {
			}

			//----------------------------------------------------------------------------------------
			public Agency(JSONObject json) {
				this();

				load(json);
			}

			//----------------------------------------------------------------------------------------
			public static Agency create(JSONObject json) {
				return json != null ? new Agency(json) : null;
			}

			//----------------------------------------------------------------------------------------
			public void load(JSONObject json) {
				m_Name = Utils.JSON.optString(json, "name", null);
				m_Phone = Utils.JSON.optString(json, "phone", null);
				m_Url = Utils.JSON.optString(json, "url", null);
			}

			//----------------------------------------------------------------------------------------
			public String getName() {
				return m_Name;
			}

			//----------------------------------------------------------------------------------------
			public String getPhone() {
				return m_Phone;
			}

			//----------------------------------------------------------------------------------------
			public String getUrl() {
				return m_Url;
			}
		}

		//----------------------------------------------------------------------------------------
		public static class Stop {
			//----------------------------------------------------------------------------------------
			protected LatLng m_Location;
			protected String m_Name;

			//----------------------------------------------------------------------------------------
			public Stop() {
			}

			//----------------------------------------------------------------------------------------
			public Stop(JSONObject json) {
				this();

				load(json);
			}

			//----------------------------------------------------------------------------------------
			public static Stop create(JSONObject json) {
				return json != null ? new Stop(json) : null;
			}

			//----------------------------------------------------------------------------------------
			public void load(JSONObject json) {
				// The stop coordinate is null when "location" is missing or lacks lat or lng.
				m_Location = Coords.create(json.optJSONObject("location"));
				m_Name = Utils.JSON.optString(json, "name", null);
			}

			//----------------------------------------------------------------------------------------
			public LatLng getLocation() {
				return m_Location;
			}

			//----------------------------------------------------------------------------------------
			public String getName() {
				return m_Name;
			}
		}

		//----------------------------------------------------------------------------------------
		public static class Time {
			//----------------------------------------------------------------------------------------
			public static class Type {
				//------------------------------------------------------------------------------------
				public static final int Unknown = 0;
				public static final int DepartAt = 1;
				public static final int ArriveBy = 2;

				//------------------------------------------------------------------------------------
				public static int fromString(String typeString) {
					// Matches "depart_at" and "arrive_by" ignoring case; null or any other text
					// gives Unknown, which getRoutesUrl treats as departing now.
					int result = Unknown;

					if (typeString != null) {
						if (typeString.equalsIgnoreCase("depart_at")) {
							result = DepartAt;
						} else if (typeString.equalsIgnoreCase("arrive_by")) {
							result = ArriveBy;
						}
					}

					return result;
				}
			}
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class TimeValue {
		//----------------------------------------------------------------------------------------
		protected Date m_Value;
		protected String m_Text;
		protected TimeZone m_TimeZone;

		//----------------------------------------------------------------------------------------
		public TimeValue() {
		}

		//----------------------------------------------------------------------------------------
		public TimeValue(JSONObject json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public static TimeValue create(JSONObject json) {
			return json != null ? new TimeValue(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONObject json) {
			// The "value" field is read as a Unix date through Utils.JSON; "text" holds the
			// display string that getDescription methods use.
			m_Value = Utils.JSON.optUnixDate(json, "value", null);
			m_Text = Utils.JSON.optString(json, "text", null);
			m_TimeZone = Utils.JSON.optTimeZone(json, "time_zone", null);
		}

		//----------------------------------------------------------------------------------------
		public Date getValue() {
			return m_Value;
		}

		//----------------------------------------------------------------------------------------
		public TimeZone getTimeZone() {
			return m_TimeZone;
		}

		//----------------------------------------------------------------------------------------
		public String getText() {
			return m_Text;
		}

	}
	//--------------------------------------------------------------------------------------------
	public static class IntValue {
		//----------------------------------------------------------------------------------------
		protected int m_Value;
		protected String m_Text;

		//----------------------------------------------------------------------------------------
		public IntValue() {
		}

		//----------------------------------------------------------------------------------------
		public IntValue(JSONObject json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public static IntValue create(JSONObject json) {
			return json != null ? new IntValue(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONObject json) {
			// The numeric value defaults to 0 when missing. The text form, for example a formatted
			// distance, is what the description methods show.
			m_Value = Utils.JSON.optInt(json, "value", 0);
			m_Text = Utils.JSON.optString(json, "text", null);
		}

		//----------------------------------------------------------------------------------------
		public int getValue() {
			return m_Value;
		}

		//----------------------------------------------------------------------------------------
		public String getText() {
			return m_Text;
		}

	}
	//--------------------------------------------------------------------------------------------
	public static class TravelMode {
		//----------------------------------------------------------------------------------------
		public static final int Unknown = 0;
		public static final int Drive = 1;
		public static final int Transit = 2;
		public static final int Walk = 3;
		public static final int Cycle = 4;

		//----------------------------------------------------------------------------------------
		public static int fromString(String travelModeString) {
			// Accepts the web-service mode names, ignoring case. Null or unknown strings give
			// Unknown (0).
			int result = Unknown;

			if (travelModeString != null) {
				if (travelModeString.equalsIgnoreCase("driving")) {
					result = Drive;
				} else if (travelModeString.equalsIgnoreCase("transit")) {
					result = Transit;
				} else if (travelModeString.equalsIgnoreCase("walking")) {
					result = Walk;
				} else if (travelModeString.equalsIgnoreCase("bicycling")) {
					result = Cycle;
				}
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		public static String toString(int travelMode) {
			// The inverse of fromString for the four known modes. Unknown and any other value give
			// null, which getRoutesUrl treats as "send no mode".
			String result = null;

			switch(travelMode) {
			case Drive: result = "driving";
				break;
			case Transit: result = "transit";
				break;
			case Walk: result = "walking";
				break;
			case Cycle: result = "bicycling";
				break;
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		public static String getIdentifier(int travelMode) {
			// One-letter codes for the dirflg parameter of the map link built in
			// getGoogleMapsUriString. Unknown gives null.
			String result = null;

			switch(travelMode) {
			case Drive: result = "d";
				break;
			case Transit: result = "r";
				break;
			case Walk: result = "w";
				break;
			case Cycle: result = "b";
				break;
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		public static ArrayList<Integer> fromStringList(ArrayList<String> strings) {
			// A null input gives null, not an empty list. Each string maps to exactly one int,
			// Unknown included.
			ArrayList<Integer> result = null;

			if (strings != null) {
				result = new ArrayList<Integer>();

				for(String item: strings) {
					result.add(Integer.valueOf(fromString(item)));
				}
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		public static ArrayList<String> toStringList(ArrayList<Integer> modes) {
			ArrayList<String> result = null;

			if (modes != null) {
				result = new ArrayList<String>();

				for(Integer item: modes) {
					// Null entries are treated as Unknown, and so they become null strings in the
					// output.
					result.add(toString(item != null ? item.intValue() : TravelMode.Unknown));
				}
			}

			return result;
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class Steps
	extends ArrayList<Step> {
		private static final long serialVersionUID = 1L;

		//----------------------------------------------------------------------------------------
		public Steps() {
			super();
		}

		//----------------------------------------------------------------------------------------
		public Steps(JSONArray json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public static Steps create(JSONArray json) {
			return json != null ? new Steps(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONArray json) {
			this.clear();

			int count = json != null ? json.length() : 0;

			for(int index = 0; index < count; index++) {
				Step object = Step.create(json.optJSONObject(index));

				if (object != null) {
					this.add(object);
				}
			}
		}

		//----------------------------------------------------------------------------------------
		public boolean isEqual(Steps steps) {
			// A null argument gives false. Lists of different sizes are unequal. Otherwise the
			// steps are compared pairwise by start and end coordinates only, so two empty lists
			// are equal.
			boolean result = false;

			if (steps != null) {
				result = steps.size() == this.size();

				if (result) {
					for(int index = 0; index < this.size(); index++) {
						Step thisStep = this.get(index);
						Step thatStep = steps.get(index);

						if (!thisStep.isEqual(thatStep)) {
							result = false;
							break;
						}
					}
				}
			}

			return result;
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class Step {
		//----------------------------------------------------------------------------------------
		protected int m_TravelMode;
		protected String m_InstructionHtml;
		protected String m_Maneuver;
		protected LatLng m_StartLocation;
		protected LatLng m_EndLocation;
		protected IntValue m_Duration;
		protected IntValue m_Distance;
		protected LatLngs m_Points;
		protected Steps m_Steps;
		protected Transit.Details m_TransitDetails;

		//----------------------------------------------------------------------------------------
		public Step() {
		}

		//----------------------------------------------------------------------------------------
		public Step(JSONObject json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public static Step create(JSONObject json) {
			return json != null ? new Step(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONObject json) {
			// Parses one step. Sub-steps under "steps" are parsed recursively; Route.buildSteps
			// later decides whether to use them or the step itself.
			m_TravelMode = TravelMode.fromString(Utils.JSON.optString(json, "travel_mode", null));
			m_InstructionHtml = Utils.JSON.optString(json, "html_instructions", null);
			m_Maneuver = Utils.JSON.optString(json, "maneuver", null);
			m_StartLocation = Coords.create(json.optJSONObject("start_location"));
			m_EndLocation = Coords.create(json.optJSONObject("end_location"));
			m_Duration = IntValue.create(json.optJSONObject("duration"));
			m_Distance = IntValue.create(json.optJSONObject("distance"));
			// Decodes the step's "polyline.points" string. Route.getPoints and the index mapping
			// methods rely on these points.
			m_Points = LatLngs.create(json.optJSONObject("polyline"));
			m_Steps = Steps.create(json.optJSONArray("steps"));
			m_TransitDetails = Transit.Details.create(json.optJSONObject("transit_details"));
		}

		//----------------------------------------------------------------------------------------
		public int getTravelMode() {
			return m_TravelMode;
		}

		//----------------------------------------------------------------------------------------
		public String getInstructionsHtml() {
			return m_InstructionHtml;
		}

		//----------------------------------------------------------------------------------------
		public String getManeuver() {
			return m_Maneuver;
		}

		//----------------------------------------------------------------------------------------
		public LatLng getStartLocation() {
			return m_StartLocation;
		}

		//----------------------------------------------------------------------------------------
		public LatLng getEndLocation() {
			return m_EndLocation;
		}

		//----------------------------------------------------------------------------------------
		public IntValue getDuration() {
			return m_Duration;
		}

		//----------------------------------------------------------------------------------------
		public IntValue getDistance() {
			return m_Distance;
		}

		//----------------------------------------------------------------------------------------
		public LatLngs getPoints() {
			return m_Points;
		}

		//----------------------------------------------------------------------------------------
		public Steps getSteps() {
			return m_Steps;
		}

		//----------------------------------------------------------------------------------------
		public Transit.Details getTransitDetails() {
			return m_TransitDetails;
		}

		//----------------------------------------------------------------------------------------
		public boolean isEqual(Step step) {
			// Only the start and end coordinates are compared. Instructions, distance and points
			// are ignored.
			boolean result = step != null && Coords.areEqual(m_StartLocation, step.m_StartLocation) && Coords.areEqual(m_EndLocation, step.m_EndLocation);

			return result;
		}

		//----------------------------------------------------------------------------------------
		public LatLngBounds getBounds() {
			LatLngBounds result = null;

			// Returns null when there are no points. Otherwise the bounds cover every decoded
			// point, not just the start and end.
			if (m_Points != null && m_Points.size() > 0) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();   

				for (LatLng point: m_Points) {
					builder.include(point);
				}

				result = builder.build();
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		public String getDescription() {
			String result = "";

			// Shows distance then duration, joined with " / ". For example, "0.3 mi" and "2 mins"
			// give "0.3 mi / 2 mins"; a missing part is left out with its separator.
			if (m_Distance != null && m_Distance.getText() != null && m_Distance.getText().length() > 0) {
				if (result.length() > 0)
					result += " / ";
				result += m_Distance.getText();
			}

			if (m_Duration != null && m_Duration.getText() != null && m_Duration.getText().length() > 0) {
				if (result.length() > 0)
					result += " / ";
				result += m_Duration.getText();
			}

			return result;
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class Legs
	extends ArrayList<Leg> {
		private static final long serialVersionUID = 1L;

		//----------------------------------------------------------------------------------------
		public Legs() {
			super();
		}

		//----------------------------------------------------------------------------------------
		public Legs(JSONArray json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public static Legs create(JSONArray json) {
			return json != null ? new Legs(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONArray json) {
			this.clear();

			int count = json != null ? json.length() : 0;

			for(int index = 0; index < count; index++) {
				Leg object = Leg.create(json.optJSONObject(index));

				if (object != null) {
					this.add(object);
				}
			}
		}

		//----------------------------------------------------------------------------------------
		public boolean isEqual(Legs legs) {
			boolean result = false;

			// A null list never equals this one, even when this list is empty.
			if (legs == null) {
				result = false;
			} else {
				result = legs.size() == this.size();

				if (result) {
					for(int index = 0; index < this.size(); index++) {
						Leg thisLeg = this.get(index);
						Leg thatLeg = legs.get(index);

						if (!thisLeg.isEqual(thatLeg)) {
							result = false;
							break;
						}
					}
				}
			}

			return result;
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class Leg {
		//----------------------------------------------------------------------------------------
		protected String m_StartAddress;
		protected String m_EndAddress;
		protected LatLng m_StartLocation;
		protected LatLng m_EndLocation;
		protected IntValue m_Duration;
		protected IntValue m_Distance;
		protected TimeValue m_DepartureTime;
		protected TimeValue m_ArrivalTime;
		protected Steps m_Steps;

		//----------------------------------------------------------------------------------------
		public Leg() {
		}

		//----------------------------------------------------------------------------------------
		public Leg(JSONObject json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public static Leg create(JSONObject json) {
			return json != null ? new Leg(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONObject json) {
			m_StartAddress = Utils.JSON.optString(json, "start_address", null);
			m_EndAddress = Utils.JSON.optString(json, "end_address", null);
			m_StartLocation = Coords.create(json.optJSONObject("start_location"));
			m_EndLocation = Coords.create(json.optJSONObject("end_location"));
			m_Duration = IntValue.create(json.optJSONObject("duration"));
			m_Distance = IntValue.create(json.optJSONObject("distance"));
			m_DepartureTime = TimeValue.create(json.optJSONObject("departure_time"));
			m_ArrivalTime = TimeValue.create(json.optJSONObject("arrival_time"));
			m_Steps = Steps.create(json.optJSONArray("steps"));
		}

		//----------------------------------------------------------------------------------------
		public String getStartAddress() {
			return m_StartAddress;
		}

		//----------------------------------------------------------------------------------------
		public String getEndAddress() {
			return m_EndAddress;
		}

		//----------------------------------------------------------------------------------------
		public LatLng getStartLocation() {
			return m_StartLocation;
		}

		//----------------------------------------------------------------------------------------
		public LatLng getEndLocation() {
			return m_EndLocation;
		}

		//----------------------------------------------------------------------------------------
		public IntValue getDuration() {
			return m_Duration;
		}

		//----------------------------------------------------------------------------------------
		public IntValue getDistance() {
			return m_Distance;
		}

		//----------------------------------------------------------------------------------------
		public TimeValue getDepartureTime() {
			return m_DepartureTime;
		}

		//----------------------------------------------------------------------------------------
		public TimeValue getArrivalTime() {
			return m_ArrivalTime;
		}

		//----------------------------------------------------------------------------------------
		public Steps getSteps() {
			return m_Steps;
		}

		//----------------------------------------------------------------------------------------
		public boolean isEqual(Leg leg) {
			// Legs are equal when their start and end match and their steps are either both null
			// or equal pairwise. Addresses and durations are not compared.
			boolean result = leg != null && Coords.areEqual(m_StartLocation, leg.m_StartLocation) && Coords.areEqual(m_EndLocation, leg.m_EndLocation) && ((m_Steps == null && leg.m_Steps == null) || (m_Steps != null && leg.m_Steps != null && m_Steps.isEqual(leg.m_Steps)));

			return result;
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class Routes
	extends ArrayList<Route> {
		private static final long serialVersionUID = 1L;

		//----------------------------------------------------------------------------------------
		public Routes() {
		}

		//----------------------------------------------------------------------------------------
		public Routes(JSONArray json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public static Routes create(JSONArray json) {
			return json != null ? new Routes(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONArray json) {
			// Routes that cannot be parsed are skipped, so the list may hold fewer entries than
			// the JSON array.
			this.clear();

			int count = json != null ? json.length() : 0;

			for(int index = 0; index < count; index++) {
				Route route = Route.create(json.optJSONObject(index));

				if (route != null) {
					this.add(route);
				}
			}
		}
	}
	//--------------------------------------------------------------------------------------------
	public static class Route {
		//----------------------------------------------------------------------------------------
		protected int m_TravelMode;
		protected String m_Summary;
		protected String m_Copyrights;
		protected ArrayList<String> m_Warnings;
		protected LatLngBounds m_Bounds;
		protected LatLngs m_OverviewPoints;
		protected Legs m_Legs;
		protected Steps m_Steps;	// To avoid useless nesting of steps.

		//----------------------------------------------------------------------------------------
		public Route() {
		}

		//----------------------------------------------------------------------------------------
		public Route(JSONObject json) {
			this();

			load(json);
		}

		//----------------------------------------------------------------------------------------
		public static Route create(JSONObject json) {
			return json != null ? new Route(json) : null;
		}

		//----------------------------------------------------------------------------------------
		public void load(JSONObject json) {
			m_Summary = Utils.JSON.optString(json, "summary", null);
			m_Copyrights = Utils.JSON.optString(json, "copyrights", null);
			m_Warnings = Utils.JSON.optStringList(json, "warnings", null);
			m_Bounds = Bounds.create(json.optJSONObject("bounds"));
			// The overview path is decoded from the encoded "overview_polyline.points" string and
			// kept apart from the per-step points.
			m_OverviewPoints = LatLngs.create(json.optJSONObject("overview_polyline"));
			m_Legs = Legs.create(json.optJSONArray("legs"));

			// buildSteps must run before detectTravelMode, because detectTravelMode reads the
			// m_Steps list that buildSteps fills.
			buildSteps();
			detectTravelMode();
		}

		//----------------------------------------------------------------------------------------
		public String getSummary() {
			return m_Summary;
		}

		//----------------------------------------------------------------------------------------
		public String getCopyrights() {
			return m_Copyrights;
		}

		//----------------------------------------------------------------------------------------
		public ArrayList<String> getWarnings() {
			return m_Warnings;
		}

		//----------------------------------------------------------------------------------------
		public LatLngBounds getBounds() {
			return m_Bounds;
		}

		//----------------------------------------------------------------------------------------
		public LatLngs getOverviewPoints() {
			return m_OverviewPoints;
		}

		//----------------------------------------------------------------------------------------
		public Legs getLegs() {
			return m_Legs;
		}

		//----------------------------------------------------------------------------------------
		public Steps getSteps() {
			return m_Steps;
		}

		//----------------------------------------------------------------------------------------
		public int getTravelMode() {
			return m_TravelMode;
		}

		//----------------------------------------------------------------------------------------
		public LatLng getStartLocation() {
			// Start values come from the first leg and end values from the last leg; with no legs,
			// the result is null.
			Leg leg = m_Legs != null && m_Legs.size() > 0 ? m_Legs.get(0) : null;
			LatLng result = leg != null ? leg.getStartLocation() : null;

			return result;
		}

		//----------------------------------------------------------------------------------------
		public LatLng getEndLocation() {
			Leg leg = m_Legs != null && m_Legs.size() > 0 ? m_Legs.get(m_Legs.size() - 1) : null;
			LatLng result = leg != null ? leg.getEndLocation() : null;

			return result;
		}

		//----------------------------------------------------------------------------------------
		public String getStartAddress() {
			Leg leg = m_Legs != null && m_Legs.size() > 0 ? m_Legs.get(0) : null;
			String result = leg != null ? leg.getStartAddress() : null;

			return result;
		}

		//----------------------------------------------------------------------------------------
		public String getEndAddress() {
			Leg leg = m_Legs != null && m_Legs.size() > 0 ? m_Legs.get(m_Legs.size() - 1) : null;
			String result = leg != null ? leg.getEndAddress() : null;

			return result;
		}

		//----------------------------------------------------------------------------------------
		public IntValue getDuration() {
			// Only the first leg's duration is returned, so for a route with several legs it does
			// not include the later legs. getDistance below works the same way.
			Leg leg = m_Legs != null && m_Legs.size() > 0 ? m_Legs.get(0) : null;
			IntValue result = leg != null ? leg.getDuration() : null;

			return result;
		}

		//----------------------------------------------------------------------------------------
		public IntValue getDistance() {
			Leg leg = m_Legs != null && m_Legs.size() > 0 ? m_Legs.get(0) : null;
			IntValue result = leg != null ? leg.getDistance() : null;

			return result;
		}

		//----------------------------------------------------------------------------------------
		public TimeValue getDepartureTime() {
			Leg leg = m_Legs != null && m_Legs.size() > 0 ? m_Legs.get(0) : null;
			TimeValue result = leg != null ? leg.getDepartureTime() : null;

			return result;
		}

		//----------------------------------------------------------------------------------------
		public TimeValue getArivalTime() {
			// The arrival time comes from the last leg, while getDepartureTime uses the first.
			Leg leg = m_Legs != null && m_Legs.size() > 0 ? m_Legs.get(m_Legs.size() - 1) : null;
			TimeValue result = leg != null ? leg.getArrivalTime() : null;

			return result;
		}

		//----------------------------------------------------------------------------------------
		public String getDescription() {
			// Same " / " joining as Step.getDescription, using the first leg's distance and
			// duration text.
			String result = "";
			IntValue distance = this.getDistance();

			if (distance != null && distance.getText() != null && distance.getText().length() > 0) {
				if (result.length() > 0)
					result += " / ";
				result += distance.getText();
			}

			IntValue duration = this.getDuration();

			if (duration != null && duration.getText() != null && duration.getText().length() > 0) {
				if (result.length() > 0)
					result += " / ";
				result += duration.getText();
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		public int getStepsCount() {
			Steps steps = this.getSteps();

			int result = steps != null ? steps.size() : 0;

			return result;
		}

		//----------------------------------------------------------------------------------------
		public Step getStep(int stepIndex) {
			Step result = null;
			Steps steps = this.getSteps();

			// Indexes refer to the flattened m_Steps list. An out-of-range index gives null
			// instead of throwing.
			if (steps != null && 0 <= stepIndex && stepIndex < steps.size()) {
				result = steps.get(stepIndex);
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		public LatLngs getPoints() {
			// Returns the whole path as one list: the first step's start, then each step's points
			// except its last, then the last step's end. For example, steps A with points
			// [p0,p1,p2] and B with [q0,q1] give [startA, p0, p1, q0, endB].
			LatLngs result = new LatLngs();
			Steps steps = this.getSteps();

			if (steps != null) {
				Iterator<Step> iterator;

				if (steps.size() > 0) {
					result.add(steps.get(0).getStartLocation());
				}

				iterator = steps.iterator();

				while(iterator.hasNext()) {
					Step step = iterator.next();

					if (step.getPoints() != null) {
						// Each step's final point is dropped, as it would repeat the next step's
						// first point. The route's end is appended once after the loop.
						int pointsCount = step.getPoints().size() - 1;

						for(int pointIndex = 0; pointIndex < pointsCount; pointIndex++) {
							result.add(step.getPoints().get(pointIndex));
						}
					}
				}

				if (steps.size() > 0) {
					result.add(steps.get(steps.size() - 1).getEndLocation());
				}
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		public int getStepIndexFromPointIndex(int pointIndex) {
			// Inverse of getPoints. Index 0 is the route start and maps to step 0. With the A/B
			// example from getPoints, index 3 gives stepPointIndex 2, which is past A's two
			// points, leaving 0 inside B, so the result is 1.
			int result = -1;
			Steps steps = this.getSteps();
			int stepsCount = steps != null ? steps.size() : 0;

			if (stepsCount > 0 && pointIndex >= 0) {
				if (pointIndex == 0) {
					result = 0;
				} else {
					int stepPointIndex = pointIndex - 1;
					int stepPointCount;
					int stepIndex;

					for(stepIndex = 0; stepIndex < stepsCount; stepIndex++) {
						Step step = steps.get(stepIndex);
						stepPointCount = step.getPoints() != null ? step.getPoints().size() - 1 : 0;

						if (0 <= stepPointIndex && stepPointIndex < stepPointCount) {
							result = stepIndex;
							break;
						}

						// The offset moves past this step's size-1 points. A step with no points
						// contributes 0 and can never be chosen.
						stepPointIndex -= stepPointCount;
					}

					// An index past every step's points, such as the appended route end (index 4
					// in the A/B example), maps to the last step. The result stays -1 only for a
					// negative index or a route with no steps.
					if (result == -1 && stepPointIndex >= 0) {
						result = stepsCount - 1;
					}
				}
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		public int getStepPointIndexFromPointIndex(int pointIndex) {
			// Same walk as getStepIndexFromPointIndex, but it returns the position inside the
			// chosen step. In the A/B example, index 3 gives 0 within B, and index 0 gives 0.
			int result = -1;
			Steps steps = this.getSteps();
			int stepsCount = steps != null ? steps.size() : 0;

			if (stepsCount > 0 && pointIndex >= 0) {
				if (pointIndex == 0) {
					result = 0;
				} else {
					Step lastStep = null;
					int stepPointIndex = pointIndex - 1;
					int stepPointCount;

					for(int stepIndex = 0; stepIndex < stepsCount; stepIndex++) {
						Step step = steps.get(stepIndex);
						stepPointCount = step.getPoints() != null ? step.getPoints().size() - 1 : 0;

						if (0 <= stepPointIndex && stepPointIndex < stepPointCount) {
							result = stepPointIndex;
							break;
						}

						stepPointIndex -= stepPointCount;

						if (step.getPoints() != null) {
							// Remembers the last step that has points, so an index past the end
							// can be mapped to that step's final point.
							lastStep = step;
						}
					}

					if (result == -1 && stepPointIndex >= 0 && lastStep != null) {
						// For the appended route end, this is the last point of the last step that
						// has points: index 4 in the A/B example gives 1, which is q1.
						result = lastStep.getPoints().size() - 1;
					}
				}
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		// Suitable when every rule location lies on one of the route's step points.
		public boolean isRoutingRuleSuitable(RoutingRule routingRule) {
			boolean result = false;
			Steps steps = this.getSteps();
			LatLngs locations = routingRule.getLocations();

			if (locations != null && steps != null) {
				Iterator<LatLng> iterator = locations.iterator();
				boolean allFound = true;

				while(iterator.hasNext()) {
					LatLng loc = iterator.next();
					boolean found = false;

					for(Step step: steps) {
						if (step.getPoints() != null) {
							for(LatLng stepLoc: step.getPoints()) {
								// The bound is 0.000000001 degrees on each axis, so a rule
								// location only matches a step point with practically identical
								// coordinates.
								if (Coords.areClose(stepLoc, loc, 0.000000001)) {
									found = true;
									break;
								}							
							}
						}
					}

					if (!found) {
						allFound = false;
						break;
					}
				}

				if (allFound) {
					// A rule with an empty location list is never suitable, even though no
					// location was found missing.
					result = locations.size() > 0;
				}
			}

			return result;
		}

		//----------------------------------------------------------------------------------------
		public boolean isEqual(Route route) {
			// Routes are equal when their summaries match and their legs are equal by coordinates
			// and steps. Warnings, bounds and the overview polyline are not compared.
			boolean result = route != null && Utils.Str.equals(m_Summary, route.m_Summary) && ((m_Legs == null && route.m_Legs == null) || (m_Legs != null && route.m_Legs != null && m_Legs.isEqual(route.m_Legs)));

			return result;
		}

		//----------------------------------------------------------------------------------------
		protected void buildSteps() {
			if (m_Legs != null) {
				// Without legs, m_Steps stays null and step-based methods return 0, null or -1.
				// With legs, it starts empty and buildSteps fills it in leg order.
				m_Steps = new Steps();

				for(Leg leg: m_Legs) {
					buildSteps(leg.getSteps());
				}
			}
		}

		//----------------------------------------------------------------------------------------
		protected void buildSteps(Steps steps) {
			if (steps != null) {
				for(Step step: steps) {
					Steps subSteps = step.getSteps();

					// A step with two or more sub-steps is replaced by them, recursively. A step
					// with no sub-steps or only one is added as itself. For example, a transit
					// step with three walking sub-steps contributes those three, not itself.
					if (subSteps != null && 1 < subSteps.size()) {
						buildSteps(subSteps);
					} else {
						m_Steps.add(step);
					}
				}
			}
		}

		//----------------------------------------------------------------------------------------
		protected int detectTravelMode() {
			// Drive, Transit and Cycle win as soon as one is seen. Walk is recorded but scanning
			// goes on, so [Walk, Walk, Transit] gives Transit, [Walk, Walk] gives Walk, and a
			// route with no known modes stays Unknown.
			m_TravelMode = TravelMode.Unknown;

			if (m_Steps != null) {
				for(Step step: m_Steps) {
					if (step.getTravelMode() == TravelMode.Drive) {
						m_TravelMode = TravelMode.Drive;
						break;
					} else if (step.getTravelMode() == TravelMode.Transit) {
						m_TravelMode = TravelMode.Transit;
						break;
					} else if (step.getTravelMode() == TravelMode.Cycle) {
						m_TravelMode = TravelMode.Cycle;
						break;
					} else if (step.getTravelMode() == TravelMode.Walk) {
						m_TravelMode = TravelMode.Walk;
					}
				}
			}

			return m_TravelMode;
		}

		//----------------------------------------------------------------------------------------
		public void log() {
			String logString = "";

			// Writes each leg's summary and endpoints, then each step's HTML instruction and its
			// start, polyline points and end. It needs legs, steps, points and locations to be
			// non-null.
			for(Leg leg: this.getLegs()) {
				logString += String.format("%s {%.6f, %.6f} -> {%.6f, %.6f}\n\n,", this.getSummary(), leg.getStartLocation().latitude, leg.getStartLocation().longitude, leg.getEndLocation().latitude, leg.getEndLocation().longitude);

				for(Step step: leg.getSteps()) {
					logString += step.getInstructionsHtml() + "\n";
					logString += String.format("{%.6f, %.6f},", step.getStartLocation().latitude, step.getStartLocation().longitude);

					for(LatLng point: step.getPoints()) {
						logString += String.format("{%.6f, %.6f},", point.latitude, point.longitude);
					}

					logString += String.format("{%.6f, %.6f}\n\n", step.getEndLocation().latitude, step.getEndLocation().longitude);
				}
			}

			String fileName = "route.txt";

			// The text is written to a file named "route.txt" through Utils.File.create, using the
			// context of the Game singleton.
			Utils.File.create(Game.getInstance().getContext(), fileName, logString);
		}
	}
}
