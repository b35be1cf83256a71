/*
 * Wraps an indoor-location SDK as a single DataActivity. On online init it configures the SDK and
 * keys, starts a location manager after a delay, starts a periodic check timer, and requests the
 * map list over Volley; a JSON copy kept in Storage is the fallback. Indoor fixes from the manager
 * and GPS fixes from Navigation.Data are both matched against the loaded maps to choose a
 * LocationType, which LastLocation persists in Settings. Update status moves between Updating,
 * NotUpdating and Failed as fixes arrive, age out or fail, and each change notifies listeners by
 * method name. Nested types parse maps and placemarks from JSON and build request URLs and
 * placemark-backed locations from the shared instance.
 */
package com.cynetor.vncore.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valrorio.meridian.campaigns.CampaignBroadcastReceiver;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.requests.CampaignTriggerRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.POI;
import com.cynetor.vncore.utils.Device;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the manager's location listener and as the Volley listener for MeridianMaps.Request, so
 * a map response comes back through onResponse into didLoadMaps.
 */
public class Meridian extends DataActivity implements MeridianLocationManager.LocationUpdateListener, Response.Listener<Meridian.MeridianMaps> {
	/**
	 * Seconds, used twice: as the check timer's delay and period (multiplied by 1000), and as the
	 * maximum fix age in getLocation. With 10, checkLocation runs every 10000 ms and a fix 10000
	 * ms old is already treated as absent. It is not final, so a new value only affects timers
	 * started afterwards.
	 */
	public static int MAX_LOCATION_WAIT_TIME = 10;
	/**
	 * Seconds between creating the manager and starting it; with 0 the one-shot timer fires at
	 * once, but still on the Timer's own thread.
	 */
	public static int START_LISTENING_FOR_LOCATION_DELAY = 0;

	/**
	 * Empty default callbacks; their names match the strings this class passes to notifyListeners
	 * and notifyListenersOnUiThread, so renaming one means renaming the string as well.
	 */
	public static class Listener extends DataActivity.Listener {
		public void onMapsChanged() {}
		public void onLocationTypeChanged() {}
		public void onUpdateStatusChanged() {}
		public void onLocationChanged() {}
		public void onBluetoothOff() {}
	}
	
	/**
	 * Integer codes stored in m_UpdateStatus; since an int field starts at 0, the status reads
	 * Unknown until the first fix or error.
	 */
	public static class UpdateStatus {
		public static final int Unknown 		 = 0;
		public static final int Updating    	 = 1;
		public static final int NotUpdating      = 2;
		public static final int Failed    		 = 3;
	}
	
	/**
	 * Set only by initInstance; the nested URL builders and Location.createPlacemark read it
	 * through getInstance, so they need it to exist and be configured.
	 */
	protected static Meridian g_Instance = null;
	
	@Override
	protected Class<Listener> getListenerClass() {
		return Listener.class;
	}
	
	/**
	 * Guards startListeningForLocation so the manager is started once; stopMonitor resets it.
	 */
	public boolean listeningForLocation = false;
	
	/**
	 * Each GPS change re-runs checkUseGPSLocation, so the location type can follow GPS while
	 * indoor fixes are not updating.
	 */
	protected Navigation.Data.Listener m_NavigationListener = new Navigation.Data.Listener() {
		public void onLocationChanged() {
			Meridian.this.checkUseGPSLocation();
		}
	};
	
	// Meridian Information
	private EditorKey m_AppKey = null;
	/**
	 * Built as a child of m_AppKey; resetCampaigns passes it to the campaigns service.
	 */
	private EditorKey m_MapKey = null;
	/**
	 * Stays null if SDK configuration threw, and every URL built from Url() then begins with
	 * "null".
	 */
	private String m_Url = null;
	
	// Location information
	private MeridianLocationManager m_Manager;
	/**
	 * Only stored and returned here; callers set it with a placemark-backed Location.
	 */
	private Location m_SavedLocation = null;
	/**
	 * Kept even after it ages out; getLocation applies the age limit, getLastLocation does not.
	 */
	private MeridianLocation m_LastLocation = null;
	
	private int m_UpdateStatus;
	/**
	 * Created in activate; updateLocationTypeFromMap dereferences it without a null check, so
	 * activate must run before any fix or map update.
	 */
	private LastLocation m_LocationType;
	/**
	 * Null means no check timer is running; startTimer and stopTimer key on this, so repeated
	 * calls never stack timers.
	 */
	protected Timer m_CheckTimer = null;
	/**
	 * Sorted by level, so index 0 holds the lowest level.
	 */
	private MeridianMaps m_Maps;
	
	// Constructor
	public Meridian(Context inContext) {
		super(inContext);
	}
	
	@Override
	public void activate () {
		super.activate();
		if (Navigation.Data.getInstance()!=null) Navigation.Data.getInstance().addListener(m_NavigationListener);
		m_LocationType = new LastLocation();
	}

	@Override
	public void deactivate () {
		super.deactivate();
		if (Navigation.Data.getInstance()!=null) Navigation.Data.getInstance().removeListener(m_NavigationListener);
		stopTimer();
	}
	
	@Override
	public void initFromStorage() {
		super.initFromStorage();
		if (!m_StorageSucceeded) {
			loadMapsFromStorage();
			m_StorageSucceeded = (m_Maps != null);
		}
	}

