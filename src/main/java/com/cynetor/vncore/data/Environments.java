/*
 * Holds one app's remote configuration: a set of service hosts, URLs, keys and tuning values read
 * from a per-environment JSON file, plus client keys fetched as a separate encrypted file.
 * Environments is a process-wide instance that builds the config URL as
 * host/application/environment, sends both requests through the shared Volley queue and waits
 * until neither is pending. Each response is cached in Storage, and once both an Environment and
 * Keys are present the keys are copied into the Environment and its venue codes are passed to
 * Analytics. The status moves to Loading while requests are pending, then to Succeeded or Failed
 * depending on whether both objects are held.
 */
package com.cynetor.vncore.data;

import android.content.Context;
import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.Utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the current Environment and Keys and the requests that fetch them. The static URL helpers
 * read the shared instance, so initInstance must run before any request is built.
 */
public class Environments extends DataActivity {
    /**
     * Serializable so that Storage can cache it and restore it with loadFromStorage when the app
     * starts offline.
     */
    public static class Environment implements Serializable {
        /**
         * GET request for the environment JSON, built into an Environment named after the shared
         * instance's current environment name.
         */
        static public class Request extends OAuthJsonRequest<Environment> {
            public Request(Response.Listener<Environment> listener) {
                super(Method.GET, String.format("%s/%s", Environments.getAppConfigEnvUrl(), "environment.json"), null, listener, null);
            }

            /**
             * Lets the caller supply the full config URL instead of deriving it from the shared
             * instance.
             */
            public Request(String configUrl, Response.Listener<Environment> listener) {
                super(Method.GET, configUrl, null, listener, null);
            }

            /**
             * Turns every network or parse error into a null response, so the listener handles
             * success and failure in one place and must check for null.
             */
            public void deliverError(VolleyError error) {
                deliverResponse(null);
            }

            /**
             * Builds the Environment on the network thread. The name comes from the shared
             * instance at parse time, so a rename made while the request is in flight is the name
             * used.
             */
            @Override
            protected Response<Environment> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(
                            new Environment(
                                    Environments.getInstance().getEnvironmentName(),
                                    parseResponseJsonObject(response)
                            ),
                            HttpHeaderParser.parseCacheHeaders(response)
                    );
                }
                catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
                catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        }

        /**
         * Every field keeps its initial value when the constructor gets a null JSON object:
         * strings stay null and the codes and port stay -1.
         */
        protected String m_Name = null;
        protected String m_GameHost = null;
        protected String m_NotifyHost = null;
        protected String m_StadiumHost = null;
        protected String m_RuhendrixHost = null;
        protected String m_SecureRuhendrixHost = null;
        protected String m_LoyaltyHost = null;
        protected String m_UserHost = null;
        protected String m_UserLocationHost = null;
        protected String m_AccessHost = null;
        protected String m_ImageServerHost = null;
        protected String m_esClusterHost = null;
        protected String m_CanopyHost = null;
        protected String introModeName = null;

        protected String m_SecureUserHost = null;
        protected String m_SecureAccessHost = null;
        protected String m_SecureLoyaltyHost = null;

        protected String m_SplunkHost = null;
        /**
         * -1 means no port was configured.
         */
        protected int m_SplunkPort = -1;

        /**
         * Starts at -1, but the constructor falls back to 1 when a JSON object is given and has no
         * "venue_code" or "client_code".
         */
        protected int m_VenueCode = -1;
        protected int m_ClientCode = -1;
        protected String latestVersion = null;
        protected String m_RequiredVersion = null;
        protected String m_UpgradeButtonText = null;
        protected String skipButtonText = null;
        protected String m_PlayStoreUrl = null;
        protected String m_ExperienceUrl = null;
        protected String m_EventUrl = null;
        protected String m_EventsUrl = null;
        protected String m_LotsUrl = null;
        protected String m_PoiBaseUrl = null;
        protected String m_AppLinkBaseUrl = null;
        protected String m_MeridianAppKey = null;
        protected String m_MeridianMapKey = null;
        protected String m_OAuthConsumerKey = null;
        protected String m_OAuthConsumerSecret = null;
        protected String m_BraintreeKey = null;

