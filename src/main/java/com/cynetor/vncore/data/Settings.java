/*
 * Persists the app's per-user and per-device values in the default SharedPreferences of the
 * Context given at construction, with each getter and setter pair mapping one fixed key string to
 * a typed value. Getters re-read preferences on every call and return a default when the key is
 * absent, while setters open an editor, write and commit synchronously. Device name and MAC
 * address differ: they are cached in fields, derived from the platform on first need and written
 * back to preferences. One shared instance is held statically through initInstance, getInstance
 * and clearInstance, and two setters notify listeners of the nested Listener type after
 * committing.
 */
package com.cynetor.vncore.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.cynetor.vncore.utils.Utils;

/**
 * Extends DataActivity, whose notifyListeners and notifyListenersOnUiThread the setters below
 * call; every preference access goes through getContext(), so the context must be set before any
 * accessor runs.
 */
public class Settings extends DataActivity
{
	/**
	 * Callbacks have empty default bodies, so a subscriber overrides only the events it needs; the
	 * strings passed to the notify calls below spell these method names.
	 */
	public static class Listener extends DataActivity.Listener
	{
		/**
		 * Raised after the TM user email setter has committed its new value.
		 */
		public void onTMUserEmailChanged() {};
		/**
		 * Raised by setMyInfoFilled through the UI-thread notify variant, unlike the email event
		 * above.
		 */
		public void onMyInfoDataStatusChanged() {};
	}
	
	/**
	 * Both values are fixed at construction and returned unchanged; setGCMRegId stores the version
	 * beside the registration id.
	 */
	protected String m_ApplicationName;
	protected String m_ApplicationVersion;
	
	/**
	 * Also passed to DataActivity's constructor; getContext() and the Wi-Fi lookup in
	 * getDeviceMacAddress read this field.
	 */
	protected Context m_Context;
	

	/**
	 * Null until initInstance runs and again after clearInstance, so code calling getInstance must
	 * handle a null result.
	 */
	protected static Settings g_Instance = null;
	/**
	 * Supplies the nested Listener as this class's listener type.
	 */
	protected Class<Listener> getListenerClass() { return Listener.class; }
	
	/**
	 * Lazy in-memory caches for getDeviceName and getDeviceMacAddress; reset() clears preferences
	 * but not these fields, so an instance keeps returning its cached values until it is replaced.
	 */
	private String m_DeviceName = null;
	private String m_DeviceMacAddress = null;

	/**
	 * The constructor is public, so instances besides the shared one can be built; only
	 * initInstance sets the one getInstance returns.
	 */
	public Settings(Context context, String applicationName, String applicationVersion)
	{
		super(context);
		m_Context = context;
		m_ApplicationName = applicationName;
		m_ApplicationVersion = applicationVersion;
	}
	
	public Context getContext()
	{
		return m_Context;
	}
	
	public void reset()
	{
		// clear() empties the whole default preference file, including keys not named in this
		// class, and commit() writes synchronously so a read right after returns defaults.
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.clear();
		prefsEditor.commit();
	}
		
	public static void initInstance(Context context, String applicationName, String applicationVersion)
	{
		// Replaces any earlier shared instance unconditionally; the old instance's cached fields
		// are dropped with it.
		g_Instance = new Settings(context, applicationName, applicationVersion);
	}
	
	public static void clearInstance()
	{
		g_Instance = null;
	}
	
	public static Settings getInstance()
	{
		return g_Instance;
	}
	
	public String getApplicationName()
	{
		return m_ApplicationName;
	}
	
	public String getApplicationVersion()
	{
		return m_ApplicationVersion;
	}
	
	public String getCachedAppName()
	{
		// Null when never stored or after reset().
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("app_name", null);
	}
	
