/*
 * Signs in to Instagram through the browser-based implicit OAuth flow, which requests
 * response_type=token. login opens the authorize page. The redirect comes back with the access
 * token in the URI fragment and must be passed to setData. setData extracts the token, and
 * requestIGData fetches the user's own record, saves token, username and id as JSON in Settings,
 * then notifies listeners. isLoggedIn, userDisplayName and getSocialNetworkData read that saved
 * JSON, and logout clears it.
 */
package com.cynetor.vnprofile.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vnprofile.Profile;
import com.cynetor.vnprofile.ProfileService;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramSocialNetwork extends SocialNetwork {
    /**
     * Replaced by each initInstance call; getInstance returns null before the first call and after
     * clearInstance.
     */
    protected static InstagramSocialNetwork g_Instance = null;

    public static InstagramSocialNetwork initInstance(Context context) {
        g_Instance = new InstagramSocialNetwork(context);
        return g_Instance;
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static InstagramSocialNetwork getInstance() {
        return g_Instance;
    }

    private InstagramSocialNetwork(Context context) {
        super(context, "instagram");
    }

    public static class Listener extends SocialNetworkListener {
        /**
         * Its name matches the string passed to notifyListeners in logout and requestIGData.
         */
        public void onIGProfileChanged() { }
    }

    @Override
    protected Class<InstagramSocialNetwork.Listener> getListenerClass() {
        return InstagramSocialNetwork.Listener.class;
    }

    @Override
    public String getSocialNetworkData(boolean tagboardEnabled) {
        String result = null;
        String userData = Settings.getInstance().getIGData();
        if (userData != null) {
            try {
                JSONObject jsonObj = JSONObjectInstrumentation.init(userData);
                String username = jsonObj.optString("username");
                String token = jsonObj.optString("access_token");
                String id = jsonObj.optString("id");
                // Each value is escaped with JSONObject.quote, so the username a"b becomes "a\"b";
                // tagboard_enabled is the quoted string "true" or "false".
                result = String.format("{\"user_id\":%s, \"username\":%s, \"access_token\":%s, \"tagboard_enabled\": \"%b\"}", JSONObject.quote(id), JSONObject.quote(username), JSONObject.quote(token), tagboardEnabled);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    @Override
    public void login() {
        super.login();
        // Without an Activity context no browser is opened and nothing else happens.
        if (m_Context != null && m_Context instanceof Activity) {
            Activity oActivity = (Activity) m_Context;

            Profile profile = Profile.getInstance();
            String instaAppId = null;
            String instaRedirectUri = null;
            if (profile != null) {
                ProfileService profileService = profile.profileService;
                if (profileService != null) {
                    instaAppId = ProfileService.INSTAGRAM_APP_ID;
                    instaRedirectUri = ProfileService.INSTAGRAM_REDIRECT_URL;
                }
            }

            String url = String.format("%s/oauth/authorize/?client_id=%s&redirect_uri=%s&response_type=token", Settings.getInstance().getHost("instagram", "https://instagram.com"), instaAppId, instaRedirectUri);
            Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            oActivity.startActivity(oIntent);
        }
    }

    @Override
    public void logout() {
        super.logout();
        // Clearing the saved JSON makes isLoggedIn false and the data getters return null.
        Settings.getInstance().setIGData(null);
        notifyListeners("onIGProfileChanged");
    }

    @Override
    public boolean isLoggedIn() {
        // Only checks that data was saved; token validity is not checked.
        String userData = Settings.getInstance().getIGData();
        return userData != null;
    }

    @Override
    public String userDisplayName() {
        String result = null;
        String userData = Settings.getInstance().getIGData();
        if (userData != null) {
            try {
                JSONObject jsonObj = JSONObjectInstrumentation.init(userData);
                // Returns null when nothing is saved or the saved text fails to parse.
                result = jsonObj.optString("username");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void setData(Uri uri) {
        if (uri != null) {
            String uriString = uri.toString();
            if (uriString != null && uriString.contains("#access_token=")) {
                int begIdx = uriString.indexOf("#access_token=") + "#access_token=".length();
                String accessToken = uriString.substring(begIdx, uriString.length());

                requestIGData(accessToken);
            }
        }
    }

    private void requestIGData(final String accessToken) {
        if (accessToken != null) {
            // Cancelling the earlier request means that Volley never delivers its response, so
            // only the latest token can overwrite the saved data.
            if (igUpdateRequest != null) {
                igUpdateRequest.cancel();
            }

            // The host can be overridden through Settings under "instagram_api"; the token is
            // URI-encoded before it goes into the query.
            String url = String.format("%s/v1/users/self/?access_token=%s", Settings.getInstance().getHost("instagram_api", "https://api.instagram.com"), Uri.encode(accessToken));
            igUpdateRequest = new Http.JsonRequest(url, new Response.Listener<Http.ObjectQueryResponse>() {
                @Override
                public void onResponse(Http.ObjectQueryResponse response) {
                    if (response != null && response.getObject() != null) {
                        JSONObject objData = response.getObject().optJSONObject("data");
                        // A reply with no "data" object leaves the saved data and the listeners
                        // untouched.
                        if (objData == null) {
                            return;
                        }
                        String username = objData != null ? objData.optString("username") : null;
                        if (username == null) {
                            username = "";
                        }
                        String id = objData != null ? objData.optString("id") : null;
                        // Uses the keys access_token, username and id, which are the ones
                        // getSocialNetworkData and userDisplayName read back.
                        String userData = String.format("{\"access_token\":%s, \"username\":%s, \"id\":%s}", JSONObject.quote(accessToken), JSONObject.quote(username), JSONObject.quote(id));
                        Settings.getInstance().setIGData(userData);

                        notifyListeners("onIGProfileChanged");
                    }
                }
            });
            Requests.getInstance().getQueue().add(igUpdateRequest);
        }
    }

    @Override
    public void onCreate() {
        if (m_Context != null && m_Context instanceof Activity) {

        }
    }

    /**
     * Holds the most recent profile request so that a newer token can cancel it.
     */
    private JsonRequest<?> igUpdateRequest;
}