        protected String m_VenueApiHost = null;
        protected String m_AppetizeAPIKey = null;
        protected String m_AppetizeAPIServer = null;
        protected boolean m_AppetizeIsStaging = false;

        /**
         * A null array accepts any package in checkPackageValidForEnvironment, while an empty
         * array accepts none.
         */
        protected String[] m_ValidPackages = null;
        /**
         * These tuning values are primitives, so with a null JSON object they stay 0, false or 0.0
         * instead of taking the constructor's fallbacks.
         */
        protected int m_BeaconThreshold;
        protected double m_SystemThreshold;
        protected int m_BeaconMaxAverageAge;
        protected boolean m_RouteAutoAdvanceEnabled;
        protected int m_UpdateDistance;
        protected int m_CrowsCheckTime;
        protected int m_BackgroundStaleTime;
        protected int m_HttpStale;
        protected int m_HttpStaleInVenue;
        protected int m_HttpTimeout;
        protected int m_HttpTimeoutInVenue;

        protected String m_UIConfigHost;
        protected String m_UIConfigIntro;
        protected String m_UIConfigTickets;

        // Visa Checkout
        protected String m_VisaCheckoutApiKey;
        protected String m_VisaCheckoutMerchantId;
        protected String m_VisaCheckoutProfileName;

        // Ticketmaster
        protected String m_TicketmasterApiUrl;
        protected String m_TicketmasterXClient;
        protected String m_TicketmasterApiKey;
        protected String m_TicketmasterHelpPageUrl;

        // Experience app
        protected String m_ExperienceApiKey;
        protected String m_ExperienceAppId;
        protected String m_ExperienceAppName;
        protected String m_ExperienceAppSource;
        protected String m_ExperienceSubdomain;

        // Ticketing
        protected String m_ParkingPassPeripheralKey;
        protected String m_ParkingPassCentralKey;
        protected String m_TicketingPeripheralKey;
        protected String m_TicketingPassCentralKey;

        // Analytics
        protected String m_VenueUuid;

