/*
 * Builds analytics event records as plain text and delivers them over a TLS socket to the host and
 * port of the current environment. send() builds each record on the caller's thread: a timestamp
 * line, one key=value line for every FixedProperties constant (read from device, user, location,
 * seat and venue state), then the caller's Property lines. queueData() hands the finished text to
 * one background handler thread, which stores it in a SQLite table and then drains that table onto
 * the socket, deleting each row only after it has been written and flushed. activate() must run
 * before start(), send() or queueData(), because it creates the handler they post to. deactivate()
 * closes the store and posts the socket close and thread shutdown. One instance is kept in a
 * static field that initInstance() sets.
 */
package com.cynetor.vncore.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.cynetor.vncore.data.stadium.Seat;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.utils.Device;
import com.cynetor.vncore.utils.ISO8601;
import com.cynetor.vncore.utils.CyneTorLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.net.ssl.SSLSocketFactory;

/**
 * The String.format calls use the device's default locale, so %f values such as battery level and
 * coordinates take that locale's decimal separator.
 */
@SuppressLint("DefaultLocale")
public class Analytics extends DataActivity
{
	/**
	 * Null until initInstance() runs and again after clearInstance(); getInstance() can return
	 * null.
	 */
	protected static Analytics g_Instance = null;
	/**
	 * Static, so the last page name is shared by every instance. It starts empty, so the first
	 * page view reports previous_page_name as "". Only sendLyfecyclePageView() changes it.
	 */
	protected static String m_PageName = "";
	/**
	 * Each call builds a new instance and replaces the stored one. It does not call deactivate()
	 * on the one it replaces.
	 */
	public static Analytics initInstance(Context context)
	{
		g_Instance = new Analytics(context);
		return g_Instance;
	}
	public static void clearInstance()
	{
		g_Instance = null;
	}
	public static Analytics getInstance()
	{
		return g_Instance;
	}
	public String getPageName()
	{
		return m_PageName;
	}
	
	// expanded properties
	enum FixedProperties 
	{
		CATEGORY("Category"),
		ACTION_NAME("Action_Name"),
		CURRENT_PAGE("Current_Page"),
		VN_APP_VERSION("vn_app_version"),
		DEVICE_IP("device_ip"),
		DEVICE_MODEL("device_model"),
		DEVICE_MAC_ADDRESS("device_mac_address"),
		OS("OS"),
		OS_VERSION("OS_version"),
		USER_ID("user_id"),
		LOCATION("location"),
		LOCATION_TYPE("location_type"),
		APP_USAGE_LOCATION("app_usage_location"),
		SEAT("Seat"),
		CONNECTION_TYPE("connection_type"),
		BLUETOOTH("bluetooth"),
		BATTERY_LEVEL("battery_level"),
		NOTIFICATIONS("notifications"),
		LOCATION_SERVCIES("location_services"),
		CLIENT("Client"),
		VENUE("Venue"),
		VENUE_ID("venue_id"),
		GPS("gps"),
		
		;

		private final String label;

		FixedProperties(String label)
		{
			this.label = label;
		}

		public String getLabel()
		{
			return this.label;
		}
	}
	
	// actions
	
	public enum Categories
	{
		// Food
		F_AND_B("F_and_B"),
		
		// merchandise
		MERCHANDISE("Merchandise"),
		
		// mobile tickets
		TICKETS("Tickets"),
		
		// game center
		GAME_CENTER("Game_Center"),
		
		// lifecycle
		LIFECYCLE("Lifecycle"),
		
		// notifications
		NOTIFICATIONS("Notifications"),
		
		// profile
		PROFILE("Profile"),
		WIFI("Wifi"),
		MOBILE("Mobile"),
		MERIDIAN("Meridian"),
		CONNECTION("Connection"),
		
		// user
		USER("User"),

		// guest services
		GUEST_SERVICES("Guest_Services"),

		// explore
		EXPLORE( "Explore" ),

		// navigation
		NAVIGATION( "Navigation" ),

		// menu
		MENU( "Menu" ),

		// home
		HOME( "Home" );

		private final String label;

		Categories(String label)
		{
			this.label = label;
		}

		public String getLabel()
		{
			return this.label;
		}
	};
	