	public void setCachedAppName(String value)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("app_name", value);
		prefsEditor.commit();
	}
	
	/**
	 * Returns the stored host when the key exists, otherwise the caller's defaultHost; a read
	 * never writes, so the default is not persisted.
	 */
	public String getConfigHost(String defaultHost)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("config_host", defaultHost);
	}
	
	public String getDirectionsHost(String defaultHost)
	{
		// Same lookup as getConfigHost, keyed "directions_host", with the caller's default when
		// absent.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("directions_host", defaultHost);
	}

	public void setConfigHost(String value)
	{
		// Passing null for a value removes the key under the SharedPreferences.Editor contract, so
		// getConfigHost falls back to its default again.
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("config_host", value);
		prefsEditor.commit();
	}
	
	/** An outside host the code fixes (e.g. a sign-in service), kept as the setting "<name>_host". */
	public String getHost(String name, String defaultHost)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The key is name plus "_host": name "login" reads "login_host", and name "config" reads
		// the same key that getConfigHost and setConfigHost use.
		return sharedPrefs.getString(name + "_host", defaultHost);
	}
	
	/**
	 * Environment accessors are protected, so only subclasses and this package reach them; the
	 * default is null.
	 */
	protected String getEnvironment()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("environment", null);
	}
	
	protected void setEnvironment(String value)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("environment", value);
		prefsEditor.commit();
	}
	
	public String getReportedAvailAppVersion()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Defaults to "" rather than null, so an unset value compares as an empty string.
		return sharedPrefs.getString("reported_avail_app_version", "");
	}
	
	public void setReportedAvailAppVersion(String value)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("reported_avail_app_version", value);
		prefsEditor.commit();
	}
	
	public int getEventStatus()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Zero means either an explicit 0 or no value stored, because setEventStatus never keeps a
		// 0 entry.
		return sharedPrefs.getInt("event_status", 0);
	}
	
	public void setEventStatus(int value)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		// A zero value removes the key instead of writing it; since getEventStatus defaults to 0,
		// setting 0 then reading still yields 0 while the file holds no entry.
		if( value != 0 )
			prefsEditor.putInt("event_status", value);
		else
			prefsEditor.remove("event_status");
		prefsEditor.commit();
	}
	
	public String getDeviceName()
	{
		// Three-level lookup: the cached field, then "device_name" in preferences, then a name
		// built from Build.MANUFACTURER and Build.MODEL; an empty string at any level counts as
		// missing.
		if( m_DeviceName == null || m_DeviceName.length() == 0 )
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			// A value found here is returned as stored, without the capitalization applied below.
			m_DeviceName = sharedPrefs.getString("device_name", null);
			
			if( m_DeviceName == null || m_DeviceName.length() == 0 )
			{
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				// The case-insensitive prefix test avoids repeating the maker: manufacturer
				// "maker" with model "Maker Tab 5" gives "Maker Tab 5", while model "Tab 5" gives
				// "maker Tab 5", capitalized below to "Maker Tab 5".
				if( model.toUpperCase().startsWith(manufacturer.toUpperCase()) )
				{
					m_DeviceName = model;
				}
				else
				{
					m_DeviceName = manufacturer + " " + model;
				}
				
				// With both Build fields empty, startsWith("") is true and the name becomes "", so
				// this guard skips charAt(0) and nothing is saved, leaving the next call to retry.
				if( m_DeviceName != null && m_DeviceName.length() > 0 )
				{
					// Only the first character changes; the rest keeps its original case.
					char first = m_DeviceName.charAt(0);
					if (!Character.isUpperCase(first))
					{
						m_DeviceName = Character.toUpperCase(first) + m_DeviceName.substring(1);
					}
					
					// Saving the derived name lets later runs and new instances take it from
					// preferences without rebuilding it.
					Editor prefsEditor = sharedPrefs.edit();
					prefsEditor.putString("device_name", m_DeviceName);
					prefsEditor.commit();
				}
			}
		}
		
		return m_DeviceName;
	}
	
	public String getDeviceMacAddress()
	{
		// Same cache, then preferences, then platform pattern as getDeviceName, but the platform
		// value is stored only when non-empty; otherwise whatever the preference lookup left is
		// returned, null when the key is absent.
		if( m_DeviceMacAddress == null || m_DeviceMacAddress.length() == 0 )
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			m_DeviceMacAddress = sharedPrefs.getString("device_mac_address", null);
			
			if( m_DeviceMacAddress == null || m_DeviceMacAddress.length() == 0 )
			{
				// Each step checks for null, so a missing Wi-Fi service or missing connection info
				// yields null rather than an exception, and the next call queries again.
				WifiManager wifiManager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wInfo = (wifiManager == null)? null : wifiManager.getConnectionInfo();
				String macAddress = (wInfo == null)? null : wInfo.getMacAddress();
				if( macAddress != null && macAddress.length() > 0 )
				{
					m_DeviceMacAddress = macAddress;
					
					Editor prefsEditor = sharedPrefs.edit();
					prefsEditor.putString("device_mac_address", m_DeviceMacAddress);
					prefsEditor.commit();
				}
			}
		}
		
		return m_DeviceMacAddress;
	}
	
	public void setDeviceMacAddress(String value)
	{
		// Null or empty input is ignored, so this setter cannot clear a stored address.
		if( value != null && value.length() > 0 )
		{	
			// The comparison is against the cached field, not preferences, so a call before
			// getDeviceMacAddress has loaded the field writes even when preferences already hold
			// the same value.
			if( !Utils.Str.equals(m_DeviceMacAddress, value) )
			{
				Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
				// The field is updated with the write, so getDeviceMacAddress returns the new
				// value without reading preferences.
				m_DeviceMacAddress = value;
				prefsEditor.putString("device_mac_address", m_DeviceMacAddress);
				prefsEditor.commit();
			}
		}
	}
	
	public String getTicketmasterUserEmail()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Null when never stored.
		return sharedPrefs.getString("ticketmaster_email", null);
	}
	
	public void setTicketmasterUserEmail(String value)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("ticketmaster_email", value);
		prefsEditor.commit();
		
		// Listeners are notified only after commit(), so one that calls the getter inside the
		// callback reads the new value; the event fires even when the value is unchanged.
		notifyListeners("onTMUserEmailChanged");
	}
	
	public String getNinersUserEmail()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Plain string under its own key with a null default; no listener is notified when it
		// changes.
		return sharedPrefs.getString("niners_email", null);
	}
	
	public void setNinersUserEmail(String value)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("niners_email", value);
		prefsEditor.commit();
	}
	
	public String getProfilePic()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("profile_pic", null);
	}
	
	public void setProfilePic(String value)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("profile_pic", value);
		prefsEditor.commit();
	}
	
	protected void setUserToken(String token)
	{
		// Token, secret, UUID and external id accessors are protected, reachable only from
		// subclasses and this package; each keeps one string under its own key with a null
		// default.
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("user_token", token);
		prefsEditor.commit();
	}
	
	protected String getUserToken()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("user_token", null);
	}
	
	protected void setUserSecret(String secret)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("user_secret", secret);
		prefsEditor.commit();
	}
	
	protected String getUserSecret()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("user_secret", null);
	}

	protected void setUserUUID(String userUUID)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("user_uuid", userUUID);
		prefsEditor.commit();
	}
	
	protected String getUserUUID()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("user_uuid", null);
	}
	
	protected void setExternalSecretId(String externalSecretId)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("external_secret_id", externalSecretId);
		prefsEditor.commit();
	}
	
	protected String getExternalSecretId()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("external_secret_id", null);
	}
	
	public void setUserEmail(String userId)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		// The argument is stored under "user_email" and read back by getUserEmail.
		prefsEditor.putString("user_email", userId);
		prefsEditor.commit();
	}
	
	public String getUserEmail()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("user_email", null);
	}

	//used to check if the user has ever filled out any of the fields in my info
	public void setMyInfoFilled(boolean filled)
	{
		// Records whether any my-info field was ever filled; false when never set.
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putBoolean("my_info_filled", filled);
		prefsEditor.commit();
		// Notification follows the commit and fires on every call, including when the flag is
		// unchanged.
		notifyListenersOnUiThread("onMyInfoDataStatusChanged");
	}
	
	public boolean isMyInfoFilled()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getBoolean("my_info_filled", false);
	}

	public void setTrackerOn(boolean trackerOn)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		// Boolean flags such as this one read back as false when never set or after reset().
		prefsEditor.putBoolean("tracker", trackerOn);
		prefsEditor.commit();
	}
	
	public boolean isTrackerOn()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getBoolean("tracker", false);
	}

	public void setHasDinePlan(boolean on)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putBoolean("has_dine_plan", on);
		prefsEditor.commit();
	}
	
	public boolean getHasDinePlan()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getBoolean("has_dine_plan", false);
	}
	
	public String getUserStadiumSeat()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("stadium_seat", null);
	}
	
	public void setUserStadiumSeat(String seat)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("stadium_seat", seat);
		prefsEditor.commit();
	}
	
	public void setLocationId(String locationId)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("location_id", locationId);
		prefsEditor.commit();
	}
	
	public String getLocationId()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("location_id", null);
	}

	public String getUserCCPassword()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Stored and returned exactly as given; null when never set.
		return sharedPrefs.getString("cc_password", null);
	}

	public void setUserCCPassword(String password)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("cc_password", password);
		prefsEditor.commit();
	}
	
	public String getUserCCPin()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("cc_pin", null);
	}
	
	public void setUserCCPin(String pin)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("cc_pin", pin);
		prefsEditor.commit();
	}

	public void setLastLocation(String locationString)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("last_location", locationString);
		prefsEditor.commit();
	}

	public String getLastLocation()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The location is kept as a caller-formatted string; nothing here parses it.
		return sharedPrefs.getString("last_location", null);
	}

	public String getNavigationStaticOrigin()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("navigation_static_origin", null);
	}

	public void setNavigationStaticOrigin(String value)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("navigation_static_origin", value);
		prefsEditor.commit();
	}

	public void setFirstLaunchIntroComplete(boolean launch)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		// Stored under "first_launch_into_complete"; changing that key string would make devices
		// that already finished the intro read false again.
		prefsEditor.putBoolean("first_launch_into_complete", launch);
		prefsEditor.commit();
	}
	
	public boolean isFirstLaunchIntroComplete()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getBoolean("first_launch_into_complete", false);
	}
	
	public void setAttendedEvent(String eventUuid)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("event_attended", eventUuid);
		prefsEditor.commit();
	}
	
	public String getAttendedEvent()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("event_attended", null);
	}

	public boolean isUsingTestData()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getBoolean("use_test_data", false);
	}
	
	public void setUsingTestData(boolean isUsing)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putBoolean("use_test_data", isUsing);
		prefsEditor.commit();
	}
	
	public void setTickets(String ticketsJson)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		// The tickets JSON is stored as one string and replaced whole on each call; nothing here
		// parses or merges it.
		prefsEditor.putString("tickets", ticketsJson);
		prefsEditor.commit();
	}
	
	public String getTickets()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("tickets", null);
	}
	
	public void setParkSpot(String spot)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("spot", spot);
		prefsEditor.commit();
	}

	public String getParkSpot()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("spot", null);
	}

	public void setUseAccessible(boolean accessible)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putBoolean("accessible", accessible);
		prefsEditor.commit();
	}

	public boolean getUseAccessible()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getBoolean("accessible", false);
	}
	
	//GCM
	public void setGCMRegId(String regId)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("gcm_reg_id", regId);
		// The id and the app version current at save time are written in one commit, so
		// getGCMRegIdAppVersion can be compared with getApplicationVersion to tell whether the id
		// was stored under another version.
		prefsEditor.putString("gcm_reg_id_app_version", getApplicationVersion());
		prefsEditor.commit();
	}
	
	public String getGCMRegId()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("gcm_reg_id", null);
	}
	
	public String getGCMRegIdAppVersion()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Null when no registration id was ever saved through setGCMRegId.
		return sharedPrefs.getString("gcm_reg_id_app_version", null);
	}

	public void setDefaultCamera(int cameraId)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putInt("default_camera", cameraId);
		prefsEditor.commit();
	}
	
	public int getDefaultCamera()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The -1 default lets callers tell an unset camera from a stored id of 0.
		return sharedPrefs.getInt("default_camera", -1);
	}
	
	public void setUserOrdersEmail(String email)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("user_orders_email", email);
		prefsEditor.commit();
	}
	
	public String getUserOrdersEmail()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("user_orders_email", null);
	}
	
	public void setUIConfig(String json)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		// The UI config JSON is stored whole under "ui_config", separate from "ui_config_all"
		// below.
		prefsEditor.putString("ui_config", json);
		prefsEditor.commit();
	}
	
	public String getUIConfig()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("ui_config", null);
	}
	
	public String UIConfigSpecialModeValue()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Reads the String variant only; the boolean overload of setUIConfigSpecialModeValue
		// writes a different key, so a value set through one is not seen by the other.
		return sharedPrefs.getString("ui_config_special_mode_value", null);
	}
	
	public void setUIConfigSpecialModeValue(String mode)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("ui_config_special_mode_value", mode);
		prefsEditor.commit();
	}
	
	public String getUIConfigDefaultMode()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Default and special mode strings are independent keys, each null when unset.
		return sharedPrefs.getString("ui_config_default_mode", null);
	}
	
	public void setUIConfigDefaultMode(String mode)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("ui_config_default_mode", mode);
		prefsEditor.commit();
	}
	
	//boolean variant of the special mode value, kept under its own key
	public void setUIConfigSpecialModeValue(boolean mode)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putBoolean("ui_config_special_mode_value_boolean", mode);
		prefsEditor.commit();
	}
	
	public boolean UIConfigSpecialModeValueBoolean()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Reads back what the boolean overload stored, false when never set.
		return sharedPrefs.getBoolean("ui_config_special_mode_value_boolean", false);
	}
	//end booleans
	
	public void setUIConfigAll(String json)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		// Writing "ui_config_all" leaves "ui_config" and the mode keys untouched.
		prefsEditor.putString("ui_config_all", json);
		prefsEditor.commit();
	}
	
	public String getUIConfigAll()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("ui_config_all", null);
	}
	
	public void setPostUIConfigProcessed(boolean processed)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		// False until set, including after reset().
		prefsEditor.putBoolean("post_ui_config_processed", processed);
		prefsEditor.commit();
	}
	
	public boolean isPostUIConfigProcessed()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getBoolean("post_ui_config_processed", false);
	}

	public String getIGData()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Stored and returned as one raw string, null when unset.
		return sharedPrefs.getString("instagram_data", null);
	}
	
	public void setIGData(String igData)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("instagram_data", igData);
		prefsEditor.commit();
	}
	
	public String getFlickrData()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return sharedPrefs.getString("flickr_data", null);
	}
	
	public void setFlickrData(String flickrData)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("flickr_data", flickrData);
		prefsEditor.commit();
	}
	
	public String getLinkedAccountData(String socialName)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The key is socialName with "social_network" appended and no separator: "x" reads
		// "xsocial_network", and a null socialName gives "nullsocial_network" through string
		// concatenation.
		return sharedPrefs.getString(socialName+"social_network", null);
	}
	
	public void setLinkedAccountData(String socialName, String userData)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		// Builds the same key as getLinkedAccountData, so data is found only under an identical
		// socialName.
		prefsEditor.putString(socialName+"social_network", userData);
		prefsEditor.commit();
	}
	public void setMeetUp(String placeName)
	{
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		// The place name is a single string; each call overwrites the previous one.
		prefsEditor.putString("meet_up", placeName);
		prefsEditor.commit();
	}
	
	public String getMeetUp()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Null when no meet-up place has been stored.
		return sharedPrefs.getString("meet_up", null);
	}
}