        /**
         * Copies values out of the JSON with opt calls, so missing keys never throw. Keys read
         * with a null fallback yield null when absent, while the one-argument optString calls
         * yield "" and the one-argument optInt calls yield 0.
         */
        public Environment(String name, JSONObject environment) {
            m_Name = name;
            if(environment != null) {
                m_GameHost = environment.optString("gameHost", null);
                m_NotifyHost = environment.optString("notifyHost", null);
                m_StadiumHost = environment.optString("stadiumApiHost", null);
                // Host read through the project's Utils.JSON URL helper, unlike the plain
                // optString reads around it.
                m_RuhendrixHost = Utils.JSON.optUrl(environment, "ruhendrixApiHost", null);
                m_LoyaltyHost = environment.optString("loyaltyApiHost", null);
                m_UserHost = environment.optString("userApiHost", null);
                m_UserLocationHost = environment.optString("userLocationApiHost", null);
                m_AccessHost = environment.optString("accessBaseUrl", null);
                m_ImageServerHost = environment.optString("imageServerHost", null);
                m_esClusterHost = environment.optString("esClusterHost", null);
                m_CanopyHost = environment.optString("canopyApiHost", null);
                introModeName = environment.optString("intro_mode_name", null);
                m_SecureUserHost = environment.optString("secureUserApiHost", null);
                m_SecureAccessHost = environment.optString("secureAccessBaseUrl", null);
                m_SecureLoyaltyHost = environment.optString("secureLoyaltyApiHost", null);
                m_SecureRuhendrixHost = environment.optString("secureRuhendrixApiHost", null);
                m_SplunkHost = environment.optString("splunkHost", null);
                m_SplunkPort = environment.optInt("splunkPort", -1);
                m_VenueCode = environment.optInt("venue_code", 1);
                m_ClientCode = environment.optInt("client_code", 1);
                latestVersion = environment.optString("sb50_playstoreLatestVersion", null);
                m_RequiredVersion = environment.optString("sb50_playstoreRequiredVersion", null);
                m_UpgradeButtonText = environment.optString("sb50_playstoreButtonText", "Upgrade");
                skipButtonText = environment.optString("sb50_playstoreSkipButtonText", "Skip");
                m_PlayStoreUrl = environment.optString("sb50_playstoreUrl", null);
                String defaultExpUrl = "https://experience.example/upgrade?app=true&appId=14&utm_medium=app&utm_source=stadium";
                m_ExperienceUrl = environment.optString("experience_url", defaultExpUrl);
                m_EventUrl = environment.optString("event_ui_url", null);
                m_EventsUrl = environment.optString("eventsUrl", null);
                if (m_EventsUrl == null || m_EventsUrl.equals("")) {
                    m_EventsUrl = String.format("%sevent/%s/_search/?size=100", m_esClusterHost, Environments.getInstance().m_ApplicationName);
                }

                m_LotsUrl = environment.optString("lotsUrl", null);
                if (m_LotsUrl == null || m_LotsUrl.equals("")) {
                    m_LotsUrl = String.format("%slot/%s/_search/", m_esClusterHost, Environments.getInstance().m_ApplicationName);
                }
                m_PoiBaseUrl = environment.optString("poiBaseUrl", "http://search.example/poi/stadium/_search");
                // No fallback is given, so a missing key leaves "" rather than null.
                m_AppLinkBaseUrl = environment.optString("applinkBaseUrl");
                m_MeridianAppKey = environment.optString("meridian_app_key", null);
                m_MeridianMapKey = environment.optString("meridian_map_key", null);
                m_BeaconThreshold = environment.optInt("beaconThreshold", -90);
                m_SystemThreshold = environment.optDouble("systemThreshold", 10.0);
                m_BeaconMaxAverageAge = environment.optInt("beaconMaxAverageAge", 4);
                m_RouteAutoAdvanceEnabled = environment.optBoolean("routeAutoAdvanceEnabled", true);
                m_UpdateDistance = environment.optInt("updateDistance", 30);
                m_CrowsCheckTime = environment.optInt("crowdCheckTime", 300);
                m_BackgroundStaleTime = environment.optInt("background_stale", 1800);
                // These four durations have no fallback and become 0 when absent; callers must
                // handle 0.
                m_HttpStale = environment.optInt("http_stale");
                m_HttpStaleInVenue = environment.optInt("http_stale_in_venue");
                m_HttpTimeout = environment.optInt("http_timeout");
                m_HttpTimeoutInVenue = environment.optInt("http_timeout_in_venue");
                m_UIConfigHost = environment.optString("uiConfigHost");
                m_UIConfigIntro = environment.optString("ui_config_intro", null);
                m_UIConfigTickets = environment.optString("ui_config_tickets", null);

                m_VenueApiHost = environment.optString("venueApiHost", null);
                m_AppetizeAPIKey = environment.optString("appetizeApiKey", "YOUR_APPETIZE_API_KEY");
                m_AppetizeAPIServer = environment.optString("appetizeAndroidSourceServerParam", "partner_android");
                m_AppetizeIsStaging = environment.optBoolean("appetizeUseStaging", false);

                // Visa Checkout
                m_VisaCheckoutApiKey = environment.optString("visa_api_key", null);
                m_VisaCheckoutMerchantId = environment.optString("visa_merchant_id", null);
                m_VisaCheckoutProfileName = environment.optString("visa_profile_name", null);

                // Ticketmaster
                m_TicketmasterApiUrl = environment.optString("ticketmasterApiUrl");
                m_TicketmasterXClient = environment.optString("ticketmasterXClient");
                m_TicketmasterApiKey = environment.optString("ticketmasterApiKey");
                m_TicketmasterHelpPageUrl = environment.optString("ticketmasterHelpPageUrl");

                // Experience App
                m_ExperienceApiKey = environment.optString("experienceApiKey");
                m_ExperienceAppId = environment.optString("experienceAppId");
                m_ExperienceAppName = environment.optString("experienceAppName");
                m_ExperienceAppSource = environment.optString("experienceAppSource");
                m_ExperienceSubdomain = environment.optString("experienceSubdomain");

                m_ParkingPassPeripheralKey = environment.optString("parkingPassPeripheralKey");
                m_ParkingPassCentralKey = environment.optString("parkingPassCentralKey");
                m_TicketingPeripheralKey = environment.optString("ticketingPeripheralKey");
                m_TicketingPassCentralKey = environment.optString("ticketingPassCentralKey");

                m_VenueUuid = environment.optString("venue_uuid", null);

                // "bundle_ids" may be a JSON array or a single string. Any other type leaves the
                // list null, which means every package is accepted.
                Object object = environment.opt("bundle_ids");
                if(object != null){
                    if(object instanceof JSONArray){
                        JSONArray list = (JSONArray)object;
                        m_ValidPackages = new String[list.length()];
                        for(int index = 0; index < list.length(); index ++){
                            // optString turns non-string items into their text and missing items
                            // into "".
                            m_ValidPackages[index] = list.optString(index);
                        }
                    } else if(object instanceof String){
                        m_ValidPackages = new String[1];
                        m_ValidPackages[0] = (String)object;
                    }
                }
            }

            if (m_Name.compareToIgnoreCase("production") != 0 && m_ImageServerHost != null) {
                m_ImageServerHost = m_ImageServerHost + m_Name + "_";
            }
        }