	@Override
	public void initOnline(boolean inRefresh) {
		super.initOnline(inRefresh);
		if (inRefresh && (getStatus() <= Status.Initialized)) {
			configure();
			startMonitor();
			startTimer();
			loadMaps();			
		}
	}
	
	@Override
	public void refresh() {
		super.refresh();
		loadMaps();
	}
	
	@Override
	public void reload() {
		// do nothing
	}

	@Override
	public void clear() {
		super.clear();
		stopMonitor();
		stopTimer();
		clearMaps();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing cancels the check timer. After onResume a new timer runs its first check only
		// after a full MAX_LOCATION_WAIT_TIME period.
		stopTimer();		
	}

	@Override
	public void onResume() {
		super.onResume();
		startTimer();
	}
	
	public void onDestroy() {
		// Stops listening but keeps m_Manager and listeningForLocation as they are.
		if (m_Manager != null) {
			m_Manager.stopListeningForLocation();
		}
		super.onDestroy();
	}
	
	@Override
	public void onResponse(MeridianMaps inResponse) {
		didLoadMaps(inResponse);
	}
	
	public MeridianMaps getMaps () { return m_Maps; }
	
	/**
	 * Returns the first entry, which is the lowest level after sorting. This is not necessarily
	 * level 0: with levels -1, 0 and 1 it returns the -1 map, whereas getParkingLevelsMap returns
	 * the 0 map.
	 */
	public MeridianMap getParkingLevelMap () { 
		return ((m_Maps != null) && (m_Maps.size() > 0)) ? m_Maps.get(0) : null; 
	}
	
	public String Url() { return m_Url; }
	
	/**
	 * SDK failures are printed and swallowed, leaving m_Url unchanged. Without an environment the
	 * keys keep their previous values, which are null on first use.
	 */
	private void configure() {
		// Configure Meridian
		try {
			com.valrorio.meridian.Meridian.configure(getContext());
			m_Url = com.valrorio.meridian.Meridian.getShared().getAPIBaseUri().toString();
		} catch (Exception ex) { ex.printStackTrace(); }
		
		// Set the keys
		Environments.Environment aEnvironment = (Environments.getInstance() != null) ? Environments.getInstance().getEnvironment() : null;
		if (aEnvironment != null) {
			m_AppKey = new EditorKey(aEnvironment.getMeridianAppKey());
			m_MapKey = new EditorKey(aEnvironment.getMeridianMapKey(), m_AppKey);
			try {
				com.valrorio.meridian.Meridian.getShared().setAutoAdvanceRoutes(aEnvironment.isRouteAutoAdvanceEnabled());
			} catch (Exception ex) { ex.printStackTrace(); }
		}
	}
	
