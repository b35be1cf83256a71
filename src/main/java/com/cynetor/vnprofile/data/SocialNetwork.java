/*
 * Base class for a social network account that can be linked to the signed-in user through the
 * user service. The network name picks both the settings key for the cached link reply and the
 * endpoint path: the name "twitter" posts to "<user
 * host>api/v2/users/<uuid>/twitter_account.json". Subclasses supply login, logout and the request
 * body through getSocialNetworkData. link posts that body and unlink deletes the link, each
 * caching or clearing the server's reply and notifying listeners, and an account counts as linked
 * when a cached reply exists.
 */
package com.cynetor.vnprofile.data;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuth;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.utils.CyneTorLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialNetwork extends DataActivity {

    //--------------------------------------------
    // data
    //--------------------------------------------

    private String name;
    /**
     * Last server reply for the link, restored in activate; non-null means linked.
     */
    private JSONObject linkedAccount;
    /**
     * Shared by link and unlink, so starting either one cancels the other's pending request.
     */
    private JsonRequest<?> socialRequest;

    //--------------------------------------------
    // constructor
    //--------------------------------------------

    public SocialNetwork(Context context, String appName) {
        super(context);
        name = appName;
    }

    //--------------------------------------------
    // data activity
    //--------------------------------------------

    @Override
    public void activate() {
        super.activate();

        // Restores the cached reply so isLinked is right before any network call; a malformed
        // cached string is logged and leaves the field unchanged.
        String data = Settings.getInstance().getLinkedAccountData(name);
        if (data != null) {
            try {
                linkedAccount =JSONObjectInstrumentation.init(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    public String getName(){
        return name;
    }

    /**
     * The base version returns null, which makes link stop before sending anything; subclasses
     * return the JSON body.
     */
    public String getSocialNetworkData(boolean tagboardEnabled) {
        return null;
    }

    public void login(){
        //implemented by subclasses for their social network
    }

    public void logout(){
        //implemented by subclasses for their social network
    }

    public boolean isLoggedIn(){
        return false;
    }

    public String userDisplayName(){
        return null;
    }

    //--------------------------------------------
    // social post api
    //--------------------------------------------

    public void link(final boolean tagboardEnabled) {

        // cancel any current request
        if (socialRequest != null)
            socialRequest.cancel();

        // get current auth
        OAuth auth =  User.getInstance().getUserAuthProvider();
        // Without auth nothing is sent, and the request cancelled above stays cancelled.
        if (auth == null)
            return;


        String data = getSocialNetworkData(tagboardEnabled);
        // No body means nothing to link, so no request is built.
        if (data == null)
            return;

        // build a request
        String userUUID = User.getInstance().getUserUUID();
        String url = String.format("%sapi/v2/users/%s/%s_account.json",
                Environments.getInstance().getEnvironment().getUserHost(),userUUID, name);

        // send to service
        socialRequest = new Http.JsonRequest(
                Request.Method.POST,
                url,
                data,
                auth,
                new Response.Listener<Http.ObjectQueryResponse>() {
                    @Override
                    public void onResponse(Http.ObjectQueryResponse response) {
                        socialRequest = null;


                        CyneTorLog.d("Social", "Added " + name + " user with response code " + (response != null ? response.getResponseCode() : -1));

                        // Only a reply with a body updates the cache, but listeners are notified
                        // either way, so callers should check isLinked.
                        if (response != null && response.getString() != null) {
                            // save locally and deliver callback
                            Settings.getInstance().setLinkedAccountData(name, response.getString());
                            linkedAccount = response.getObject();
                        }

                        notifyListeners("onSocialNetworkLinkedChanged");
                    }
                });

        // add to request queue
        Requests.getInstance().getQueue().add(socialRequest);
    }

    public void unlink() {

        // cancel any current request
        if (socialRequest != null)
            socialRequest.cancel();

        // get current auth
        OAuth auth =  User.getInstance().getUserAuthProvider();
        if (auth == null)
            return;

        // build a request
        String userUUID = User.getInstance().getUserUUID();
        String url = String.format("%sapi/v2/users/%s/%s_account.json",
                Environments.getInstance().getEnvironment().getUserHost(),userUUID, name);

        // send to service
        socialRequest = new Http.JsonRequest(
                Request.Method.DELETE,
                url,
                null,
                auth,
                new Response.Listener<Http.ObjectQueryResponse>() {
                    @Override
                    public void onResponse(Http.ObjectQueryResponse response) {
                        // Any reply, whatever its response code, clears the cached link here.
                        socialRequest = null;

                        CyneTorLog.d("Social", "Deleted " + name + " user with response code " + (response != null ? response.getResponseCode() : -1));

                        // clear locally saved data
                        Settings.getInstance().setLinkedAccountData(name, null);

                        // clear linked account and deliver callback
                        linkedAccount = null;

                        notifyListeners("onSocialNetworkLinkedChanged");
                    }
                });

        // add to request queue
        Requests.getInstance().getQueue().add(socialRequest);
    }


    public boolean isLinked() {
        return  linkedAccount != null ;
    }


    public boolean isTagBoardEnabled() {
        // False when not linked or when the cached reply has no such flag.
        return  linkedAccount == null ? false : linkedAccount.optBoolean( "tagboard_enabled");
    }

    //--------------------------------------------
    // social network listener
    //--------------------------------------------

    public static class SocialNetworkListener extends DataActivity.Listener {
        /**
         * Called by name through the string passed to notifyListeners.
         */
        public void onSocialNetworkLinkedChanged() {
        }
    }


}