        public String getName() { return m_Name; }

        public String getGameHost() { return m_GameHost; }

        public String getNotifyHost() { return m_NotifyHost; }

        public String getStadiumHost() { return m_StadiumHost; }

        public String getRuhendrixHost() { return m_RuhendrixHost; }

        public String getSecureRuhendrixHost() { return m_SecureRuhendrixHost; }

        public String getLoyaltyHost() { return m_LoyaltyHost; }

        public String getUserHost() { return m_UserHost; }

        public String getUserLocationHost() { return m_UserLocationHost; }

        public String getAccessHost() { return m_AccessHost; }

        public String getImageServerHost() { return m_ImageServerHost; }

        public String getESClusterHost() { return m_esClusterHost; }

        public String getCanopyHost() { return m_CanopyHost; }

        public String getIntroModeName() { return introModeName; }

        public String getSecureUserHost() { return m_SecureUserHost; }

        public String getSecureAccessHost() { return m_SecureAccessHost; }

        public String getSecureLoyaltyHost() { return m_SecureLoyaltyHost; }

        public String getSplunkHost() { return m_SplunkHost; }

        public int getSplunkPort() { return m_SplunkPort; }

        public int getVenueCode() { return m_VenueCode; }

        public int getClientCode() { return m_ClientCode; }

        /**
         * The only setter. It changes the client code after loading, and constructEnvironment
         * later reads it for Analytics.
         */
        public void setClientCode(int clientCode) { m_ClientCode = clientCode; }

        public String getLatestVersion() { return latestVersion; }

        public String getRequiredVersion() { return m_RequiredVersion; }

        public String getUpgrateButtonText() { return m_UpgradeButtonText; }

        public String getSkipButtonText() { return skipButtonText; }

        public String getPlayStoreUrl() { return m_PlayStoreUrl; }

        public String getExperienceUrl() { return m_ExperienceUrl; }

        public String getEventUrl() { return m_EventUrl; }

        public String getEventsUrl() { return m_EventsUrl; }

        public String getLotsUrl() { return m_LotsUrl; }

        public String getPoiBaseUrl() { return m_PoiBaseUrl; }

        public String getApplinkBaseUrl() { return m_AppLinkBaseUrl; }

        public String getMeridianAppKey() { return m_MeridianAppKey; }

        public String getMeridianMapKey() { return m_MeridianMapKey; }

        public int getBeaconThreshold() { return m_BeaconThreshold; }

        public double getSystemThreshold() { return m_SystemThreshold; }

        public int getBeaconMaxAverageAge() { return m_BeaconMaxAverageAge; }

        public boolean isRouteAutoAdvanceEnabled() { return m_RouteAutoAdvanceEnabled; }

        public int getUpdateDistance() { return m_UpdateDistance; }

