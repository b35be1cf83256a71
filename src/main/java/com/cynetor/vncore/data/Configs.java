/*
 * Keeps the app's UI configuration as a process-wide singleton. The configuration is fetched as
 * JSON per map id from the environment's UI config host and parsed into a Config of feature flags,
 * image specs, content maps and stand settings. loadConfig builds the URL from getMapId and
 * getSpecialMode and queues a Volley request. That request's parseNetworkResponse also saves the
 * raw JSON to Storage, and didLoadConfig installs the new Config, sets the status and notifies
 * listeners. initFromStorage restores the last saved JSON so a Config can exist before the network
 * answers; while active, location changes and game UI-config updates trigger reloads.
 */
package com.cynetor.vncore.data;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valrorio.meridian.location.MeridianLocation;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configs extends DataActivity {
	/***************************************************************************
	 * Singleton
	 */

	public static class Config {
		/**
		 * Every field is set once in the constructor; with null data all booleans stay false and
		 * strings stay null, unlike the per-key defaults used when data is present.
		 */
		private ConfigDescriptor descriptor;
		private boolean canAndroidPay;
		private boolean canMagicMoney;
		private boolean canMagicMoneyTransfer;
		private boolean canTransferMultiple;
		private boolean canRecommend;
		private boolean hasTicketScan;
		private boolean hasLoyaltyCard;
		private boolean hasTicketCard;
		private boolean hasParkingCard;
		private boolean hasFoodAndDrinkCard;
		private boolean hasMerchCard;
		private boolean hasMenuPanel;
		private boolean hasTabBar;
		private boolean hasGameDayPanel;
		private boolean hasGeoBlockGameCenter;
		private boolean hasLightShow;
		private boolean shouldShowCCZip;
		private String titleBackColor;
		private String titleForeColor;
		private String contentBaseUrl;
		private String reactBaseJS;

		private Map<String, ConfigImageSpec> contentImages = new HashMap<>();
		private Map<String, ConfigImageSpec> orderImages = new HashMap<>();
		private Map<String, Object> contentString = new HashMap<>();
		private Map<String, Object> contentBasePanel = new HashMap<>();
		private Map<String, Object> contentPanels = new HashMap<>();
		private Map<String, Object> contentMessages = new HashMap<>();
		private Map<String, Object> cards = new HashMap<>();
		private JSONObject tabBar;
		private StandSettings standSettings;

		/**
		 * Missing keys fall back per flag: can_android_pay, can_magic_money, can_transfer_multiple
		 * and can_recommend default to false, and every other flag defaults to true; absent
		 * strings become empty via optString.
		 */
		public Config(JSONObject data) {
			if (data != null) {
				descriptor = new ConfigDescriptor(data.optJSONObject("@descriptor"));

				canAndroidPay = data.optBoolean("can_android_pay", false);
				canMagicMoney = data.optBoolean("can_magic_money", false);
				canMagicMoneyTransfer = data.optBoolean("can_magic_money_transfer", true);
				canTransferMultiple = data.optBoolean("can_transfer_multiple", false);
				canRecommend = data.optBoolean("can_recommend", false);
				hasTicketScan = data.optBoolean("can_scan", true);
				hasLoyaltyCard = data.optBoolean("has_loyalty_card", true);
				hasTicketCard = data.optBoolean("has_ticket_card", true);
				hasParkingCard = data.optBoolean("has_parking_card", true);
				hasFoodAndDrinkCard = data.optBoolean("has_food_card", true);
				hasMerchCard = data.optBoolean("has_merchandise_card", true);
				hasMenuPanel = data.optBoolean("has_menu_panel", true);
				hasTabBar = data.optBoolean("has_tab_bar", true);
				hasGameDayPanel = data.optBoolean("has_gameday_panel", true);
				hasGeoBlockGameCenter = data.optBoolean("geo_block_gamecenter", true);
				hasLightShow = data.optBoolean("has_lightshow", true);
				shouldShowCCZip = data.optBoolean("show_cc_zip", true);
				titleBackColor = data.optString("title_backcolor");
				titleForeColor = data.optString("title_forecolor");
				contentBaseUrl = data.optString("content_base_url");

				// Only the first element of the react_base_js array is kept; if the key holds a
				// non-array value, reactBaseJS becomes null.
				if (data.has("react_base_js")) {
					JSONArray js = data.optJSONArray("react_base_js");
					reactBaseJS = (js != null) ? js.optString(0) : null;
				}

				// Load order images
				optOrderImages(data);

				// Load content images
				Map<String, Object> imagesData = Utils.JSON.optMap(data, "content_images");
				// Entries that are not JSON objects are skipped, so contentImages holds only
				// parsed ConfigImageSpec values keyed by image name.
				Set<String> keys = imagesData.keySet();
				for (String key : keys) {
					Object imageData = imagesData.get(key);
					if (imageData != null && imageData instanceof JSONObject) {
						ConfigImageSpec cis = new ConfigImageSpec((JSONObject) imageData);
						contentImages.put(key, cis);
					}
				}

				// Load content strings
				contentString = Utils.JSON.optMap(data, "content_strings");

				// Load content base panel items
				contentBasePanel = Utils.JSON.optMap(data, "content_base_panel");

				// Load content panels
				contentPanels = Utils.JSON.optMap(data, "content_panels");

				// Load content messages
				contentMessages = Utils.JSON.optMap(data, "content_components");

				// Load cards
				cards = Utils.JSON.optMap(data, "cards");

				// Load Tab Bar items
				tabBar = data.optJSONObject("tabbar");

				// load stand settings
				standSettings = new StandSettings(data.optJSONObject("stand_settings"));
			}
		}

		public ConfigDescriptor getDescriptor() {
			return descriptor;
		}

		public boolean isCanAndroidPay() {
			return canAndroidPay;
		}

		public boolean isCanMagicMoney() {
			return canMagicMoney;
		}

		public boolean isCanMagicMoneyTransfer() { return canMagicMoneyTransfer; }

		public boolean isCanTransferMultiple() { return canTransferMultiple; }

		public boolean isCanRecommend() {
			return canRecommend;
		}

		public boolean isHasTicketScan() {
			return hasTicketScan;
		}

		public boolean isHasTicketCard() {
			return hasTicketCard;
		}

		public boolean isHasParkingCard() {
			return hasParkingCard;
		}

		public boolean isHasFoodAndDrinkCard(){
			return hasFoodAndDrinkCard;
		}

		public boolean isHasMerchCard(){
			return hasMerchCard;
		}

		public boolean hasOrdersCard() {
			return hasFoodAndDrinkCard || hasMerchCard;
		}

		public boolean isHasLoyaltyCard() {
			return hasLoyaltyCard;
		}

		public boolean isHasMenuPanel() {
			return hasMenuPanel;
		}

		public boolean isHasTabBar() { return hasTabBar; }

		public boolean isHasGameDayPanel() {
			return hasGameDayPanel;
		}

		public boolean geoBlockGameCenter() {
			return hasGeoBlockGameCenter;
		}

		public boolean isHasLightShow() {
			return hasLightShow;
		}

		public boolean shouldShowCCZip() {
			return shouldShowCCZip;
		}

		public String getTitleBackColor() {
			return titleBackColor;
		}

		public String getTitleForeColor() {
			return titleForeColor;
		}

		public String getContentBaseUrl() {
			return contentBaseUrl;
		}

		public String getReactBaseJS() {
			return reactBaseJS;
		}

		public StandSettings getStandSettings() { return standSettings; }

		/**
		 * Returns null both when the item is absent and when it exists but is not a JSON object;
		 * getContentPanel, getContentMessage and getCard use the same rule on their own maps.
		 */
		public JSONObject getContentBasePanelItem(String item) {
			if (contentBasePanel != null) {
				Object contentPanelData = contentBasePanel.get(item);
				if (contentPanelData != null && contentPanelData instanceof JSONObject) {
					return (JSONObject) contentPanelData;
				}
			}
			return null;
		}

		public JSONObject getContentPanel(String panelName) {
			if (contentPanels != null) {
				Object contentPanelData = contentPanels.get(panelName);
				if (contentPanelData != null && contentPanelData instanceof JSONObject) {
					return (JSONObject) contentPanelData;
				}
			}
			return null;
		}

		public JSONObject getContentMessage(String messageName) {
			if (contentMessages != null) {
				Object contentMessageData = contentMessages.get(messageName);
				if (contentMessageData != null && contentMessageData instanceof JSONObject) {
					return (JSONObject) contentMessageData;
				}
			}
			return null;
		}

		public JSONObject getCard(String cardName) {
			if (cards != null) {
				Object cardData = cards.get(cardName);
				if (cardData != null && cardData instanceof JSONObject) {
					return (JSONObject) cardData;
				}
			}
			return null;
		}

		/**
		 * Reads the pre-parsed map, so a name whose JSON value was not an object also yields null.
		 */
		public ConfigImageSpec getImageSpec(String imageName) {
			return contentImages.get(imageName);
		}

		/**
		 * Values are cast to String, so a non-string entry under content_strings, such as a number
		 * or nested object, throws ClassCastException instead of returning null.
		 */
		public String getContentString(String key) {
			return contentString != null ? (String) contentString.get(key) : null;
		}

		/**
		 * Only a missing or null value falls back to defaultValue; any string present is returned
		 * unchanged.
		 */
		public String getContentString(String key, String defaultValue) {
			String value = getContentString(key);
			if (value == null) {
				value = defaultValue;
			}
			return value;
		}

		/**
		 * A relative path such as "img/a.png" has no protocol, so new URL throws
		 * MalformedURLException and the catch returns contentBaseUrl + "img/a.png". A URL with a
		 * protocol parses and is returned as is. Because optString leaves contentBaseUrl empty
		 * rather than null when the key is missing, a relative path then comes back unchanged;
		 * only a null entryUrl yields null.
		 */
		public String getConfigEntryUrl(String entryUrl) {
			try {
				// Try making an absolute URL
				URL absoluteUrl = (entryUrl != null) ? new URL(entryUrl) : null;
				if (absoluteUrl != null && absoluteUrl.getHost() != null) {
					// The entryUrl was already an absolute URL
					return entryUrl;
				} else if (contentBaseUrl != null && entryUrl != null) {
					// Prepend the configuration base URL
					return String.format("%s%s", contentBaseUrl, entryUrl);
				}
			} catch (MalformedURLException e) {
				if (contentBaseUrl != null && entryUrl != null) {
					// Prepend the configuration base URL
					return String.format("%s%s", contentBaseUrl, entryUrl);
				}
			}
			return null;
		}

		public JSONObject getTabBar() {
			return tabBar;
		}

		/**
		 * Called by the constructor; fills orderImages keyed by the order state that
		 * getOrderStateImage looks up, skipping non-object values. A later call adds or overwrites
		 * entries rather than replacing the map.
		 */
		public void optOrderImages(JSONObject data){
			Map<String, Object> imagesData = Utils.JSON.optMap(data, "my_orders_detail_images");
			Set<String> keys = imagesData.keySet();
			for (String key : keys) {
				Object imageData = imagesData.get(key);
				if(imageData != null && imageData instanceof JSONObject){
					ConfigImageSpec cis = new ConfigImageSpec((JSONObject) imageData);
					orderImages.put(key, cis);
				}
			}
		}

		public ConfigImageSpec getOrderStateImage(String state){
			return orderImages.get(state);
		}
	}

	/**
	 * Wraps one image entry: the raw JSON, a url that may be relative and is resolved by
	 * getAbsoluteUrl, and a height ratio derived from size-ratio.
	 */
	public static class ConfigImageSpec {
		private String url;
		private double heightRatio;
		private JSONObject data;

		public ConfigImageSpec(JSONObject data) {
			this.data = data;

			if (data != null) {
				url = data.optString("url");

				// optDouble yields NaN for a missing key and NaN > 0 is false, so {"w": 2} falls
				// through to the width branch and gives 0.5, {"h": 1.5} gives 1.5, and with
				// neither positive the ratio stays 0.
				JSONObject sizeRatio = data.optJSONObject("size-ratio");
				if (sizeRatio != null) {
					double hRatio = sizeRatio.optDouble("h");
					if (hRatio > 0) {
						heightRatio = hRatio;
					} else {
						double wRatio = sizeRatio.optDouble("w");
						if (wRatio > 0) {
							heightRatio = 1 / wRatio;
						}
					}
				}
			}
		}

		/**
		 * Resolves against the current singleton's Config. It returns an empty string when Configs
		 * holds no config, and can return null when getConfigEntryUrl builds nothing.
		 */
		public String getAbsoluteUrl() {
			return Configs.getInstance().getConfig() != null ? Configs.getInstance().getConfig().getConfigEntryUrl(url) : "";
		}

		public double getHeightRatio() {
			return heightRatio;
		}

		public JSONObject getData() {
			return data;
		}
	}

	public static class ConfigDescriptor {
		private String name;
		private JSONObject conditions;

		public ConfigDescriptor(JSONObject data) {
			if (data != null) {
				name = Utils.JSON.optString(data, "name", null);
				conditions = data.optJSONObject("conditions");
			}
		}

		public String getName() {
			return name;
		}

		public JSONObject getConditions() {
			return conditions;
		}

		/**
		 * Returns false only when conditions contain an intro key and the first-launch intro is
		 * already complete; other keys, or no conditions, count as a match.
		 */
		private boolean matchesConditions() {
			if (conditions != null) {
				// Check the intro status
				Iterator<?> keys = conditions.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					if (key.equals("intro")) {
						if (Settings.getInstance().isFirstLaunchIntroComplete())
							return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * All three flags default to false, both for missing keys and for a null stand_settings
	 * object.
	 */
	public static class StandSettings {
		private boolean usesSeatLocation;
		private boolean usesMeridianLocation;
		private boolean hasShortLongLines;

		public StandSettings(JSONObject data) {
			if (data != null) {
				usesSeatLocation = Utils.JSON.optBoolean(data, "uses_seat_location", false);
				usesMeridianLocation = Utils.JSON.optBoolean(data, "uses_meridian_location", false);
				hasShortLongLines = Utils.JSON.optBoolean(data, "has_short_long_lines", false);
			}
		}

		public boolean isUsesSeatLocation() {
			return usesSeatLocation;
		}

		public boolean isUsesMeridianLocation() {
			return usesMeridianLocation;
		}

		public boolean isHasShortLongLines() {
			return hasShortLongLines;
		}
	}

	/**
	 * Each initInstance call replaces this and clearInstance nulls it, so getInstance returns null
	 * before initialisation or after clearing; the replaced instance is not deactivated here.
	 */
	protected static Configs g_Instance = null;

	public static Configs initInstance(Context context) {
		g_Instance = new Configs(context);
		return g_Instance;
	}

	public static Configs initInstance(Context context, String configName) {
		g_Instance = new Configs(context, configName);
		return g_Instance;
	}

	public static void clearInstance() {
		g_Instance = null;
	}

	public static Configs getInstance() {
		return g_Instance;
	}

	/**
	 * Names Configs.Listener as the listener type for the base class; onConfigsUpdated, which
	 * didLoadConfig notifies by name, is declared there.
	 */
	@Override
	protected Class<Configs.Listener> getListenerClass() {
		return Configs.Listener.class;
	}

	/***************************************************************************
	 * Data and Constructor
	 */

	private Config m_Config;
	/**
	 * Map id the held m_Config was loaded for. It is set only on a successful load and compared
	 * with the current map id to skip reloads on location change.
	 */
	private String m_ConfigParam;
	/**
	 * Fixed name from initInstance(context, configName); when set, getMapId always returns it and
	 * ignores location.
	 */
	private String m_ConfigName;
	/**
	 * In-flight request or null; used to skip duplicate loads for the same map, and cancelled on
	 * clear or when the map changes.
	 */
	private UIConfigResponse.Request m_Request;
  private CacheRequest cacheRequest;

	private Configs(Context context) {
		super(context);
	}

	private Configs(Context context, String configName) {
		this(context);
		if (configName != null && configName.length() > 0)
			m_ConfigName = configName;
	}

	/***************************************************************************
	 * Data Reference Accessors
	 */

	public Config getConfig() {
		return m_Config;
	}

	/***************************************************************************
	 * Lifecycle
	 */

	@Override
	public void activate() {
		super.activate();

		// Listeners are registered only if those singletons already exist; an instance created
		// after activation is not observed.
		if (Meridian.getInstance() != null)
			Meridian.getInstance().addListener(m_MeridianListener);
		if (Game.getInstance() != null)
			Game.getInstance().addListener(m_GameListener);
	}

	@Override
	public void deactivate() {
		super.deactivate();

		if (Meridian.getInstance() != null)
			Meridian.getInstance().removeListener(m_MeridianListener);
		if (Game.getInstance() != null)
			Game.getInstance().removeListener(m_GameListener);
	}

	@Override
	public void initFromStorage() {
		super.initFromStorage();

		// Storage is read only when the base class has not already succeeded; success then means
		// the stored JSON parsed into a Config.
		if (!m_StorageSucceeded) {
			loadConfigFromStorage();
			m_StorageSucceeded = (m_Config != null);
		}
	}

	@Override
	public void initOnline(boolean onStartup) {
		super.initOnline(onStartup);

		// Fetches on startup only while the status is at most Initialized, so a load already in
		// progress or done is not repeated.
		if (onStartup && getStatus() <= Status.Initialized) {
			loadConfig();
		}
	}

	@Override
	public void refresh() {
		super.refresh();

		loadConfig();
	}

	@Override
	public void clear() {
		super.clear();

		// Cancelling keeps a late response from refilling the config being cleared, since Volley
		// does not deliver cancelled requests.
		if (m_Request != null) {
			m_Request.cancel();
			m_Request = null;
		}
		m_Config = null;
		m_ConfigParam = null;
	}

	@Override
	public void reload() {
		super.reload();
	}

	private Meridian.Listener m_MeridianListener = new Meridian.Listener() {
		@Override
		public void onLocationChanged() {
			if (needLoad()) {
				loadConfig();
			}
		}

		// Reloads unless the held config was loaded for the map id getMapId reports now, so every
		// location change before the first success triggers a load. With m_ConfigName set, that id
		// never changes, so after one success location changes do nothing.
		private boolean needLoad() {
			if (m_ConfigParam != null) {
				String currentMap = getMapId();
				if (Utils.Str.equals(currentMap, m_ConfigParam)) {
					return false;
				}
			}
			return true;
		}
	};

	protected Game.Listener m_GameListener = new Game.Listener() {
		@Override
		public void onUIConfigUpdated() {
			// Every game UI-config update forces a fetch, limited only by loadConfig's check for a
			// pending same-map request.
			loadConfig();
		}
	};

	private void loadConfigFromStorage() {
		Object configData = Storage.getInstance().getData(Storage.DataType.UI_CONFIG);
		// Reads the string parseNetworkResponse saved; unparseable JSON is logged and leaves
		// m_Config as it was.
		if (configData != null && configData instanceof String) {
			try {
				JSONObject object = JSONObjectInstrumentation.init((String) configData);
				m_Config = new Config(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void loadConfig() {
		String configHost = Environments.getInstance().getEnvironment().getUIConfigHost();
		// Without a UI config host nothing is queued and the status is left unchanged.
		if (configHost != null) {
			String mapId = getMapId();

			if (m_Request != null) {
				// A pending request for the same map id is kept and this call returns; one for
				// another map, or with a null id, is cancelled and replaced. Special mode is not
				// compared, so a mode change during a same-map request is not fetched.
				if (m_Request.m_MapId != null && mapId != null && m_Request.m_MapId.equals(mapId))
					return;
				else
					m_Request.cancel();
			}

			String specialModeValue = getSpecialMode();

			// For host "H/", map id "m1" and special mode "night" this gives
			// H/v4/android/location/m1/ui_config.json?special_mode=night; a null or empty mode
			// drops the query. Nothing is inserted between the host and "v4".
			String configUrl = String.format("%sv4/android/location/%s/ui_config.json%s",
					configHost,
							mapId,
							((specialModeValue != null && !specialModeValue.equals("")) ? "?special_mode="+ specialModeValue: ""));

			m_Request = new UIConfigResponse.Request(configUrl, new Response.Listener<UIConfigResponse>() {
				@Override
				public void onResponse(UIConfigResponse config) {
					didLoadConfig(config);
				}
			}, mapId, specialModeValue);
			Requests.getInstance().getQueue().add(m_Request);
			setStatus(Status.Loading);
		}
	}

	private void didLoadConfig(UIConfigResponse config) {
		Config cfg = null;
		String mapId = null;
		// Clearing m_Request first lets the next loadConfig start a new request. Errors also
		// arrive here, as a null config via deliverError.
		m_Request = null;

		if (config != null) {
			mapId = config.getMapId();
			// The requested map id and special mode are saved for any delivered response before
			// the code is checked; getSpecialMode reads the mode back on the next load.
			Settings.getInstance().setUIConfig(mapId);
			Settings.getInstance().setUIConfigSpecialModeValue(config.getSpecialMode());

			int response = config.getResponseCode();
			// 200, 201, 202 and 304 all accept the parsed Config; any other code, or a null
			// response, leaves cfg null.
			if (response == HttpURLConnection.HTTP_OK
							|| response == HttpURLConnection.HTTP_CREATED
							|| response == HttpURLConnection.HTTP_ACCEPTED) {
				cfg = config.getConfig();
			}
			else if (response == HttpURLConnection.HTTP_NOT_MODIFIED) {
				cfg = config.getConfig();
			}
		}

		if (cfg != null) {
			m_Config = cfg;
			m_ConfigParam = mapId;
			setStatus(Status.Succeeded);
			notifyListenersOnUiThread("onConfigsUpdated");
		} else {
			// A failed fetch reports Failed only when no earlier config exists, for example one
			// loaded from storage. Otherwise the old config stays, the status is Succeeded, and
			// listeners are not notified.
			setStatus((m_Config == null) ? Status.Failed : Status.Succeeded);
		}
	}

	/**
	 * Precedence is m_ConfigName, then the current location's map id, then the literal "unknown",
	 * so the result is never null. With no name and no location the URL targets
	 * location/unknown/ui_config.json.
	 */
	private String getMapId() {
		String result = null;

		if (result == null && m_ConfigName != null) {
			result = m_ConfigName;
		}

		MeridianLocation location = (Meridian.getInstance() != null ? Meridian.getInstance().getLocation() : null);

		if (result == null && location != null && location.getMap() != null) {
			result = location.getMap().getId();
		}

		if (result == null) {
			result = "unknown";
		}

		return result;
	}

	private String getSpecialMode() {
		// Prefers the mode last saved from a response, else the default mode from Settings; if
		// both are null, loadConfig omits the query.
		return (Settings.getInstance().UIConfigSpecialModeValue() != null) ? Settings.getInstance().UIConfigSpecialModeValue() : Settings.getInstance().getUIConfigDefaultMode();
	}

	/***************************************************************************
	 * Listener
	 */

	public static class Listener extends DataActivity.Listener {
		public void onConfigsUpdated() {
		}
	}

	/***************************************************************************
	 * Request
	 */

	private static class UIConfigResponse {
		private Config m_Config;
		private String m_MapId;
		private String m_SpecialMode;
		private int m_ResponseCode;

		public Config getConfig() {
			return m_Config;
		}

		public String getMapId() {
			return m_MapId;
		}

		public String getSpecialMode() {
			return m_SpecialMode;
		}

		public int getResponseCode() {
			return m_ResponseCode;
		}

		/**
		 * Copies map id and special mode from the originating request, so didLoadConfig records
		 * what was requested rather than the current values.
		 */
		private UIConfigResponse(Config config, NetworkResponse response, Request request) {
			m_Config = config;
			m_MapId = request.m_MapId;
			m_SpecialMode = request.m_SpecialMode;
			m_ResponseCode = response.statusCode;
		}

		private static class Request extends OAuthJsonRequest<UIConfigResponse> {
			private String m_MapId;
			private String m_SpecialMode;

			public Request(String url, Response.Listener<UIConfigResponse> listener, String mapId, String specialModeValue) {
				// Authenticated GET using the user's auth provider; no error listener is passed
				// because deliverError below reroutes failures.
				super(Method.GET, url, null, User.getInstance().getUserAuthProvider(), listener, null);
				m_MapId = mapId;
				m_SpecialMode = specialModeValue;
			}

			@Override
			public void deliverError(VolleyError error) {
				// Turns any network or parse error into a null response for the success listener,
				// which didLoadConfig treats as a failed load.
				deliverResponse(null);
			}

			@Override
			protected Response<UIConfigResponse> parseNetworkResponse(NetworkResponse response) {
				Response<UIConfigResponse> result;
				try {
					// The raw JSON is saved on the parsing thread before delivery, so storage
					// holds it even if the request is then cancelled or the response code is not
					// accepted. A null parse result skips saving but still builds a Config with
					// every field at its Java default.
					JSONObject configData = parseResponseJsonObject(response);
					if (configData != null) {
						Storage.getInstance().setData(Storage.DataType.UI_CONFIG, JSONObjectInstrumentation.toString(configData));
					}
					result = Response.success(new UIConfigResponse(new Config(configData), response, this), HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					result = Response.error(new ParseError(e));
				} catch (JSONException je) {
					result = Response.error(new ParseError(je));
				}
				return result;
			}
		}
	}

	/***************************************************************************
	 * CacheRequest
	 */

  private static class CacheRequest extends OAuthJsonRequest<String> {

    /**
     * Unauthenticated GET whose result is the response's JSON array turned back into a string;
     * errors become a null delivery, as in UIConfigResponse.Request.
     */
    public CacheRequest(String url, Response.Listener<String> listener) {
      super(Method.GET, url, null, null, listener, null);
    }

    @Override
    public void deliverError(VolleyError error) {
      deliverResponse(null);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
      Response<String> result;
      try {
        JSONArray json = parseResponseJsonArray(response);
        String jsonString = (!(json instanceof JSONArray)) ? json.toString() : JSONArrayInstrumentation.toString(json);
        result = Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
      } catch (UnsupportedEncodingException e) {
        result = Response.error(new ParseError(e));
      } catch (JSONException je) {
        result = Response.error(new ParseError(je));
      }
      return result;
    }
  }
}
