/*
 * Twitter version of the linkable social network, registered under the name "twitter". The
 * constructor sets up the Twitter kit with the app's consumer credentials and an auth client.
 * login runs the kit's authorization flow, which completes only when the host activity forwards
 * its results to onActivityResult. The resulting active session supplies the token fields that
 * link posts to the user service, and login state is read from that session rather than stored
 * here.
 */
package com.cynetor.vnprofile.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vnprofile.Profile;
import com.cynetor.vnprofile.ProfileService;

import io.fabric.sdk.android.Fabric;

public class TwitterSocialNetwork extends SocialNetwork {

    //--------------------------------------------
    // singleton and initialization
    //--------------------------------------------

    protected static TwitterSocialNetwork g_Instance = null;
    public static TwitterSocialNetwork initInstance(Context context) {
        g_Instance = new TwitterSocialNetwork(context);
        return g_Instance;
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static TwitterSocialNetwork getInstance() {
        return g_Instance;
    }


    //--------------------------------------------
    // twitter data
    //--------------------------------------------

    private Twitter twitter;
    private TwitterAuthClient twitterClient;


    //--------------------------------------------
    // constructor
    //--------------------------------------------

    private TwitterSocialNetwork(Context context) {
        super(context, "twitter");

        // Credentials stay null unless a Profile instance with a non-null profile service exists,
        // and then come from the ProfileService constants.
        String consumerKey = null;
        String consumerSecret = null;
        Profile profile = Profile.getInstance();
        if (profile != null) {
            ProfileService profileService = profile.profileService;
            if (profileService != null) {
                consumerKey = ProfileService.TWITTER_CONSUMER_KEY;
                consumerSecret = ProfileService.TWITTER_CONSUMER_SECRET;
            }
        }
        TwitterAuthConfig authConfig = new TwitterAuthConfig(consumerKey, consumerSecret);
        twitter = new Twitter(authConfig);

        // Registers the configured kit with the context before the auth client is created.
        Fabric.with(context, twitter);
        twitterClient = new TwitterAuthClient();

    }

    /**
     * Returns the Twitter listener type, which adds onTwitterProfileChanged to the inherited link
     * callback.
     */
    @Override
    protected Class<com.cynetor.vnprofile.data.TwitterSocialNetwork.Listener> getListenerClass() { return com.cynetor.vnprofile.data.TwitterSocialNetwork.Listener.class; }

    @Override
    public String getSocialNetworkData(boolean tagboardEnabled) {

        // Without an active session there are no tokens, and the null return makes link send
        // nothing.
        TwitterSession activeSession = Twitter.getSessionManager().getActiveSession();
        if (activeSession == null)
            return null;

        String data = null;
        TwitterAuthToken authToken = activeSession.getAuthToken();
        String token = authToken.token;
        String token_secret = authToken.secret;
        // Turns the numeric user id into a string, so 42 becomes "42".
        String user_id = "" + activeSession.getUserId();
        String screen_name = activeSession.getUserName();
        // %b writes true or false inside quotes, so tagboard_enabled goes out as a string such as
        // "true".
        data = String.format("{" +
                "\"user_id\":\"%s\", " +
                "\"username\":\"%s\", " +
                "\"access_token\":\"%s\", " +
                "\"token_secret\":\"%s\", " +
                "\"tagboard_enabled\": \"%b\"" +
                "}",
                user_id,
                screen_name,
                token,
                token_secret,
                tagboardEnabled);

        return data;
    }

    //--------------------------------------------
    // login handling
    //--------------------------------------------



    @Override
    public void login(){
        //call login on social network
        super.login();
        // Authorization needs an Activity context; with any other context the call is skipped
        // without notice.
        if (twitterClient != null && m_Context instanceof Activity) {
            twitterClient.authorize((Activity) m_Context, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {

                    // Success only notifies; isLoggedIn and getSocialNetworkData later read the
                    // session from the session manager.
                    notifyListeners("onTwitterProfileChanged");
                }

                @Override
                public void failure(TwitterException exception) {
                    // Failures are only logged, and listeners are not told.
                    CyneTorLog.d(this, "Error while authenticating a twitter user");
                }
            });
        }
    }

    @Override
    public void logout(){
        super.logout();
        //call logout on social network
        if (twitter != null && twitter.core != null){
            // Ends the kit's session; listeners are notified whether or not a session existed, and
            // the server-side link stays until unlink.
            twitter.core.logOut();
        }
        notifyListeners("onTwitterProfileChanged");
    }

    @Override
    public boolean isLoggedIn(){
        // Logged in means the kit has an active session.
        return Twitter.getSessionManager().getActiveSession() != null;
    }

    @Override
    public String userDisplayName(){
        TwitterSession activeSession = Twitter.getSessionManager().getActiveSession();
        return activeSession != null ? activeSession.getUserName() : null;
    }


    //--------------------------------------------
    // activity interface
    //--------------------------------------------

    @Override
    public void onCreate() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (twitterClient != null){
            // The hosting activity must forward its results here for authorize to complete.
            twitterClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    //--------------------------------------------
    // twitter listener
    //--------------------------------------------

    public static class Listener extends SocialNetwork.SocialNetworkListener {
        /**
         * Called by name through the string passed to notifyListeners.
         */
        public void onTwitterProfileChanged() {
        }
    }


}