        public int getCrowsCheckTime() { return m_CrowsCheckTime; }

        public int getBackgroundStaleTime() { return m_BackgroundStaleTime; }

        public int getHttpStale() { return m_HttpStale; }

        public int getHttpStaleInVenue() { return m_HttpStaleInVenue; }

        public int getHttpTimeout() { return m_HttpTimeout; }

        public int getHttpTimeoutInVenue() { return m_HttpTimeoutInVenue; }

        public String getOAuthConsumerKey() { return m_OAuthConsumerKey; }

        public String getOAuthConsumerSecret() { return m_OAuthConsumerSecret; }

        public String getBraintreeKey() { return m_BraintreeKey; }

        public String getUIConfigHost() { return m_UIConfigHost; }

        public String getUIConfigIntro() { return m_UIConfigIntro; }

        public String getUIConfigTickets() { return m_UIConfigTickets; }

        public String getVenueApiHost() { return m_VenueApiHost; }

        public String getAppetizeAPIKey() { return m_AppetizeAPIKey; }

        public String getAppetizeAPIServer() { return m_AppetizeAPIServer; }

        public boolean getAppetizeIsStaging() { return m_AppetizeIsStaging; }

        public String getVisaCheckoutApiKey() { return m_VisaCheckoutApiKey; }

        public String getVisaCheckoutMerchantId() { return m_VisaCheckoutMerchantId; }

        public String getVisaCheckoutProfileName() {return m_VisaCheckoutProfileName; }

        public String getTicketmasterApiUrl() { return m_TicketmasterApiUrl; }

        public String getTicketmasterXClient() { return m_TicketmasterXClient; }

        public String getTicketmasterApiKey() { return m_TicketmasterApiKey; }

        public String getTicketmasterHelpPageUrl() { return m_TicketmasterHelpPageUrl; }

        public String getExperienceApiKey() { return m_ExperienceApiKey; }

        public String getExperienceAppId() { return m_ExperienceAppId; }

        public String getExperienceAppName() { return m_ExperienceAppName; }

        public String getExperienceAppSource() { return m_ExperienceAppSource; }

        public String getExperienceSubdomain() { return m_ExperienceSubdomain; }

        public String getParkingPassPeripheralKey() { return m_ParkingPassPeripheralKey; }

        public String getParkingPassCentralKey() { return m_ParkingPassCentralKey; }

        public String getTicketingPeripheralKey() { return m_TicketingPeripheralKey; }

        public String getTicketingPassCentralKey() { return m_TicketingPassCentralKey; }

        public String getVenueUuid() { return m_VenueUuid; }

        /**
         * Fills the three key fields that the JSON never sets; they stay null until this is called
         * with non-null Keys.
         */
        public void applyKeys(Keys keys) {
            if (keys != null) {
                m_OAuthConsumerKey = keys.getKey();
                m_OAuthConsumerSecret = keys.getSecret();
                m_BraintreeKey = keys.getBraintree();
            }
        }