	/**
	 * Each label is written, quoted, as the Action_Name value. FOOD_RECOMMENDATION_SELECTIONS and
	 * MERCHANDISE_RECOMMENDATION_SELECTIONS share one label, so only the category tells those
	 * records apart.
	 */
	public enum Actions
	{		
		// lifecycle
		APP_BACKGROUND("App_Background"),
		APP_FOREGROUND("App_Foreground"),
		APP_LAUNCH("App_Launch"),
		APP_WARNING("App_Warning"),
		EXIT_EXTERNAL_SDK("Exit_External_SDK"),
		EXTERNAL_SDK("External_SDK"),
		PAGE_VIEW("Page_View"),
		LIGHTSHOW("Lightshow"),
		EXIT_LIGHTSHOW("Exit_Lightshow"),
		
		// Food
		FOOD_ORDER_INITIATED("Food_Order_Initiated"),
		FOOD_ORDER_SUBMISSION_EXPRESS("Food_Order_Submission_Express"),
		FOOD_ORDER_SUBMISSION_DELIVERY("Food_Order_Submission_Delivery"),
		FOOD_ORDER_DELIVERY_PROBLEM("Food_Order_Delivery_Problem"),
		FOOD_ORDER_CANCEL("Food_Order_Cancel"),
		FOOD_RECOMMENDATION_SELECTIONS("Recommendation_Selections"),
		FOOD_ORDER_SUBMISSION_WITHRECOMMENDATION("Food_Order_Submission_WithRecommendation"),
		
		MERCHANDISE_RECOMMENDATION_SELECTIONS("Recommendation_Selections"),
		
		// video
		VIDEO_STARTED_PLAYING("Video_Started_Playing"),
		VIDEO_EXIT("Video_Exit"),
		VIDEO_PLAY_PAUSE("Video_Play_Pause"),
		VIDEO_SKIPPED("Video_Skipped"),
		
		// ticket
		TICKET_CREATE_ACCOUNT("Ticket_Create_Account"),
		TICKET_LINK_ACCOUNT("Ticket_Link_Account"),
		TICKET_UNLINK_ACCOUNT("Ticket_Unlink_Account"),
		TICKET_RETRIEVE("Ticket_Retrieve"),
		TICKET_TRANSFER_INITIATED("Ticket_Transfer_Initiated"),
		TICKET_TRANSFER_CANCELLED("Ticket_Tranfer_Cancelled"),
		TICKET_TRANSFER_ACCEPTED("Ticket_Transfer_Accepted"),
		TICKET_MANUAL_SCAN("Ticket_Manual_Scan"),
		
		// loyalty
		LOYALTY_LINK_ACCOUNT("Loyalty_Link_Account"), 
		LOYALTY_UNLINK_ACCOUNT("Loyalty_Unlink_Account"),
		
		// user
		SIGN_OUT("Sign_Out"),
		CC_LINK("CC_Link"),
		CC_UNLINK("CC_Unlink"),

		// profile
		PROFILE_UPDATED( "Profile_Updated" ),
		PROFILE_PICTURE_UPDATED( "Profile_Picture_Updated" ),

		INVOKE_ACTION("Invoke_Action"),
		INVOKE_BROWSER("Invoke_Browser"),
		INVOKE_WEB_PANEL("Invoke_WebPanel"),
		INVOKE_WIDGETS_PANEL("Invoke_WidgetsPanel"),
		INVOKE_WCL("Invoke_WhamCityLights"),

		WIFI_CONNECTED("Wifi_Connected"),
		WIFI_DISCONNECTED("Wifi_Disconnected"),

		MOBILE_CONNECTED("Mobile_Connected"),
		MOBILE_DISCONNECTED("Mobile_Disconnected"),

		MERIDIAN_LOCATION_FAILED("Meridian_Location_Failed"),
		MERIDIAN_LOCATION_AVAILABLE("Meridian_Location_Available"),
		MERIDIAN_LOCATION_CHANGED("Meridian_Location_Changed"),

		CONNECTION_FAILED("Connection_Failed"),
		USER_AUTHORIZATION_FAILED("User_Authorization_Failed"),
		USER_AUTHORIZATION_SUCCEEDED("User_Authorization_Succeeded"),
		USER_VERIFICATION_FAILED("User_Verification_Failed"),
		USER_VERIFICATION_SUCCEEDED("User_Verification_Succeeded"),

		REPORT_PROBLEM("Report_Problem"),

		EXPLORE_REQUEST("Explore_Request"),
		NAVIGATION_REQUEST("Navigation_Request"),

		MENU_SELECTION("Menu_Selection"),

		HOME_CHECKLIST_SELECTION("Home_Checklist_Selection"),
		HOME_SEAT_UPGRADE("Home_Seat_Upgrade"),
		HOME_PROMO("Home_Promo"),
		HOME_ACTION("Home_Action"),
		HOME_AROUNDME_STATUS("Home_Arround_Me_Status"),

