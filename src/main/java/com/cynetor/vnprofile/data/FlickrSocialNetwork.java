/*
 * Runs Flickr's OAuth 1.0a sign-in in two network steps with a browser step between them. login
 * posts a request-token call. On a 200 reply, didLoadAccessToken keeps the returned token and
 * secret in static fields and opens Flickr's authorize page. The page redirects to a URL built
 * from FLICKR_URL_SCHEME and FLICKR_URL_HOST, which the app must route into setData. setData posts
 * the access-token call, signed with that stored pair, and didVerifyToken saves every returned
 * key/value pair as JSON in Settings. isLoggedIn, userDisplayName and getSocialNetworkData all
 * read that saved JSON, and logout clears it. m_RequestToken and m_RequestVerifyToken block a
 * second request of the same kind while one is in flight.
 */
package com.cynetor.vnprofile.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.OAuthRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vnprofile.Profile;
import com.cynetor.vnprofile.ProfileService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FlickrSocialNetwork extends SocialNetwork {
    /**
     * Replaced by each initInstance call; getInstance returns null before the first call and after
     * clearInstance.
     */
    protected static FlickrSocialNetwork g_Instance = null;
    /**
     * The consumer key, secret and scheme are static, so every instance and the nested request
     * classes share whatever the latest constructor copied in.
     */
    private static String FLICKR_CONSUMER_KEY = "";
    private static String FLICKR_CONSUMER_SECRET = "";
    public static String FLICKR_URL_SCHEME = "";
    public static final String FLICKR_URL_HOST = "www.flickr.com";

    public static FlickrSocialNetwork initInstance(Context context) {
        g_Instance = new FlickrSocialNetwork(context);
        return g_Instance;
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static FlickrSocialNetwork getInstance() {
        return g_Instance;
    }

    private FlickrSocialNetwork(Context context) {
        super(context, "flickr");
        // The values come from static ProfileService fields; the Profile and profileService checks
        // only decide whether they are copied, otherwise the earlier values stay.
        Profile profile = Profile.getInstance();
        if (profile != null) {
            ProfileService profileService = profile.profileService;
            if (profileService != null) {
                FLICKR_CONSUMER_KEY = ProfileService.FLICKR_CONSUMER_KEY;
                FLICKR_CONSUMER_SECRET = ProfileService.FLICKR_CONSUMER_SECRET;
                FLICKR_URL_SCHEME = ProfileService.FLICKER_CALLBACK_URL;
            }
        }
    }

    public static class Listener extends SocialNetworkListener {
        /**
         * Its name matches the string passed to notifyListeners in logout and didVerifyToken, so
         * the two must change together.
         */
        public void onFlckrProfileChanged() { }
    }

    @Override
    protected Class<FlickrSocialNetwork.Listener> getListenerClass() {
        return FlickrSocialNetwork.Listener.class;
    }

    @Override
    public String getSocialNetworkData(boolean tagboardEnabled) {
        String result = null;
        // The saved JSON is what didVerifyToken stored; when it is absent the method returns null,
        // and when it fails to parse the method returns null.
        String userData = Settings.getInstance().getFlickrData();
        if (userData != null) {
            try {
                JSONObject jsonObj = JSONObjectInstrumentation.init(userData);

                String user_name = jsonObj.optString("username");
                String user_id = jsonObj.optString("user_nsid");
                String token = jsonObj.optString("oauth_token");
                String token_secret = jsonObj.optString("oauth_token_secret");
                // The username is passed on as stored, still URL-encoded, unlike in
                // userDisplayName, which decodes it.
                result = String.format("{\"user_id\":\"%s\", \"username\":\"%s\", \"access_token\":\"%s\", \"token_secret\" : \"%s\", \"tagboard_enabled\": \"%b\"}", user_id, user_name, token, token_secret, tagboardEnabled);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    @Override
    public void login() {
        super.login();
        // A non-null m_RequestToken means a request-token call is in flight, so repeated login
        // calls are ignored until its listener runs and clears it.
        if (m_RequestToken == null) {
            // Drops any request pair left over from an earlier attempt, so a verify step cannot be
            // signed with a stale pair.
            m_FlickrAuthToken = null;
            m_FlickrAuthSecret = null;
            m_RequestToken = new AccessTokenResponse.Request(new Response.Listener<AccessTokenResponse>() {
                @Override
                public void onResponse(AccessTokenResponse response) {
                    m_RequestToken = null;
                    didLoadAccessToken(response);
                }
            });
            Requests.getInstance().getQueue().add(m_RequestToken);
        }
    }

    private void didLoadAccessToken(AccessTokenResponse response) {
        // A null response, which deliverError produces, or any status other than 200 ends the flow
        // here without notifying listeners.
        if (response != null && response.getResponseCode() == 200) {
            // The token pair is kept only when a browser can be launched from an Activity;
            // otherwise it stays null and a later setData would sign without it.
            if (m_Context != null && m_Context instanceof Activity) {
                m_FlickrAuthToken = response.getToken();
                m_FlickrAuthSecret = response.getSecret();

                // Now authorize the client
                Activity oActivity = (Activity) m_Context;
                String url = String.format("%s/services/oauth/authorize?perms=read&oauth_token=%s", getFlickrHost(), response.getToken());
                Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                oActivity.startActivity(oIntent);
            }
        }
    }

    @Override
    public void logout() {
        super.logout();
        // Clearing the saved JSON makes isLoggedIn false and makes the data getters return null.
        Settings.getInstance().setFlickrData(null);
        notifyListeners("onFlckrProfileChanged");
    }

    @Override
    public boolean isLoggedIn() {
        // Only checks that sign-in data was saved; it does not check whether the token is still
        // valid with Flickr.
        String userData = Settings.getInstance().getFlickrData();
        return userData != null;
    }

    @Override
    public String userDisplayName() {
        String result = null;
        String userData = Settings.getInstance().getFlickrData();
        if (userData != null) {
            try {
                JSONObject jsonObj = JSONObjectInstrumentation.init(userData);
                result = jsonObj.optString("username");
                if (result != null) {
                    // Values are stored URL-encoded, as received in the token response
                    try {
                        // URLDecoder turns both "%20" and "+" into spaces, so a stored "a%20b" is
                        // shown as "a b".
                        result = URLDecoder.decode(result, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // Leave the string as-is
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Expects the redirect URI from the authorize page. It acts only when that URI has an
     * oauth_verifier and no verify call is already in flight. It must follow didLoadAccessToken,
     * because the verify request reads the stored token pair when it is built.
     */
    public void setData(Uri uri) {
        if (uri != null) {
            String oAuthVerifier = uri.getQueryParameter("oauth_verifier");
            if (oAuthVerifier != null && m_RequestVerifyToken == null) {
                m_RequestVerifyToken = new VerifyTokenResponse.Request(oAuthVerifier, new Response.Listener<VerifyTokenResponse>() {
                    @Override
                    public void onResponse(VerifyTokenResponse response) {
                        m_RequestVerifyToken = null;
                        didVerifyToken(response);
                    }
                });
                Requests.getInstance().getQueue().add(m_RequestVerifyToken);
            }
        }
    }

    private void didVerifyToken(VerifyTokenResponse response) {
        // The request pair is cleared whatever the outcome, so a failed verify needs a fresh
        // login.
        m_FlickrAuthToken = null;
        m_FlickrAuthSecret = null;
        if (response != null && response.getResponseCode() == 200) {
            JSONObject jsonData = response.getResponseJsonData();
            if (jsonData != null) {
                // The reply "oauth_token=t&user_nsid=n&username=u" is saved as
                // {"oauth_token":"t","user_nsid":"n","username":"u"}, which is the key set read by
                // getSocialNetworkData and userDisplayName.
                Settings.getInstance().setFlickrData(JSONObjectInstrumentation.toString(jsonData));
                notifyListeners("onFlckrProfileChanged");
            }
        }
    }

    /**
     * Holds the status and the token pair parsed from the form-encoded reply to the request-token
     * call.
     */
    private static class AccessTokenResponse {

        private static class Request extends OAuthRequest<AccessTokenResponse> {
            public Request(Response.Listener<AccessTokenResponse> listener) {
                // The callback is the URL Flickr redirects to after the user authorizes the token;
                // its scheme lets the app recognize the redirect as coming from Flickr.
                super(Method.POST,
                        String.format("%s/services/oauth/request_token?oauth_callback=%s", getFlickrHost(), OAuth.escape(String.format("%s://%s", FLICKR_URL_SCHEME, FLICKR_URL_HOST))),
                        new OAuth(getFlickrConsumerKey(), getFlickrConsumerSecret()), listener, null);
            }

            /**
             * Errors are turned into a null response so that the listener still runs and clears
             * m_RequestToken; without this, one failed call would block every later login.
             */
            @Override
            public void deliverError(VolleyError error) {
                // We handle the null response
                deliverResponse(null);
            }

            @Override
            protected Response<AccessTokenResponse> parseNetworkResponse(NetworkResponse response) {
                try {
                    // A decoding failure becomes a ParseError, which then reaches deliverError and
                    // arrives as a null response.
                    String responseString = parseResponseString(response);
                    return Response.success(new AccessTokenResponse(responseString, response, this), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }
        }

        private AccessTokenResponse(String responseString, NetworkResponse response, Request request) {
            // The status is kept so that didLoadAccessToken can require 200; the values are stored
            // exactly as received, without URL-decoding.
            m_ResponseCode = response.statusCode;
            if (responseString != null) {
                String[] kvPairs = responseString.split("&");
                for (String kv : kvPairs) {
                    // A pair with no "=" gets an empty value, keys are matched ignoring case,
                    // other keys are ignored, and a repeated key keeps its last value.
                    String[] kvSplit = kv.split("=");
                    String key = kvSplit[0];
                    String value = "";
                    if (kvSplit.length > 1) {
                        value = kvSplit[1];
                    }
                    if (key.equalsIgnoreCase("oauth_token")) {
                        m_Token = value;
                    } else if (key.equalsIgnoreCase("oauth_token_secret")) {
                        m_Secret = value;
                    }
                }
            }
        }

        public int getResponseCode() {
            return m_ResponseCode;
        }

        public String getToken() {
            return m_Token;
        }

        public String getSecret() {
            return m_Secret;
        }

        /**
         * Token and secret stay null when the reply lacks those keys.
         */
        private int m_ResponseCode;
        private String m_Token;
        private String m_Secret;
    }

    /**
     * Keeps the raw reply body and every key/value pair of the access-token reply as a JSONObject.
     */
    private static class VerifyTokenResponse {

        private static class Request extends OAuthRequest<VerifyTokenResponse> {
            public Request(String oauthVerifier, Response.Listener<VerifyTokenResponse> listener) {
                // Signed with the consumer pair plus the request pair from the static fields as
                // they are when the request is built; the verifier is inserted as received.
                super(Method.POST,
                        String.format("%s/services/oauth/access_token?oauth_verifier=%s", getFlickrHost(), oauthVerifier),
                        new OAuth(getFlickrConsumerKey(), getFlickrConsumerSecret(), m_FlickrAuthToken, m_FlickrAuthSecret),
                        listener, null);
            }

            /**
             * As with the request-token call, this produces a null response so that the listener
             * clears m_RequestVerifyToken.
             */
            @Override
            public void deliverError(VolleyError error) {
                // We handle the null response
                deliverResponse(null);
            }

            @Override
            protected Response<VerifyTokenResponse> parseNetworkResponse(NetworkResponse response) {
                try {
                    String responseString = parseResponseString(response);
                    return Response.success(new VerifyTokenResponse(responseString, response, this), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }
        }

        private VerifyTokenResponse(String responseString, NetworkResponse response, Request request) {
            m_ResponseCode = response.statusCode;
            m_ResponseData = responseString;
            // Always non-null, even for an empty body; each pair is put as a string, and a
            // repeated key ends with its last value.
            m_ResponseJsonData = new JSONObject();
            if (responseString != null) {
                String[] kvPairs = responseString.split("&");
                for (String kv : kvPairs) {
                    String[] kvSplit = kv.split("=");
                    String key = kvSplit[0];
                    String value = "";
                    if (kvSplit.length > 1) {
                        value = kvSplit[1];
                    }

                    try {
                        m_ResponseJsonData.put(key, value);
                    } catch (JSONException e) {
                    }
                }
            }
        }

        public int getResponseCode() {
            return m_ResponseCode;
        }

        public String getResponseData() {
            return m_ResponseData;
        }

        public JSONObject getResponseJsonData() {
            return m_ResponseJsonData;
        }

        private int m_ResponseCode;
        private String m_ResponseData;
        private JSONObject m_ResponseJsonData;
    }

    public static String getFlickrConsumerKey() { return FLICKR_CONSUMER_KEY; }
    public static String getFlickrConsumerSecret() { return FLICKR_CONSUMER_SECRET; }
    private static String getFlickrHost() { return Settings.getInstance().getHost("flickr", "https://www.flickr.com"); }
    /**
     * Static so that VerifyTokenResponse.Request can read them. They are set by didLoadAccessToken
     * and cleared by login and didVerifyToken.
     */
    private static String m_FlickrAuthToken;
    private static String m_FlickrAuthSecret;
    /**
     * Non-null only while its call is in flight, because each listener nulls its field before
     * handling the response.
     */
    private AccessTokenResponse.Request m_RequestToken;
    private VerifyTokenResponse.Request m_RequestVerifyToken;
}