        // checks that the package id is valid for this endpoint
        public boolean checkPackageValidForEnvironment(String packageName) {
            boolean foundValidId = true;
            // No list means no restriction. Otherwise the package must equal one entry, ignoring
            // case.
            if (m_ValidPackages != null) {
                foundValidId = false;
                for (String bundle_id : m_ValidPackages) {
                    if (bundle_id.equalsIgnoreCase(packageName)) {
                        foundValidId = true;
                        break;
                    }
                }
            }
            return foundValidId;
        }
    }

    /**
     * Client keys decrypted from a separate config file; Serializable so Storage can cache them
     * next to the Environment.
     */
    public static class Keys implements Serializable {
        /**
         * Private, so the keys can only be fetched through Environments.load.
         */
        private static class Request extends OAuthJsonRequest<Keys> {
            private final String m_Pass;
            private final String m_Value;

            /**
             * value and pass are the inputs from which decode derives the AES key; load passes the
             * instance's keys value and a null pass.
             */
            public Request(Response.Listener<Keys> listener, String value, String pass) {
                super(Method.GET, Keys.getUrl(), null, listener, null);
                m_Value = value;
                m_Pass = pass;
            }

            /**
             * As with the environment request, errors reach the listener as a null response.
             */
            public void deliverError(VolleyError error) {
                deliverResponse(null);
            }

            /**
             * Reads the body as text and decrypts it. A decryption failure does not produce a
             * Volley error; decode returns null and the listener gets null.
             */
            @Override
            protected Response<Keys> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(
                            decode(
                                    parseResponseString(response)),
                            HttpHeaderParser.parseCacheHeaders(response)
                    );
                }
                catch (UnsupportedEncodingException e) {
                    return Response.error(new com.android.volley.ParseError(e));
                }
            }

            /**
             * The body is Base64 text whose first 16 bytes, once decoded, are the CBC IV and whose
             * remaining bytes are the ciphertext. The AES key is the MD5 digest of the value, then
             * the pass if any, then a newline; the 16-byte digest gives an AES-128 key. Any
             * failure (bad Base64, wrong key, padding or JSON errors) is caught and returns null.
             */
            protected Keys decode(String value) {
                Keys response = null;
                try {
                    String key;
                    // The trailing newline is part of the key material, so the server must hash
                    // the same string, newline included.
                    if (m_Pass == null) key = String.format("%s\n", m_Value);
                    else key = String.format("%s%s\n", m_Value, m_Pass);

                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    // getBytes uses the platform default charset; non-ASCII values depend on it.
                    digest.update(key.getBytes());
                    byte[] byte_key = digest.digest();

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    byte[] data = Base64.decode(value, Base64.DEFAULT);
                    // The IV is read from the first 16 decoded bytes, so input shorter than 16
                    // bytes fails and is caught below.
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(byte_key, "AES"), new IvParameterSpec(data, 0, 16));
                    // Decrypts only the bytes after the IV; PKCS5 padding is removed here, and a
                    // wrong key usually shows up as a padding error.
                    byte[] decrypted = cipher.doFinal(data, 16, data.length - 16);

                    String json = new String(decrypted);
                    // Parses the decrypted text into a JSONObject through New Relic's
                    // instrumentation wrapper.
                    JSONObject object = JSONObjectInstrumentation.init(json);

                    response = new Keys(object);
                }
                catch (Exception e) {
                    // The failure is only logged; the null result is then treated by the listener
                    // as a failed keys download.
                    e.printStackTrace();
                }
                return response;
            }
        }

        protected String m_Key = null;
        protected String m_Secret = null;
        protected String m_Braintree = null;

        /**
         * Missing fields stay null. A Keys object with all fields null still counts as present for
         * the status check.
         */
        public Keys(JSONObject data) {
            if (data != null) {
                m_Key = data.optString("consumer_key", null);
                m_Secret = data.optString("consumer_secret", null);
                m_Braintree = data.optString("braintree", null);
            }
        }

        public static String getUrl() { return String.format("%s/%s", getAppConfigEnvUrl(), "keys/android_keys.json.enc"); }

        public String getKey() { return m_Key; }

        public String getSecret() { return m_Secret; }

        public String getBraintree() { return m_Braintree; }
    }

    /**
     * Single shared instance. The static URL helpers and the nested requests read it without null
     * checks.
     */
    protected static Environments g_Instance = null;

    /**
     * Replaces any previous instance without clearing it; requests already queued by the old
     * instance still call back into that instance.
     */
    public static Environments initInstance(Context context, String appName, String envName, String value) {
        return g_Instance = new Environments(context, appName, envName, value);
    }

    /**
     * After this, getAppConfigEnvUrl and request construction will fail until initInstance runs
     * again.
     */
    public static void clearInstance() {
        g_Instance = null;
    }

    public static Environments getInstance() { return g_Instance; }


    private com.android.volley.Request<Environment> m_EnvironmentRequest = null;
    private Environment m_Environment = null;
    private com.android.volley.Request<Keys> m_KeysRequest = null;
    private Keys m_Keys = null;
    /**
     * Built-in config host, passed to Settings in the constructor; the value Settings returns is
     * what is actually used.
     */
    private String m_EnvironmentHost = "https://configs.example";
    private String m_ApplicationName = null;
    private String m_EnvironmentName = null;
    private String m_KeysValue = null;


    /**
     * Writes the app name to Settings through setApplicationName. An empty envName is ignored, so
     * the environment name then comes from Settings.
     */
    protected Environments(Context context, String appName, String envName, String value) {
        super(context);
        m_ApplicationName = appName;
        setApplicationName(m_ApplicationName);
        m_KeysValue = value;
        // The config host setting is read once, here; later changes need a new instance.
        m_EnvironmentHost = Settings.getInstance().getConfigHost(m_EnvironmentHost);
        if (envName!=null && envName.length()>0)
            m_EnvironmentName = envName;
    }

    public Environment getEnvironment() { return m_Environment; }

    /**
     * Reads from cache only when an environment name is known and the superclass has not already
     * marked storage as loaded. Storage counts as loaded only when both objects came back.
     */
    public void initFromStorage() {
        super.initFromStorage();
        if (getEnvironmentName() != null && !getEnvironmentName().equals("")) {
            if (!m_StorageSucceeded) {
                loadFromStorage();
                m_StorageSucceeded = (m_Environment != null && m_Keys != null);
            }
        }
    }

    /**
     * Requests fresh data only when useRefresh is true and the status has not got past
     * Initialized, so a load that is running or finished is not restarted.
     */
    public void initOnline(boolean useRefresh) {
        super.initOnline(useRefresh);

        if (getEnvironmentName() != null && !getEnvironmentName().equals("")) {
            if (useRefresh && getStatus() <= Status.Initialized)
                load();
        }
    }

    /**
     * Unlike initOnline, always calls load; load itself skips any request still pending.
     */
    public void refresh() {
        super.refresh();
        load();
    }

    /**
     * Cancels pending requests so their listeners do not run (Volley drops responses of cancelled
     * requests), then drops both cached objects.
     */
    public void clear() {
        super.clear();
        if (m_EnvironmentRequest != null) {
            m_EnvironmentRequest.cancel();
            m_EnvironmentRequest = null;
        }
        if (m_KeysRequest != null) {
            m_KeysRequest.cancel();
            m_KeysRequest = null;
        }
        m_Environment = null;
        m_Keys = null;
    }

    /**
     * Cancels pending requests but keeps the current Environment and Keys, so the next load starts
     * both requests again while the old values still serve.
     */
    public void reload() {
        super.reload();
        if (m_EnvironmentRequest != null) {
            m_EnvironmentRequest.cancel();
            m_EnvironmentRequest = null;
        }
        if (m_KeysRequest != null) {
            m_KeysRequest.cancel();
            m_KeysRequest = null;
        }
    }

    /**
     * Returns the app name cached in Settings, which may differ from the name this instance uses
     * to build URLs.
     */
    public String getApplicationName() {
        return Settings.getInstance().getCachedAppName();
    }

    public void setApplicationName(String name) {
        if (name != null) {
            String current = Settings.getInstance().getCachedAppName();
            // Writes only when the name changes, so repeated calls do not touch Settings.
            if (current == null || (current != null && !name.equals(current))) {
                Settings.getInstance().setCachedAppName(name);
            }
        }
    }

    /**
     * A non-empty name given at construction always wins over the one in Settings.
     */
    public String getEnvironmentName() {
        if (m_EnvironmentName!=null && m_EnvironmentName.length()>0) {
            return m_EnvironmentName;
        }
        return Settings.getInstance().getEnvironment();
    }

    /**
     * Stores the name and reloads only when it changed. If a name was given to the constructor,
     * getEnvironmentName keeps returning that one, so the reload still targets the old
     * environment.
     */
    public void setEnvironmentName(String name) {
        if (name != null) {
            String current = Settings.getInstance().getEnvironment();
            if (current == null || (current != null && !name.equals(current))) {
                Settings.getInstance().setEnvironment(name);
                load();
            }
        }
    }

    /**
     * Restores both objects only when both are cached; restoring one alone could leave an
     * environment without keys.
     */
    private void loadFromStorage() {
        Object objEnvironment = Storage.getInstance().getData(Storage.DataType.ENVIRONMENT);
        Object objKeys = Storage.getInstance().getData(Storage.DataType.ENVIRONMENT_KEYS);
        if (objEnvironment != null && objKeys != null) {
            m_Environment = (Environment)objEnvironment;
            m_Keys = (Keys)objKeys;
            constructEnvironment();
        }
    }

    /**
     * Starts the keys and environment requests in parallel and sets the status to Loading. Each
     * listener clears its own request field first, so whichever finishes second sees both fields
     * null and completes the load. A request already pending is not queued again. Nothing happens
     * when no environment URL can be built.
     */
    public void load() {
        String url = getAppConfigEnvUrl();
        if (url != null) {
            if (m_KeysRequest == null) {
                Requests.getInstance().getQueue().add(m_KeysRequest = new Keys.Request(
                        new com.android.volley.Response.Listener<Keys>() {
                            @Override
                            public void onResponse(Keys response) {
                                m_KeysRequest = null;
                                // A null response (error or failed decryption) keeps the earlier
                                // keys, if any.
                                if (response != null) {
                                    m_Keys = response;
                                    Storage.getInstance().setData(Storage.DataType.ENVIRONMENT_KEYS, m_Keys);
                                }
                                // Only the second of the two responses to arrive finishes the
                                // load, whatever their order.
                                if (m_KeysRequest == null && m_EnvironmentRequest == null) {
                                    constructEnvironment();
                                    updateStatus();
                                }
                            }
                        },
                        m_KeysValue, null));
            }
            if (m_EnvironmentRequest == null) {
                Requests.getInstance().getQueue().add(m_EnvironmentRequest = new Environment.Request(
                        new com.android.volley.Response.Listener<Environment>() {
                            @Override
                            public void onResponse(Environment response) {
                                m_EnvironmentRequest = null;
                                // An environment whose bundle list excludes this app's package is
                                // dropped and not cached, and any earlier environment stays in
                                // place.
                                if (response != null && response.checkPackageValidForEnvironment(getContext().getPackageName())) {
                                    m_Environment = response;
                                    Storage.getInstance().setData(Storage.DataType.ENVIRONMENT, m_Environment);
                                }
                                if (m_KeysRequest == null && m_EnvironmentRequest == null) {
                                    constructEnvironment();
                                    updateStatus();
                                }
                            }
                        }));
            }
            // Runs right after queuing, while at least one request field is set, so the status
            // becomes Loading.
            updateStatus();
        }
    }

    /**
     * Needs both objects. Re-applying keys on a later load overwrites the previous key fields, and
     * Analytics is told the client code, venue code and venue UUID each time.
     */
    private void constructEnvironment() {
        if (m_Environment != null && m_Keys != null) {
            m_Environment.applyKeys(m_Keys);
            Analytics.getInstance().setVenue(m_Environment.getClientCode(), m_Environment.getVenueCode(), m_Environment.getVenueUuid());
        }
    }

    /**
     * Succeeded and Failed depend only on whether both objects are held, not on whether this
     * load's responses succeeded; cached values from storage or an earlier load count as success.
     */
    private void updateStatus() {
        if (m_KeysRequest == null && m_EnvironmentRequest == null) {
            if (m_Environment != null && m_Keys != null)
                setStatus(Status.Succeeded);
            else
                setStatus(Status.Failed);
        }
        else {
            setStatus(Status.Loading);
        }
    }

    /**
     * Null when no application name was given, which makes getAppConfigEnvUrl return null and load
     * do nothing.
     */
    public String getAppConfigUrl() {
        return m_ApplicationName == null ? null : String.format("%s/%s", m_EnvironmentHost, m_ApplicationName);
    }

    public static String getAppConfigEnvUrl() {
        String envName = getInstance().getEnvironmentName();
        if (envName != null) {
            String appUrl = getInstance().getAppConfigUrl();
            if (appUrl != null) {
                return String.format("%s/%s", appUrl, envName);
            }
        }
        return null;
    }
}