	/**
	 * Creates the manager only once and sets its listener before listening starts. The one-shot
	 * Timer calls startListeningForLocation on the timer thread and then cancels itself, so its
	 * thread ends.
	 */
	private void startMonitor() {
		if (m_Manager == null) {
			m_Manager = new MeridianLocationManager(getContext(), m_AppKey);
			m_Manager.setListener(this);
			final Timer aTimer = new Timer();
			aTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Meridian.this.startListeningForLocation();
					aTimer.cancel();
				}
			}, START_LISTENING_FOR_LOCATION_DELAY * 1000);
		}
	}
	
	/**
	 * Has no effect without a manager or when already listening, so the delayed call and any
	 * outside call cannot start it twice.
	 */
	public void startListeningForLocation() {
		if (m_Manager!=null && !listeningForLocation) {
			listeningForLocation = true;
			m_Manager.startListeningForLocation();
		}
	}
	
	/**
	 * Clearing m_Manager lets a later startMonitor build a new manager. Campaign monitoring is
	 * stopped even when no manager existed.
	 */
	private void stopMonitor() {
		if (m_Manager != null) {
			listeningForLocation = false;
			m_Manager.stopListeningForLocation();
			m_Manager = null;
		}
		stopMonitoringForCampaignEvents();
	}
	
	/**
	 * Fixed-delay schedule with the first run after one period, for example 10 s then every 10 s.
	 * checkLocation runs on the Timer thread.
	 */
	protected void startTimer () {
		if (m_CheckTimer==null) {
			m_CheckTimer = new Timer();
			m_CheckTimer.schedule(new TimerTask() {
		        @Override
		        public void run() {
					checkLocation();
		        }
			}, MAX_LOCATION_WAIT_TIME*1000, MAX_LOCATION_WAIT_TIME*1000); 
		}
	}

	protected void stopTimer () {
		if (m_CheckTimer!=null) {
			m_CheckTimer.cancel();
			m_CheckTimer = null;
		}
	}
	
	// Maps Functions
	private void loadMapsFromStorage () {
		Object aMaps = Storage.getInstance().getData(Storage.DataType.MERIDIAN_MAPS);
		if ((aMaps != null) && (aMaps instanceof String)) {
			try {
				JSONArray aaMaps = new JSONArray((String) aMaps);
				m_Maps = new MeridianMaps(aaMaps);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Queues the request, which calls back into onResponse later, then marks the status Loading.
	 */
	protected void loadMaps() {
		Requests.getInstance().getQueue().add(new MeridianMaps.Request(this));
		setStatus(Status.Loading);
	}
	
	/**
	 * A null result keeps the earlier maps, so a failed refresh after a successful load still
	 * reports Succeeded. Failed is reported only while no maps are held. On success the GPS
	 * fallback is checked so the location type can be set at once.
	 */
	protected void didLoadMaps(MeridianMaps inMaps) {
		if (inMaps != null) m_Maps = inMaps;
		setStatus((m_Maps == null) ? Status.Failed : Status.Succeeded);
		if (getStatus() == Status.Succeeded) {
			checkUseGPSLocation();
		}
	}
	
	protected void clearMaps() {
		m_Maps = null;
	}
	
	public EditorKey getAppKey () { return m_AppKey; }
	public EditorKey getMapKey () { return m_MapKey; }
	/**
	 * Splits on "_" and chains one key per part under the app key. For example, "m1_p7" gives key
	 * "p7" whose parent is "m1", whose parent is the app key. A null identifier returns the app
	 * key itself.
	 */
	public EditorKey mapKeyForIdentifier(String inIdentifier) {

		// Resolve the identifier strings into a chain of keys
		String[] anIdentifiers = (inIdentifier != null) ? inIdentifier.split("_") : null;
		EditorKey aKey = (anIdentifiers==null) ? m_AppKey : null;
		if (anIdentifiers != null) {
			for (String aString : anIdentifiers) {
				if (aKey == null) {
					aKey = m_AppKey;
				}
				aKey = new EditorKey(aString, aKey);
			}
		}
		return aKey;
	}
	
	/**
	 * Works like mapKeyForIdentifier, except that the last link uses the whole identifier. For
	 * example, "m1_p7" gives key "m1_p7" with parent "m1" under the app key, and "m1" alone gives
	 * key "m1" under the app key.
	 */
	public EditorKey getKey (String inIdentifier) {
		// Resolve the identifier strings into a chain of keys
		String[] anIdentifiers = (inIdentifier != null) ? inIdentifier.split("_") : null;
		EditorKey aKey = (anIdentifiers==null) ? m_AppKey : null;
		if (anIdentifiers != null) {
			for (int i=0; i<anIdentifiers.length; i++) {
				String aString = anIdentifiers[i];
				if (i == anIdentifiers.length-1) aString = inIdentifier;
				if (aKey == null) {
					aKey = m_AppKey;
				}
				aKey = new EditorKey(aString, aKey);
			}
		}
		return aKey;
	}
	
	// Location Functions
	public LocationType getLocationType () { return (m_LocationType == null) ? LocationType.UNKNOWN : m_LocationType.getLocationType(); }
	
	public MeridianLocation getLocation() { 
		// Returns null once the fix's age reaches the limit. With 10 s, a fix 9999 ms old is
		// returned and one 10000 ms old is not. The absolute value also rejects a fix timestamped
		// too far in the future.
		if ((m_LastLocation==null) || (Math.abs(m_LastLocation.getAgeMillis()) >= MAX_LOCATION_WAIT_TIME*1000)) 
			return null;
		return m_LastLocation;
	}

	public MeridianLocation getLastLocation() { 
		return m_LastLocation; 
	}

	public Location getSavedLocation() { return m_SavedLocation; }
	public void setSavedLocation(Location inLocation) {
		m_SavedLocation = inLocation;
	}

	@Override
	public void onLocationError(Throwable inError) {
		CyneTorLog.d("Meridian", "onLocationError: " + inError);
		if (getUpdateStatus() != UpdateStatus.Failed) {
			setUpdateStatus(UpdateStatus.Failed);
		}
	}

	@Override
	public void onEnableBluetoothRequest() {
		CyneTorLog.d("Meridian", "onEnableBluetoothRequest");
	}

	@Override
	public void onEnableGPSRequest() {
		CyneTorLog.d("Meridian", "onEnableGPSRequest");
	}

	@Override
	public void onEnableWiFiRequest() {
		CyneTorLog.d("Meridian", "onEnableWiFiRequest");
	}

	@Override
	public void onLocationUpdate(MeridianLocation inLocation) {
		CyneTorLog.d("Meridian", "onLocationUpdate: " + inLocation);
		if (inLocation != null) {
			MeridianLocation aOld = m_LastLocation;
			boolean aDidChange = (!compareLocations(m_LastLocation, inLocation));
			m_LastLocation = inLocation;
			if (m_Maps != null) {
				updateLocationTypeFromMap(m_Maps.getMapForKey(inLocation.getMap()));
			}
			if (getUpdateStatus() != UpdateStatus.Updating) {
				setUpdateStatus(UpdateStatus.Updating);
			}
			if (aDidChange) notifyListeners("onLocationChanged");
			if (!compareLocationsByMap(aOld, m_LastLocation)) {
				notifyListeners("onMapsChanged");
			}
		}		
	}
	
	public int getUpdateStatus () { return m_UpdateStatus; }
	/**
	 * Acts only when the value changes. It sends an analytics event for NotUpdating and Updating,
	 * then notifies on the UI thread, since checkLocation calls it from the Timer thread.
	 */
	protected void setUpdateStatus (int inUpdateStatus) {
		if (m_UpdateStatus != inUpdateStatus) {
			if (inUpdateStatus == UpdateStatus.NotUpdating) {
				Analytics.getInstance().send(Analytics.Categories.MERIDIAN, Analytics.Actions.MERIDIAN_LOCATION_FAILED);
			} else if (inUpdateStatus == UpdateStatus.Updating) {
				Analytics.getInstance().send(Analytics.Categories.MERIDIAN, Analytics.Actions.MERIDIAN_LOCATION_AVAILABLE, new Analytics.Property[] {
						new Analytics.Property(Analytics.Properties.MERIDIAN_BLUETOOTH, 1) });
			}
			m_UpdateStatus = inUpdateStatus;
			notifyListenersOnUiThread("onUpdateStatusChanged");
		}
	}

    /**
     * False if either location is null. Otherwise map ids are compared case-insensitively and
     * points are compared by exact float equality, so any movement counts as a change.
     */
    public boolean compareLocations(MeridianLocation inLocaton1, MeridianLocation inLocation2) {
    		boolean aResult = ((inLocaton1 != null) && (inLocation2 != null));
    		if (aResult) {
    			aResult = (inLocaton1.getMap().getId().compareToIgnoreCase(inLocation2.getMap().getId())==0);
    		}
    		if (aResult) {
    			aResult = (inLocaton1.getPoint().x==inLocation2.getPoint().x) && (inLocaton1.getPoint().y==inLocation2.getPoint().y);
    		}
    		return aResult;
    }	
    
    /**
     * Same null rule as compareLocations, but compares only map ids; "L1" and "l1" count as the
     * same map.
     */
    public boolean compareLocationsByMap(MeridianLocation inLocaton1, MeridianLocation inLocation2) {
		boolean aResult = ((inLocaton1 != null) && (inLocation2 != null));
		if (aResult) {
			aResult = (inLocaton1.getMap().getId().compareToIgnoreCase(inLocation2.getMap().getId())==0);
		}
		return aResult;
    }
    
    /**
     * GPS sets the location type only while indoor fixes are not Updating, including the initial
     * Unknown status; the last map whose GPS box contains the fix decides.
     */
    protected void checkUseGPSLocation () {
    		if ((getUpdateStatus() != UpdateStatus.Updating) && (m_Maps != null) && (Navigation.Data.getInstance() != null) && (Navigation.Data.getInstance().getLocation() != null))
    			updateLocationTypeFromMap(m_Maps.getMapForLocation(Navigation.Data.getInstance().getLocation()));
    }
	
    /**
     * The order matters. A stale Updating status is first dropped to NotUpdating, so in the same
     * tick the GPS fallback can apply. For example, a fix 12 s old at a 10 s tick turns into
     * NotUpdating, then the GPS map lookup runs. An Unknown status never takes the fallback here.
     */
    protected void checkLocation () {
    		if ((getUpdateStatus() == UpdateStatus.Updating) && (getLocation() == null))
    			setUpdateStatus(UpdateStatus.NotUpdating);
    		if (((getUpdateStatus() == UpdateStatus.NotUpdating) || (getUpdateStatus() == UpdateStatus.Failed)) && (m_Maps != null) && (Navigation.Data.getInstance() != null) && (Navigation.Data.getInstance().getLocation() != null))
    			updateLocationTypeFromMap(m_Maps.getMapForLocation(Navigation.Data.getInstance().getLocation()));
    }
	
    /**
     * A null map gives UNKNOWN, level 0 gives PARKING_LOT, and any other level gives STADIUM
     * (level -1 included). The new type is persisted with a timestamp and listeners are told only
     * on change. Because the stored type reads UNKNOWN once stale, the same type is rewritten and
     * notified again on a new day.
     */
    protected void updateLocationTypeFromMap (MeridianMap inMap) {
    		LocationType aType = LocationType.UNKNOWN;
    		if (inMap != null) {
    			if (inMap.getLevel() == 0)
	    			aType = LocationType.PARKING_LOT;
    			else
    				aType = LocationType.STADIUM;
    		}
    		if (m_LocationType.getLocationType() != aType) {
    			m_LocationType.setLocationType(aType);
    			notifyListenersOnUiThread("onLocationTypeChanged");
    		}
    	}
    
	// Static Functions
	public static Meridian initInstance (Context inContext) {
		// Replaces any earlier instance without deactivating or clearing it.
		g_Instance = new Meridian(inContext);
		return g_Instance;
	}
	
	public static void clearInstance () { g_Instance = null; }
	
	public static Meridian getInstance () { return g_Instance; }
	
	// Meridian Campaigns
	public static class CampaignReceiver extends CampaignBroadcastReceiver {
	    @Override
	    protected void onReceive(final Context context, final Intent intent, final String campaignName, final String broadcasterName) {
	    		CampaignTriggerRequest.Builder ctrBuilder = new CampaignTriggerRequest.Builder();
	    		if (User.getInstance()!=null) ctrBuilder.setAccessToken(User.getInstance().getUserUUID());
	    		if (Environments.getInstance()!=null) ctrBuilder.setAppId(Environments.getInstance().getEnvironment().getMeridianAppKey());
	    		ctrBuilder.setBroadcasterId(broadcasterName);
	    		ctrBuilder.setCampaignId(campaignName);
	    		ctrBuilder.setDeviceId(Device.getDeviceUUID());
	    		ctrBuilder.setErrorListener(new MeridianRequest.ErrorListener() {	
					@Override
					public void onError(Throwable inError) {
						CyneTorLog.d(this, "Campaign Trigger Request Failed: " + inError.getMessage());
					}
				});
	    		ctrBuilder.setListener(new MeridianRequest.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject inObject) {
						CyneTorLog.d(this, "Campaign Trigger Request Succeeded.");
					}
				});
	    		CampaignTriggerRequest aCtr = ctrBuilder.build();
	    		aCtr.sendRequest();
	    }
	}
	
	/**
	 * Starts monitoring and then resets all campaigns; the reset's callbacks start monitoring
	 * again whether it succeeds or fails.
	 */
	private void startMonitoringForCampaignEvents() {
		CampaignsService.startMonitoring(m_Context, m_AppKey);
		resetCampaigns();
	}
	
	private void stopMonitoringForCampaignEvents() {
		CampaignsService.stopMonitoring(m_Context);
	}
	
	private void resetCampaigns() {
		// Both outcomes restart monitoring, so a failed reset does not leave campaigns
		// unmonitored.
		CampaignsService.resetAllCampaigns(m_Context, m_MapKey, new MeridianRequest.Listener<Void>() {
			@Override
			public void onResponse(Void inResponse) {
				CyneTorLog.d(this, "Reset Campaigns Succeeded.");
				CampaignsService.startMonitoring(m_Context, m_AppKey);
			}
		}, new MeridianRequest.ErrorListener() {
			@Override
			public void onError(Throwable inThrowable) {
				CyneTorLog.d(this, "Reset Campaigns Failed: " + inThrowable.getMessage());
				CampaignsService.startMonitoring(m_Context, m_AppKey);
			}
		});
	}
	
	/**
	 * Persists the chosen type in Settings as JSON of the form {"type": int code, "time": ms}.
	 * Malformed stored text is ignored, leaving UNKNOWN with timestamp 0.
	 */
	private static class LastLocation {
		protected LocationType m_LocationType = LocationType.UNKNOWN;
		protected long m_Timestamp = 0;
		public LastLocation () {
			String aLocation = Settings.getInstance().getLastLocation();
			if ((aLocation!=null) && (aLocation.length() > 0)) {
				try {
					JSONObject aLocationObject = new JSONObject(aLocation);
					m_LocationType = LocationType.getByType(aLocationObject.optInt("type"));
					m_Timestamp = aLocationObject.optLong("time");
				} catch (Exception ex) {}
			}
		}
		public LocationType getLocationType () { 
			// A stored type counts only while its timestamp is later than midnightDate(). For
			// example, a value written at 23:50 and read after that midnight returns UNKNOWN.
			return (m_Timestamp > Utils.DateTime.midnightDate().getTime()) ? m_LocationType : LocationType.UNKNOWN;
		}
		public void setLocationType (LocationType inLocationType) { 
			// The in-memory type and timestamp change even if building or saving the JSON throws,
			// since such errors are swallowed.
			m_LocationType = inLocationType;
			m_Timestamp = new Date().getTime();
			try {
				JSONObject aLocationObject = new JSONObject();
				aLocationObject.put("type", m_LocationType.getType());
				aLocationObject.put("time", m_Timestamp);
				Settings.getInstance().setLastLocation(aLocationObject.toString());
			} catch (Exception ex) {}
		}
	}
	
	// MERIDIAN MAPS
	public static class MeridianMaps extends ArrayList<MeridianMap> {
		private static final long serialVersionUID = 1L;
		public MeridianMaps () {
			super();
		}
		public MeridianMaps (JSONArray inMaps) {
			super();
			load(inMaps);
		}
		public static String getUrl () {
			// Requires the shared instance with a configured URL and app key, or it throws.
			return String.format("%s/api/maps?appid=%s", Meridian.getInstance().Url(), Meridian.getInstance().getAppKey().getId());
		}
		public void load (JSONArray inMaps) {
			// Clearing first means each load replaces the contents. A null array gives an empty
			// list, and entries that are not objects are skipped.
			clear ();
			int aCount = (inMaps != null) ? inMaps.length() : 0;
			for (int i=0; i<aCount; i++) {
				JSONObject aMapObject = inMaps.optJSONObject(i);
				if (aMapObject != null) {
					add(new MeridianMap(aMapObject));
				}
			}
			// Collections.sort is stable, so maps with equal levels keep the server's order.
			Collections.sort(this);
		}
		public MeridianMap getMapForKey (EditorKey inKey) {
			// Uses the key id's part before the first "_" as the map id. For example, "abc_def"
			// looks up "abc".
			String aIdentifier = inKey.getId();
			String[] anIdentifiers = aIdentifier.split("_");
			String aId = anIdentifiers[0];
			return getMapForId(aId);
		}
		/**
		 * Case-insensitive, returns the first match; a null id returns null.
		 */
		public MeridianMap getMapForId (String inId) {
			if (inId != null) {
				for (MeridianMap aMap : this) {
					if (inId.equalsIgnoreCase(aMap.getId())) {
						return aMap;
					}
				}
			}
			return null;
		}
		public MeridianMap getMapForLevel (double inLevel) {
			for (MeridianMap aMap : this) {
				// Exact double equality; the first match in level order wins.
				if (inLevel == aMap.getLevel()) {
					return aMap;
				}
			}
			return null;
		}
		public MeridianMap getMapForLocation (android.location.Location inLocation) {
			// The loop does not stop at a match, so the last matching map, which is the highest
			// level, wins. If level 0 and level 1 boxes both contain the point, level 1 is
			// returned, giving STADIUM.
			MeridianMap aFoundMap = null;
			for (MeridianMap aMap : this) {
				if (aMap.locationInMap(inLocation)) aFoundMap = aMap;
			}
			return aFoundMap;
		}
		public MeridianMap getParkingLevelsMap() {
			return getMapForLevel(0);
		}
		/**
		 * No error listener is passed; deliverError instead delivers a null response, which the
		 * listener receives like a result.
		 */
		public static class Request extends OAuthJsonRequest<MeridianMaps> {
			public Request (Response.Listener<MeridianMaps> inListener) {
				super(Method.GET, MeridianMaps.getUrl(), null, inListener, null);
			}
			@Override
			protected Response<MeridianMaps> parseNetworkResponse (NetworkResponse response) {
				Response<MeridianMaps> aResponse;
				try {
					JSONArray aMapsArray = parseResponseJsonArray(response);
					if ((aMapsArray != null) && (aMapsArray.length() > 0)) {
						Storage.getInstance().setData(Storage.DataType.MERIDIAN_MAPS, aMapsArray.toString());
					}
					aResponse = Response.success(new MeridianMaps(aMapsArray), HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					aResponse = Response.error(new ParseError(e));
				} catch (JSONException je) {
					aResponse = Response.error(new ParseError(je));
				}
				return aResponse;
			}
			@Override
			public void deliverError(VolleyError volleyError) {
				deliverResponse(null);
			}
		}
	}
	
	/**
	 * Pairs a map-pixel position with latitude and longitude. The string constructor relies on
	 * Double.valueOf, which throws on null or non-numeric text.
	 */
	public static class ReferencePoint {
		protected double m_Y;
		protected double m_X;
		protected double m_Latitude;
		protected double m_Logtitude;
		public ReferencePoint () {
			m_Y = 0; m_X = 0; m_Latitude = 0; m_Logtitude = 0;
		}
		public ReferencePoint(String inX, String inY, String inLatitude, String inLogtitude) {
			m_X = Double.valueOf(inX);
			m_Y = Double.valueOf(inY);
			m_Latitude = Double.valueOf(inLatitude);
			m_Logtitude = Double.valueOf(inLogtitude);
		}
		public double getX () { return m_X; }
		public double getY () { return m_Y; }
		public double getLogtitude () { return m_Logtitude; }
		public double getLatitude () { return m_Latitude; }
	}
	
	/**
	 * One map level with its size, scale and GPS reference points; maps are ordered by level.
	 */
	public static class MeridianMap implements Comparable<MeridianMap> {
		protected String m_Name;
		protected String m_Id;
		protected String m_GroupId;
		protected int m_Width;
		protected double m_WidthInMeter;
		protected int m_Height;
		protected double m_HeightInMeters;
		protected double m_UnitsPerMeter;
		protected double m_ZoomModifier;
		protected double m_ZoomScaler;
		protected double m_Level;
		protected String m_LevelName;
		protected boolean m_IsDefault;
		protected double m_North;
		protected String m_SvgUrl;
		protected ReferencePoint m_Start;
		protected ReferencePoint m_End;
		public MeridianMap () {}
		public MeridianMap(JSONObject inMap) {
			load(inMap);
		}
		public static String getUrl (EditorKey inKey) {
			// The key's id is the map id and its parent's id is the app id, so the key needs a
			// parent.
			return String.format("%s/api/maps/%s?appid=%s", Meridian.getInstance().Url(), inKey.getId(), inKey.getParent().getId());
		}
		public String getName () { return m_Name; }
		public String getId () { return m_Id; }
		public String getGroupId () { return m_GroupId; }
		public int getWidth() { return m_Width; }
		public double getWidthInMeter() { return m_WidthInMeter; }
		public int getHeight() { return m_Height; }
		public double getHeightInMeters() { return m_HeightInMeters ; }
		public double getUnitsPerMeter() { return m_UnitsPerMeter; }
		public double getZoomModifier() { return m_ZoomModifier; }
		public double getZoomScaler() { return m_ZoomScaler; }
		public double getLevel() { return m_Level; }
		public String getLevelName() { return m_LevelName; }
		public boolean getIsDefault() { return m_IsDefault; }
		public double getNorth() { return m_North; }
		public String getSvgUrl() { return m_SvgUrl; }
		public ReferencePoint getStart() { return m_Start; }
		public ReferencePoint getEnd() { return m_End; }
		/**
		 * Missing numeric fields become 0 through optInt and NaN through optDouble, except level,
		 * which defaults to 0 and so reads as a parking level. gps_ref_points must hold exactly 8
		 * comma-separated values: start latitude and longitude, end latitude and longitude, then
		 * start x and y, end x and y. Any other count leaves the reference points unchanged, which
		 * is null for a new map.
		 */
		public void load (JSONObject inMap) {
			if (inMap != null) {
				m_Name = Utils.JSON.optString(inMap, "name", null);
				m_Id = Utils.JSON.optString(inMap, "id", null);
				m_GroupId = Utils.JSON.optString(inMap, "group_id", null);
				m_Width = inMap.optInt("width");
				m_WidthInMeter = inMap.optDouble("width_meters");
				m_Height = inMap.optInt("height");
				m_HeightInMeters = inMap.optDouble("height_meters");
				m_UnitsPerMeter = inMap.optDouble("units_per_meter");
				m_ZoomModifier = inMap.optDouble("zoom_modifier");
				m_ZoomScaler = inMap.optDouble("zoom_scalar");
				m_Level = inMap.optDouble("level", 0);
				m_LevelName = Utils.JSON.optString(inMap, "level_label", null);
				m_IsDefault = inMap.optBoolean("is_default");
				m_North = inMap.optDouble("north");
				m_SvgUrl = Utils.JSON.optString(inMap, "svg_url", null);
				String aGpsRefPoints = Utils.JSON.optString(inMap, "gps_ref_points", null);
				String[] anRefPoints = (aGpsRefPoints != null) ? aGpsRefPoints.split(",") : null;
				if ( (anRefPoints != null) && (anRefPoints.length==8)) {	
					m_Start = new ReferencePoint(anRefPoints[4], anRefPoints[5], anRefPoints[0], anRefPoints[1]);
					m_End = new ReferencePoint(anRefPoints[6], anRefPoints[7], anRefPoints[2], anRefPoints[3]);
				}
			}
		}
		@Override
		public int compareTo(MeridianMap inOther) {
			int aResult = 1;
			if (inOther != null) {
				if (this.getLevel() == inOther.getLevel()) {
					aResult = 0;
				} else if (this.getLevel() < inOther.getLevel()) {
					aResult = -1;
				} else {
					aResult = 1;
				}
			}
			return aResult;
		}
		/**
		 * An inclusive range check whichever bound is larger. For example, 5 lies between 10 and
		 * 2, and so does 2.
		 */
		private static boolean doubleWithIn(double inValue, double inFrom, double inTo) {
		    if (inFrom>inTo) {
		        return (inTo <= inValue && inValue <= inFrom);
		    } else {
		        return (inFrom <= inValue && inValue <= inTo);
		    }
		}
		/**
		 * A plain latitude/longitude box spanned by the two reference points. It is false without
		 * both points or a location.
		 */
		public boolean locationInMap (android.location.Location inLocation) {
			boolean aResult = (m_Start != null) && (m_End != null) && (inLocation != null);
			if (aResult) {
				aResult = doubleWithIn(inLocation.getLatitude(), m_Start.getLatitude(), m_End.getLatitude()) 
								&& doubleWithIn(inLocation.getLongitude(), m_Start.getLogtitude(), m_End.getLogtitude());
			}
			return aResult;
		}
	}
		
	// MERIDIAN PLACEMARK
	public static class MeridianPlacemarks extends ArrayList<MeridianPlacemark> {
		private static final long serialVersionUID = 1L;
		public MeridianPlacemarks () {
			super();
		}
		public MeridianPlacemarks (JSONArray inPlacemarks) {
			super();
			load(inPlacemarks);
		}
		public static String getUrl () {
			return String.format("%s/api/placemarks?appid=%s", Meridian.getInstance().Url(), Meridian.getInstance().getAppKey().getId());
		}
		public void load (JSONArray inPlacemarks) {
			clear ();
			int aCount = (inPlacemarks != null) ? inPlacemarks.length() : 0;
			for (int i=0; i<aCount; i++) {
				JSONObject aPlacemarkObject = inPlacemarks.optJSONObject(i);
				if (aPlacemarkObject != null) {
					add(new MeridianPlacemark(aPlacemarkObject));
				}
			}
		}
		/**
		 * Passes the caller's error listener through and caches nothing in Storage, unlike the
		 * maps request.
		 */
		public static class Request extends OAuthJsonRequest<MeridianPlacemarks> {
			public Request (Response.Listener<MeridianPlacemarks> inListener, Response.ErrorListener inErrorListener) {
				super(Method.GET, MeridianPlacemarks.getUrl(), null, inListener, inErrorListener);
			}
			@Override
			protected Response<MeridianPlacemarks> parseNetworkResponse (NetworkResponse response) {
				Response<MeridianPlacemarks> aResponse;
				try {
					JSONArray aPlacemarksArray = parseResponseJsonArray(response);
					aResponse = Response.success(new MeridianPlacemarks(aPlacemarksArray), HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					aResponse = Response.error(new ParseError(e));
				} catch (JSONException je) {
					aResponse = Response.error(new ParseError(je));
				}
				return aResponse;
			}
		}
	}
		
	public static class MeridianPlacemark {
		protected String m_Name;
		protected String m_Id;
		protected String m_Description;
		protected String m_Type;
		protected String m_TypeName;
		protected String m_Image;
		protected String m_MapId;
		protected double m_X;
		protected double m_Y;
		protected int m_Color;
		public MeridianPlacemark () {}
		public MeridianPlacemark(JSONObject inPlacemark) {
			load(inPlacemark);
		}
		public static String getUrl(EditorKey inKey) {
			return String.format("%s/api/placemarks/%s?appid=%s", Meridian.getInstance().Url(), inKey.getId(), inKey.getParent().getId());
		}
		public String getName() { return m_Name; }
		public String getId() { return m_Id; }
		public String getDescription() { return m_Description; }
		public String getType() { return m_Type; }
		public String getTypeName() { return m_TypeName; }
		public String getImage() { return m_Image; }
		public String getMapId() { return m_MapId; }
		public double GetX() { return m_X; }
		public double GetY() { return m_Y; }
		public int getColor () { return m_Color; }
		public void load(JSONObject inPlacemark) {
			if (inPlacemark != null) {
				m_Name = Utils.JSON.optString(inPlacemark, "name", null);
				m_Id = Utils.JSON.optString(inPlacemark, "id", null);
				m_Description = Utils.JSON.optString(inPlacemark, "description", null);
				m_Type = Utils.JSON.optString(inPlacemark, "type", null);
				m_TypeName = Utils.JSON.optString(inPlacemark, "type_name", null);
				m_Image = Utils.JSON.optString(inPlacemark, "image", null);
				m_MapId = Utils.JSON.optString(inPlacemark, "map_id", null);
				// Coordinates are read with optDouble, so a fractional value such as 12.7 is kept.
				m_X = inPlacemark.optDouble("x", 0);
				m_Y = inPlacemark.optDouble("y", 0);
				m_Color = Utils.JSON.optHexColor(inPlacemark, "color", 0);
			}
		}
		public static class Request extends OAuthJsonRequest<MeridianPlacemark> {
			public Request (EditorKey inKey, Response.Listener<MeridianPlacemark> inListener, Response.ErrorListener inErrorListener) {
				super(Method.GET, MeridianPlacemark.getUrl(inKey), null, inListener, inErrorListener);
			}
			@Override
			protected Response<MeridianPlacemark> parseNetworkResponse (NetworkResponse response) {
				Response<MeridianPlacemark> aResponse;
				try {
					JSONObject aPlacemarkObject = parseResponseJsonObject(response);
					aResponse = Response.success(new MeridianPlacemark(aPlacemarkObject), HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					aResponse = Response.error(new ParseError(e));
				} catch (JSONException je) {
					aResponse = Response.error(new ParseError(je));
				}
				return aResponse;
			}
		}
	}
		
	/**
	 * Maps server type strings to display labels.
	 */
	public static enum PlacemarkType {
		unknown("Unknown", "unknown"),
		atm("ATM", "atm"),
		attraction("Attraction", "attraction"),
		bar("Bar", "bar"),
		beacon("Beacon", "beacon"),
		customer_service("Customer Service", "customer_service"),
		elevator("Elevator", "elevator"),
		escalator("Escalator", "escalator"),
		first_aid("First Aid", "first_aid"),
		generic("Generic", "generic"),
		museum("Museum", "museum"),
		restaurant("Restaurant", "restaurant"),
		restroom("Restroom", "restroom"),
		restroom_men("Restroom Men", "restroom_men"),
		restroom_women("Restroom Women", "restroom_women"),
		shop("Shop", "shop"),
		stairs("Stairs", "stairs"),
		ticketing("Ticketing", "ticketing"),
		train("Train Station", "train"),
		bus("Bus Stops", "bus");
		private final String label;
		private final String value;
		private PlacemarkType(String inLabel, String inValue) {
			label = inLabel;
			value = inValue;
		}
		public String getLabel() { return label; }
		public String getValue() { return value; }
		/**
		 * Case-sensitive exact match on value. An unlisted or null value returns null rather than
		 * the unknown constant.
		 */
		public static PlacemarkType getByValue (String inValue) {
			for (PlacemarkType aType : PlacemarkType.values()) {
				if (aType.getValue().equals(inValue)) return aType;
			}
			return null;
		}
	}
	
	// MERIDIAN SPOTS
	public static class SpotLocation {
		private EditorKey mapKey;
		private PointF point;
		public SpotLocation(EditorKey mapKey, PointF point) {
			this.mapKey = mapKey;
			this.point = point;
		}
		public EditorKey getMapKey() {
			return mapKey;
		}
		public PointF getPoint() {
			return point;
		}
	}
	
	// MERIDIAN LOCATION
	public static enum LocationType {
		UNKNOWN(0, "unknown"),
		PARKING_LOT(1, "parking"),
		STADIUM(2, "stadium");
		private final int type;
		private final String label;
		private LocationType(int inType, String inLabel) {
			type = inType;
			label = inLabel;
		}
		public int getType() { return type; }
		public String getLabel() { return label; }
		public static LocationType getByType (int inType) {
			for (LocationType aType : LocationType.values()) {
				if (aType.getType() == inType) return aType;
			}
			return null;
		}
	}
	
	
	/**
	 * 
	 * A MeridianLocation built from a placemark, which it keeps.
	 *
	 */
	public static class Location extends MeridianLocation {
		private static final long serialVersionUID = 1L;
		Placemark m_Placemark;
		/**
		 * The map is the placemark key's parent and the point is its x and y, so the placemark
		 * needs a key with a parent.
		 */
		public Location(Placemark inPlacemark) {
			m_Placemark = inPlacemark;
			setMap(inPlacemark.getKey().getParent());
			setPoint(new PointF(inPlacemark.getX(), inPlacemark.getY()));
		}
		public Location(POI inPOI) {
			// For a POI identified as "m1_p7", getKey builds key "m1_p7" under "m1" under the app
			// key, so this location's map is the "m1" key.
			this(createPlacemark(inPOI));
		}
		public Placemark getPlacemark () { return m_Placemark; }
		public static Placemark createPlacemark (POI inPOI) {
			// Requires the shared instance, since the key chain hangs off its app key.
			EditorKey aMap = Meridian.getInstance().getKey(inPOI.getIdentifier());
			return createPlacemark(aMap, inPOI.getPoint().x, inPOI.getPoint().y, inPOI.getName());
		}
		public static Placemark createPlacemark (EditorKey inMap, float inX, float inY, String inName) {
			Placemark aPlacemark = new Placemark();
			aPlacemark.setKey(inMap);
			aPlacemark.setX(inX);
			aPlacemark.setY(inY);
			aPlacemark.setName(inName);
			return aPlacemark;
		}
	}
	
}