		MEETUP_SENT("Meetup_Sent"),
		MEETUP_RECEIVED("Meetup_Received"),

		;

		private final String label;

		Actions(String label)
		{
			this.label = label;
		}

		public String getLabel()
		{
			return this.label;
		}
	}
	
	/**
	 * Keys for caller-supplied lines. Several constants share a label (selection_uuids,
	 * request_id, origin, destination, routes, status), so using two of them in one record writes
	 * the same key twice.
	 */
	public enum Properties
	{		
		// app
		WARNING_TYPE( "warning_type" ),
		
		//lifecycle
		LAUNCH_OPTION("launch_option"),
		PREVIOUS_PAGE_NAME("previous_page_name"),
		PAGE_NAME("page_name"),
		EXIT_TYPE("exit_type"),
				
		// food
		FOOD_STAND_GUID("food_stand_guid"),		
		FOOD_ORDER_GUID("food_order_guid"),
		FOOD_RETURN_CODE("food_return_code"),
		FOOD_SEAT("food_seat"),		
		FOOD_DELIVERY_ESTIMATE("food_delivery_estimate"),
		FOOD_DELIVERY_PROBLEM_GUID("food_delivery_problem_guid"),	
		FOOD_CANCEL_GUID("food_cancel_guid"),
		FOOD_SELECTION_UUIDS("selection_uuids"),
		FOOD_REQUEST_ID("request_id"),
		
		// merchandise
		MERCHANDISE_SELECTION_UUIDS("selection_uuids"),
		MERCHANDISE_REQUEST_ID("request_id"),
		
		// video
		VIDEO_GUID("video_guid"),
		VIDEO_FEED_INDEX("video_feed_index"),
		VIDEO_POSITION("video_position"),
		VIDEO_DURATION("video_duration"),
		VIDEO_LOAD_TIME("video_load_time"),
		VIDEO_ACTION("video_action"),
		VIDEO_OLD_POSITION("video_old_position"),
		
		// ticket
		TICKET_EMAIL("ticket_email"),
		TICKET_TRANSFER_EMAIL("ticket_transfer_email"),
		TICKET_RESPONSE_CODE("ticket_response_code"),	
		TICKET_GAME_COUNT("ticket_count"),
		TICKET_PARKING_COUNT("ticket_parking_count"),
		TICKET_EVENTS_COUNTS("ticket_events_counts"),
		TICKET_ACTIVE_BATCH("ticket_active_batch"),
		TICKET_ACCOUNT("ticketmaster_acct"),
		TICKET_BARCODE("ticket_barcode"),
		TICKET_RESULT("ticket_result"),	
		TICKET_SECTION("ticket_section"),
		TICKET_SEAT("ticket_seat"),
		TICKET_ROW("ticket_row"),
		TICKET_EVENT_NAME("event_name"),
		TICKET_CREATED_FROM("Created_from"),
		
		// loyalty
		LOYALTY_EMAIL("loyalty_email"),
		LOYALTY_RESPONSE_CODE("loyalty_response_code"),				
				
		// user
		CC_FORGOT("cc_forgot"),
		CC_ACTION("cc_action"),
		CC_FIRST_FOUR_DIGITS("cc_first_four_digits"),

		// urls
		URL( "url" ),

		// action params
		ACTION_PARAM("action_param"),

		//panel_name
		CONFIG_PANEL("config_panel"),

		WIFI_SSID("wifi_ssid"),
		WIFI_STRENGTH("wifi_strength"),
		WIRELESS_CARRIER("wireless_carrier"),

		MERIDIAN_BLUETOOTH("meridian_bluetooth"),
		MERIDIAN_CURRENT_LOCATION("meridian_current_location"),
		MERIDIAN_PREVIOUS_LOCATION("meridian_previous_location"),
		MERIDIAN_LOCATION_TYPE("meridian_location_type"),

		CONNECTION_FAILURE_TYPE("connection_failure_type"),

		USER_RESPONSE_CODE( "user_response_code" ),

		PROBLEM_TYPE( "problem_type" ),
		PROBLEM_REPORT_DELIVERY( "problem_report_delivery" ),
		WHICH_DEPARTMENT( "which_department" ),

		EXPLORE_ORIGIN( "origin" ),
		EXPLORE_DESTINATION( "destination" ),
		EXPLORE_ROUTES( "routes" ),
		EXPLORE_STATUS( "status" ),

		NAVIGATION_TRAVEL_MODE( "travel_mode" ),
		NAVIGATION_ORIGIN( "origin" ),
		NAVIGATION_DESTINATION( "destination" ),
		NAVIGATION_ROUTES( "routes" ),
		NAVIGATION_STATUS( "status" ),

