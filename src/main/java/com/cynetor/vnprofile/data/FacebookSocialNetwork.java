/*
 * Wraps the Facebook SDK's login state behind the SocialNetwork interface. initInstance builds a
 * process-wide instance that initializes the SDK and creates the CallbackManager. login registers
 * a result callback and starts a read-permission login from the hosting Activity. The result only
 * reaches that callback if the Activity forwards its onActivityResult here, because this class
 * passes it on to the CallbackManager. Token, expiry, login state and display name are read live
 * from the SDK's current AccessToken and Profile rather than kept here, and each outcome is
 * reported to listeners by method name through notifyListeners.
 */
package com.cynetor.vnprofile.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.BaseModule;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class FacebookSocialNetwork extends SocialNetwork {
    /**
     * Replaced by each initInstance call; getInstance returns null before the first call and after
     * clearInstance.
     */
    protected static FacebookSocialNetwork g_Instance = null;

    public static FacebookSocialNetwork initInstance(Context context) {
        g_Instance = new FacebookSocialNetwork(context);
        return g_Instance;
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static FacebookSocialNetwork getInstance() {
        return g_Instance;
    }

    private FacebookSocialNetwork(Context context) {
        super(context, "facebook");
        // Uses m_Context, so it relies on the superclass constructor having stored the context
        // first.
        FacebookSdk.sdkInitialize(m_Context);
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * The strings passed to notifyListeners in this class match these method names, so renaming a
     * method here means changing those strings as well.
     */
    public static class Listener extends SocialNetworkListener {
        public void onFBProfileChanged() {
        }
        public void onFBLoginCancelled() { }
        public void onFBLoginError() { }
    }

    @Override
    protected Class<FacebookSocialNetwork.Listener> getListenerClass() {
        return FacebookSocialNetwork.Listener.class;
    }

    @Override
    public String getSocialNetworkData(boolean tagboardEnabled) {
        // Returns null when there is no current token; otherwise it builds a JSON object string
        // from the token's user id, token string and expiry.
        String result = null;
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            String user_id = token.getUserId();
            String access_token = token.getToken();
            Date oExpires = token.getExpires();
            SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The expiry is rendered as "yyyy-MM-dd HH:mm:ss" in the America/Los_Angeles zone, so
            // the receiver must read it in that zone.
            oDateFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
            String expires_at = oDateFormat.format(oExpires);
            // With %b, tagboard_enabled comes out as the quoted string "true" or "false", not as a
            // JSON boolean.
            result = String.format("{\"user_id\":\"%s\", \"access_token\":\"%s\", \"tagboard_enabled\":\"%b\", \"expires_at\": \"%s\"}", user_id, access_token, tagboardEnabled, expires_at);
            }
        return result;
        }

    @Override
    public void login() {
        super.login();
        // Each branch only notifies; listeners learn the new state by calling isLoggedIn,
        // userDisplayName or getSocialNetworkData, which read the SDK's current token.
        FacebookCallback<LoginResult> oCallback = new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    notifyListeners("onFBProfileChanged");
                }

                @Override
                public void onCancel() {
                    notifyListeners("onFBLoginCancelled");
                }

                @Override
                public void onError(FacebookException e) {
                    notifyListeners("onFBLoginError");
                }
            };

            // When the context is not an Activity, the login is never started and no listener is
            // notified.
            if (callbackManager != null && m_Context instanceof Activity) {
                LoginManager.getInstance().registerCallback(callbackManager, oCallback);
                LoginManager.getInstance().logInWithReadPermissions((Activity)m_Context, Arrays.asList("user_friends"));
            }
        }

    @Override
    public void logout() {
        super.logout();
        // Clearing the SDK's current token makes isLoggedIn return false; listeners get the same
        // profile-changed event as after a successful login.
        LoginManager.getInstance().logOut();
        notifyListeners("onFBProfileChanged");
    }

    @Override
    public boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    @Override
    public String userDisplayName() {
        String result = null;
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            result = profile.getName();
        }
        return result;
    }

    /**
     * With no current token, no request is sent and the callback is never invoked, so callers must
     * not wait on it in that case.
     */
    public void getFriends(final BaseModule.CallbackImpl callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            GraphRequest request = new GraphRequest(token, "/me/friends", null, HttpMethod.GET, new GraphRequest.Callback() {
                public void onCompleted(GraphResponse response) {
                    String data = null;
                    // A response that carries no JSON object still yields onResult(null), so the
                    // callback runs once for every completed request.
                    if (response != null) {
                        JSONObject jsonObject = response.getJSONObject();
                        if (jsonObject != null) {
                            data = JSONObjectInstrumentation.toString(jsonObject);
                        }
                        callback.onResult(data);
                    }
                    else {
                        callback.onResult(null);
                    }
                }
            });
            request.executeAsync();
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Created once in the constructor and shared by login and onActivityResult.
     */
    private CallbackManager callbackManager;
}
