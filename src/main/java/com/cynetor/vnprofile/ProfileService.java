package com.cynetor.vnprofile;

/**
 * Abstract class that is used for integration of Profile;
 * the host app sets these keys (the social networks read them when their singletons are built)
 */
public abstract class ProfileService {

    public static String TWITTER_CONSUMER_KEY = "TWITTER_CONSUMER_KEY_PLACEHOLDER";
    public static String TWITTER_CONSUMER_SECRET = "TWITTER_CONSUMER_SECRET_PLACEHOLDER";

    public static String INSTAGRAM_APP_ID = "INSTAGRAM_APP_ID_PLACEHOLDER";
    /**
     * Instagram redirects here with "#access_token=..."; the app receives it as a launch uri.
     */
    public static String INSTAGRAM_REDIRECT_URL = "stadium://instagram";

    public static String FLICKR_CONSUMER_KEY = "FLICKR_CONSUMER_KEY_PLACEHOLDER";
    public static String FLICKR_CONSUMER_SECRET = "FLICKR_CONSUMER_SECRET_PLACEHOLDER";
    /**
     * Url scheme of the Flickr callback: "<scheme>://www.flickr.com?oauth_verifier=...".
     */
    public static String FLICKER_CALLBACK_URL = "stadium";

}