		MENU_ITEM("menu_item"),

		CHECKLIST_ITEM("checklist_item"),
		PROMO_URL("promo_url"),

		ACTION_NAME("action_name"),
		ACTION_PARAMS("action_params"),

		AROUNDME_LOCATION_TYPE("arroundme_location_type"),
		AROUNDME_RESTROOMS("arroundme_restrooms"),
		AROUNDME_RESTAURANTS("arroundme_restaurants"),
		AROUNDME_POIS("arroundme_pois"),

		SDK_NAME("sdk_name"),
		SDK_DETAIL("sdk_detail"),

		ORDER_UUID("order_uuid"),
		GUEST("guest"),

		MEETUP_UUID("meetup_uuid"),
		DESTINATION("destination"),
		MEETUP_STATUS("meetup_status"),
		ACCEPTED("accepted"),
		REJECTED("rejected"),

		;

		private final String label;

		Properties(String label)
		{
			this.label = label;
		}

		public String getLabel()
		{
			return this.label;
		}
	};
	
	/**
	 * Opened, written and closed on the handler thread. start() also reads it on the caller's
	 * thread, as a guard.
	 */
	private Socket m_Socket = null;
	/**
	 * Created in activate(). deactivate() sets it to null, and that also tells deactivate()
	 * whether shutdown is still pending.
	 */
	private HandlerThread m_HandlerThread = null;
	private Handler m_Handler = null;
	/**
	 * Durable queue of records not yet delivered. It is created in the constructor and keeps its
	 * rows across socket failures.
	 */
	private DataStore m_List = null;
	/**
	 * Client and venue stay -1 until setVenue() runs. They are written unquoted with %d.
	 */
	private int m_Client = -1;
	private int m_Venue = -1;
	private String m_VenueId = "";

	public Analytics(Context context)
	{
		super(context);
		// SQLiteOpenHelper opens the database only on the first getWritableDatabase() call, so
		// building the store here does no disk work yet.
		m_List = new DataStore(getContext());
	}

	/**
	 * The thread is started before getLooper(), which waits until the looper is ready. The
	 * environment listener is registered last, so a status change that calls start() finds the
	 * handler already in place.
	 */
	public void activate()
	{
		super.activate();
		m_HandlerThread = new HandlerThread("splunk-thread");
		m_HandlerThread.start();
		m_Handler = new Handler(m_HandlerThread.getLooper());
		Environments.getInstance().addListener(m_EnvironmentsListener);
	}

	/**
	 * removeCallbacksAndMessages() drops queueData() runnables that have not run yet, and records
	 * that only existed in those runnables are never stored. The final runnable closes the socket
	 * and quits the looper on the handler thread itself, so no sendQueue() write is in progress
	 * when the socket closes. Any start() or send() after this finds a null handler.
	 */
	public void deactivate()
	{
		super.deactivate();
		Environments.getInstance().removeListener(m_EnvironmentsListener);
		m_List.close();
		if (m_HandlerThread != null)
		{
			// A local copy is needed because the field is set to null before the posted runnable
			// runs.
			final HandlerThread thread = m_HandlerThread;
			m_HandlerThread = null;
			m_Handler.removeCallbacksAndMessages(null);
			m_Handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					closeSocket();
					thread.quit();
				}
			});
			m_Handler = null;
		}
	}

	/**
	 * The field is set to null even when close() throws, so the next sendQueue() opens a fresh
	 * connection.
	 */
	private void closeSocket()
	{
		if (m_Socket != null)
		{
			try
			{
				m_Socket.close();
			}
			catch (IOException e)
			{
				CyneTorLog.d(this, e.toString());
			}
			m_Socket = null;
		}
	}
	
	/**
	 * A null venueId is stored as "". VENUE_ID is then written as "" and getGps() falls back to
	 * "unknown".
	 */
	public void setVenue(int client, int venue, String venueId)
	{
		m_Client = client;
		m_Venue = venue;
		m_VenueId = venueId == null ? "" : venueId;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		start();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * start() posts only while the status reads Unknown. Setting Loading first, on the caller's
	 * thread, stops repeated calls from posting a second initial connect. After a failure,
	 * reconnection happens through the sendQueue() call made for each queued record.
	 */
	public void start()
	{
		if (getStatus() == Status.Unknown 
			&& m_Socket == null 
			&& canStart())
		{
			setStatus(Status.Loading);
			m_Handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs a drain with no new record, so rows left over from an earlier run are
					// delivered as soon as a connection exists.
					sendQueue();
				}
			});
		}
	}
	
	/**
	 * Same host and port test that sendQueue() applies before connecting. When it fails, records
	 * still collect in the store until a later environment change makes it pass.
	 */
	public boolean canStart()
	{
		Environments.Environment env = Environments.getInstance().getEnvironment();
		return (env != null 
			&& env.getSplunkHost() != null
			&& env.getSplunkHost().length() > 0
			&& env.getSplunkPort() > 0);
	
	}
	
	public void pause()
	{
		
	}
	
	public void resume()
	{
		
	}
	
	public void exit()
	{
		
	}
	
	/**
	 * Passes a null property array, which send() skips.
	 */
	public void send(Categories category, Actions action)
	{
		send(category, action, null);
	}
	
	/**
	 * Ignores null and repeats of the current page. For example, "Home" then "Menu" sends
	 * page_name "Menu" with previous_page_name "Home". Sending "Menu" again produces nothing.
	 */
	public void sendLyfecyclePageView(String page)
	{
		if (page != null && !page.equals(m_PageName))
		{
			CyneTorLog.d(this, "new:" + page + " previous:" + m_PageName);
			send(Categories.LIFECYCLE, Actions.PAGE_VIEW, new Property[]{
					new Property(Properties.PAGE_NAME, page),
					new Property(Properties.PREVIOUS_PAGE_NAME, m_PageName),
			});
			// Updated after send(), so that record's Current_Page still holds the old page ("Home"
			// in the example above).
			m_PageName = page;
		}
	}
	
	/**
	 * Any network type other than mobile or Wi-Fi gives an empty string.
	 */
	private String getConnectionType()
	{
		String value = "";
		switch (Connectivity.getInstance().getNetworkType())
		{
			case ConnectivityManager.TYPE_MOBILE: 
				value = "mobile";
				break;
			case ConnectivityManager.TYPE_WIFI: 
				value = "wifi";
				break;
		}
		return value;
	}
	
	/**
	 * Returns "not_supported" when Bluetooth LE is not supported. Otherwise it reports whether the
	 * radio is on.
	 */
	private String getBluetoothValue()
	{
		return (!Device.Bluetooth.isBluetoothLESupported() ? "not_supported" : 
			(Device.Bluetooth.isBluetoothOn()  ? "powered_on" : "powered_off"));
	}

	/**
	 * registerReceiver with a null receiver returns the last sticky battery broadcast without
	 * registering anything. Level over scale gives a fraction: 45 of 100 becomes "0.450000".
	 * send() writes this value unquoted.
	 */
	private String batterylevel()
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = getContext().registerReceiver(null, ifilter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		return String.format("%f", (float) level  / (float) scale);
	}
	
	private String getCurrentLocation()
	{
		MeridianLocation meridianLocation = Meridian.getInstance().getLastLocation();
		return getLocationParam(meridianLocation);
	}

	/**
	 * Joins x,y, the parent map id, the map id and an ISO 8601 timestamp with commas. Missing
	 * parts are left out entirely, so field positions shift. Example: point (12.5, 3) on map "m1"
	 * with no parent and no timestamp gives "12.500000,3.000000,m1," with a trailing comma. A null
	 * location gives "".
	 */
	public static String getLocationParam(MeridianLocation meridianLocation)
	{
		StringBuilder value = new StringBuilder("");
		if (meridianLocation != null)
		{
			PointF point = meridianLocation.getPoint();
			if (point != null)
			{
				value.append(String.format("%f,%f,", point.x, point.y));
			}
			EditorKey map = meridianLocation.getMap();
			if (map != null)
			{
				if (map.getParent() != null)
					value.append(String.format("%s,", map.getParent().getId()));
				value.append(String.format("%s,", map.getId()));
			}
			Date locDate = meridianLocation.getTimestamp();
			if (locDate != null)
			{
				Calendar date = GregorianCalendar.getInstance();
				date.setTimeInMillis(locDate.getTime());
				value.append(ISO8601.fromCalendar(date));
			}
		}
		return value.toString();
	}
	
	/**
	 * Reads getLocation(), whereas getCurrentLocation() uses getLastLocation(). poi_id is always
	 * "unknown" here. A map "m1" gives "{map_id:m1|poi_id:unknown}". A null or empty id keeps
	 * "unknown".
	 */
	private String getLocationType()
	{		
		String map_id = "unknown";
		String poi_id = "unknown";
		
		if (Meridian.getInstance() != null && Meridian.getInstance().getLocation() != null
			&& Meridian.getInstance().getLocation().getMap() != null)
		{
			map_id = Meridian.getInstance().getLocation().getMap().getId();
			if (map_id == null || map_id.isEmpty())
			{
				map_id = "unknown";
			}
		}
				
		return String.format("{map_id:%s|poi_id:%s}", map_id, poi_id);
	}
	
	/**
	 * gps_venue_id is filled only when a location exists and the venue id is not empty. With a
	 * location but no venue: "{lat:40.1|lon:-75.2|gps_venue_id:unknown}".
	 */
	private String getGps()
	{
		android.location.Location loc = Navigation.Data.getInstance().getLocation();

		String lat = "unknown";
		String lon = "unknown";
		String gpsVenueId = "unknown";

		if (loc != null)
		{
			lat = String.valueOf(loc.getLatitude());
			lon = String.valueOf(loc.getLongitude());
			if (m_VenueId != null && m_VenueId.length() > 0)
			{
				gpsVenueId = m_VenueId;
			}
		}

		return String.format("{lat:%s|lon:%s|gps_venue_id:%s}", lat, lon, gpsVenueId);
	}
	
	private String getAppUsageLocation()
	{
		return EventActivity.getInstance() != null ? EventActivity.getInstance().getStatusText() : "";
	}

	/**
	 * Prefers the live seat and falls back to the JSON saved under "stadium_seat". Both paths
	 * write level,section,row,seat,aisle,aisleUuid. The result is "" when neither source has a
	 * seat.
	 */
	private String getCurrentSeat() 
	{
		StringBuilder value = new StringBuilder("");
		if (Stadium.getInstance() != null && Stadium.getInstance().getSeat() != null)
		{
			Seat seat = Stadium.getInstance().getSeat();
			value.append(String.format("%s,", seat.getLevel()));
			value.append(String.format("%s,", seat.getSection()));
			value.append(String.format("%s,", seat.getRow()));
			value.append(String.format("%s,", seat.getSeat()));
			value.append(String.format("%s,", seat.getAisle()));
			value.append(String.format("%s", seat.getAisleUuid()));
		}
		else
		{
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			Seat seat = Seat.fromJSONString(myPrefs.getString("stadium_seat", null));
			if (seat != null)
			{
				value.append(String.format("%s,", seat.getLevel()));
				value.append(String.format("%s,", seat.getSection()));
				value.append(String.format("%s,", seat.getRow()));
				value.append(String.format("%s,", seat.getSeat()));
				value.append(String.format("%s,", seat.getAisle()));
				value.append(String.format("%s", seat.getAisleUuid()));
			}
		}
		return value.toString();
	}
	
	/**
	 * Falls back to the stored "user_uuid" preference. The result can still be null, which send()
	 * formats as the text "null" inside quotes.
	 */
	private String getUserId()
	{
		String user_uuid = null;
		user_uuid = User.getInstance().getUserUUID();
		if (user_uuid == null)
		{
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			user_uuid = myPrefs.getString("user_uuid", null);
		}
		return user_uuid;
	}
	
	/**
	 * An empty or null version is reported as "Dev".
	 */
	private String getVersion()
	{
		String version = Settings.getInstance().getApplicationVersion();
		if (version == null || version.length() == 0)
		{
			version = "Dev";
		}
		return version;
	}
	
	/**
	 * Returns the first non-loopback IPv4 address in the interface enumeration order. It returns
	 * null when there is none or any exception occurs, and the record then shows "null".
	 */
	private String getIpAddress()
	{
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address))
					{
						return inetAddress.getHostAddress();
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	private String getDeviceName()
	{
		return Settings.getInstance().getDeviceName();
	}
	
	private String getDeviceMacAddress()
	{
		return Settings.getInstance().getDeviceMacAddress();
	}
	
	/**
	 * Notifications count as enabled only when a non-empty registration id exists.
	 */
	private boolean getNotificationsEnabled()
	{
		String gcmregid = User.getInstance().getGCMRegId();
		return gcmregid != null && gcmregid.length() > 0;
	}
	
	/**
	 * Every value is read at call time on the caller's thread. Only the finished string is queued,
	 * so delayed delivery still reports the state as it was when the event happened.
	 */
	public void send(Categories category, Actions actionName, Property... properties) 
	{
		StringBuilder data = new StringBuilder(1024);
		
		// data
		data.append(ISO8601.now());
		data.append('\n');
		
		for (FixedProperties p : FixedProperties.values())
		{
			String value = null;
			switch (p)
			{
				case CATEGORY:
					value = String.format("\"%s\"", category.getLabel());
					break;
				case ACTION_NAME:
					value = String.format("\"%s\"", actionName.getLabel());
					break;
				case CURRENT_PAGE:
					value = String.format("\"%s\"", getPageName());
					break;
				case VN_APP_VERSION:
					value = String.format("\"%s\"", getVersion());
					break;
				case DEVICE_IP:
					value = String.format("\"%s\"", getIpAddress());
					break;
				case DEVICE_MODEL:
					value = String.format("\"%s\"", getDeviceName());
					break;
				case DEVICE_MAC_ADDRESS:
					value = String.format("\"%s\"", getDeviceMacAddress());
					break;
				case OS:
					value = "\"Android\"";
					break;
				case OS_VERSION:
					value = String.format("\"%s\"", android.os.Build.VERSION.RELEASE);
					break;
				case USER_ID:
					value = String.format("\"%s\"", getUserId());
					break;
				case LOCATION:	
					value = String.format("\"%s\"", getCurrentLocation());
					break;
				case LOCATION_TYPE:					
					value = String.format("\"%s\"", getLocationType());
					break;
				case APP_USAGE_LOCATION:					
					value = String.format("\"%s\"", getAppUsageLocation());
					break;
				case SEAT:					
					value = String.format("\"%s\"", getCurrentSeat());
					break;
				case CONNECTION_TYPE:
					value = String.format("\"%s\"", getConnectionType());
					break;
				case BLUETOOTH:
					value = String.format("\"%s\"", getBluetoothValue());
					break;
				case BATTERY_LEVEL:
					// Left unquoted, unlike most values.
					value = batterylevel();
					break;
				case NOTIFICATIONS:
					value = String.format("\"%s\"", getNotificationsEnabled() ? "1" : "0");
					break;
				case LOCATION_SERVCIES:
					// Produces the literal quoted text "services: enabled;" or "services:
					// disabled;".
					value = String.format("\"services: %s;\"", Device.Location.isLocationServicesOn() ? "enabled" : "disabled");
					break;
				case CLIENT:
					value = String.format("%d", m_Client);
					break;
				case VENUE:
					value = String.format("%d", m_Venue);
					break;
				case VENUE_ID:
					value = String.format("\"%s\"", m_VenueId);
					break;
				case GPS:
					value = String.format("\"%s\"", getGps());
					break;
			}			
			// A null value becomes empty. For example, the category line reads
			// Category="Lifecycle".
			data.append(String.format("%s=%s\n", p.getLabel(), value != null ? value : ""));
		}
		
		// properties
		if (properties != null)
		{
			for (Property prop : properties)
			{
				data.append(prop.toString());
			}
		}
		
		// send
		queueData(data.toString());
	}

	
	/**
	 * Runs only on the handler thread, from start() or queueData(), so socket and store access
	 * never overlap.
	 */
	private void sendQueue()
	{
		if (m_Socket == null)
		{
			try
			{
				Environments.Environment env = Environments.getInstance().getEnvironment();
				if (env != null 
					&& env.getSplunkHost() != null
					&& env.getSplunkHost().length() > 0
					&& env.getSplunkPort() > 0)
				{
					// The default SSL factory connects at creation. Status becomes Succeeded once
					// the socket exists.
					m_Socket = SSLSocketFactory.getDefault().createSocket(env.getSplunkHost(), env.getSplunkPort());
					setStatus(Status.Succeeded);
				}
			}
			catch (Exception e)
			{
				CyneTorLog.d(this, e.toString());
				setStatus(Status.Failed);
			}
		}
		if (m_Socket != null)
		{
			try
			{
				// Each pass re-queries the first stored row. A row is deleted only after its write
				// and flush succeed, so a row whose write fails stays stored and is sent again
				// later. The loop ends when next() returns null.
				for (DataStore.Data value = m_List.next(); value != null; value = m_List.next())
				{
					OutputStream os = m_Socket.getOutputStream();
					os.write(value.getValue().getBytes("UTF-8"));
					os.flush();
					m_List.delete(value);
				}
			}
			catch (IOException e)
			{
				// Closing the socket lets the next queueData() or start() reconnect. Remaining
				// rows stay stored.
				closeSocket();
				setStatus(Status.Failed);
				CyneTorLog.d(this, e.toString());
			}
		}
	}
	
	/**
	 * Storing and draining happen together on the handler thread, so every new record also
	 * triggers a delivery attempt and, if the socket is gone, a reconnect.
	 */
	private void queueData(final String data)
	{
		m_Handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				m_List.add(data);
				sendQueue();
			}
		});
		
	}
	
	/**
	 * The value is formatted once, at construction, and toString() writes it as one "key=value"
	 * line.
	 */
	public static class Property
	{
		Properties m_Key;
		String m_Value;
		
		public Property(Properties key, String value)
		{
			m_Key = key;
			// String values are quoted. For ACTION_PARAM and CONFIG_PANEL, double quotes inside
			// the value are replaced with '|' so they cannot end the quoted value: a"b becomes
			// "a|b". A null string becomes "null" in quotes.
			m_Value = String.format("\"%s\"", m_Key == Properties.ACTION_PARAM || m_Key == Properties.CONFIG_PANEL ? value != null ? value.replace('\"', '|') : value : value);
		}
		
		public Property(Properties key, int value)
		{
			m_Key = key;
			m_Value = String.format("%d", value);
		}
		
		/**
		 * Doubles use %f with six decimals, so 2.5 becomes 2.500000, unquoted.
		 */
		public Property(Properties key, double value)
		{
			m_Key = key;
			m_Value = String.format("%f", value);
		}
		
		public String toString()
		{
			return String.format("%s=%s\n", m_Key.getLabel(), m_Value);
		}
	}
	
	/**
	 * When the environment changes, start() runs again, so connecting begins as soon as a host and
	 * port become available.
	 */
	Listener m_EnvironmentsListener = new Listener()
	{
		@Override
		public void onStatusChanged()
		{
			start();
		}
	};
	
	/**
	 * A single-column table of pending records. SQLite's implicit ROWID serves as each record's id
	 * for deletion.
	 */
	private static class DataStore extends SQLiteOpenHelper
	{
		public static final String TABLE = "splunk";
		public static final String COLUMN = "data";
		private static final String DATABASE_NAME = "splunk.db";
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_CREATE = "create table " + TABLE + "(" + COLUMN + " text not null);";
		/**
		 * ROWID is listed first, so next() reads the id at cursor index 0 and the text at index 1.
		 */
		private static final String[] allColumns = { "ROWID", COLUMN };
		
		static class Data
		{
			private long m_Id;
			private String m_Value;
			
			public Data(long id, String value)
			{
				m_Id = id;
				m_Value = value;
			}
			
			public long getId()
			{
				return m_Id;
			}
			
			public String getValue()
			{
				return m_Value;
			}
		}
		
		public DataStore(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		/**
		 * Creation errors are logged and swallowed. The table may then be missing, and later add()
		 * calls fail in their own catch.
		 */
		@Override
		public void onCreate(SQLiteDatabase database)
		{
			try
			{
				SQLiteInstrumentation.execSQL(database, DATABASE_CREATE);
			}
			catch (Exception e)
			{
				CyneTorLog.d(this, "Error occured on SQLiteDatabase create operation");
			}
		}

		/**
		 * A version change drops every queued record.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			SQLiteInstrumentation.execSQL(db,"DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
		
		/**
		 * An insert failure is logged and that record is lost. It is never retried.
		 */
		public void add(String data)
		{
			ContentValues values = new ContentValues();
			values.put(COLUMN, data);

			// Insert the new row
			try
			{
				SQLiteDatabase database = this.getWritableDatabase();
				SQLiteInstrumentation.insert(database, TABLE, null, values);
			}
			catch (Exception e)
			{
				CyneTorLog.d(this, "Error occured on SQLiteDatabase create operation");
			}


		}
		
		/**
		 * Deletes by ROWID, so only the row that was just sent is removed.
		 */
		public void delete(Data data)
		{
			SQLiteDatabase database = this.getWritableDatabase();
			String where = "ROWID = " + data.getId();
			SQLiteInstrumentation.delete(database, TABLE, where, null);
		}
		
		/**
		 * The query has no selection or ordering, and the first row the cursor returns is taken.
		 * It returns null for an empty table or any exception, and either case ends the drain
		 * loop.
		 */
		public Data next()
		{
			Data value = null;
			
			Cursor cursor = null;
			
			try
			{
				SQLiteDatabase database = this.getWritableDatabase();
				cursor = SQLiteInstrumentation.query(database,
						DataStore.TABLE,
						allColumns,
						null,
						null,
						null,
						null,
						null);

				// On an empty result, moveToFirst() leaves the cursor past the end, so no Data
				// object is built.
				cursor.moveToFirst();
				if (!cursor.isAfterLast())
				{
					value = new Data(
							cursor.getLong(0),
							cursor.getString(1));
				}
			}
			catch (Exception e)
			{

			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}
			
			
			
			return value;
		}
	}
}
