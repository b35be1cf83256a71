package com.cynetor.vnprofile;

import android.content.Context;
import android.net.Uri;

import com.cynetor.vncore.BaseModule;
import com.cynetor.vncore.data.DataActivities;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vnprofile.data.FacebookSocialNetwork;
import com.cynetor.vnprofile.data.FlickrSocialNetwork;
import com.cynetor.vnprofile.data.InstagramSocialNetwork;
import com.cynetor.vnprofile.data.Loyalty;
import com.cynetor.vnprofile.data.TwitterSocialNetwork;

public class Profile extends BaseModule
{
    /**
     * Stays null until initInstance runs, so getInstance returns null before that.
     */
    protected static Profile g_Instance = null;

    public ProfileService   profileService = null;

    //
    // Constructor - singleton - use initInstance after app start
    //
    private Profile(ProfileService ps)
    {
        super("vnprofile");

        profileService = ps;
    }

    public static Profile initInstance(ProfileService ps)
    {
        g_Instance = new Profile(ps);

        return g_Instance;
    }

    public static Profile getInstance()
    {
        return g_Instance;
    }

    /**
     * Creates the profile data singletons (they read their keys from profileService, so this runs
     * after initInstance) and hands them to DataActivities, which activates them and forwards the
     * app lifecycle and activity results. The context should be the activity: the Flickr and
     * Instagram sign-ins start the browser from it.
     */
    public void initModuleActivities(Context context)
    {
        FacebookSocialNetwork facebook = FacebookSocialNetwork.initInstance(context);
        TwitterSocialNetwork twitter = TwitterSocialNetwork.initInstance(context);
        InstagramSocialNetwork instagram = InstagramSocialNetwork.initInstance(context);
        FlickrSocialNetwork flickr = FlickrSocialNetwork.initInstance(context);
        Loyalty loyalty = Loyalty.initInstance(context);

        DataActivities dataActivities = DataActivities.getInstance();
        if (dataActivities != null) {
            dataActivities.addActivity(facebook);
            dataActivities.addActivity(twitter);
            dataActivities.addActivity(instagram);
            dataActivities.addActivity(flickr);
            dataActivities.addActivity(loyalty);
        }
    }

    /**
     * "process_launch_uri": a launch uri may be a sign-in redirect. Flickr takes it only when it
     * carries an oauth_verifier, Instagram only when it carries "#access_token=".
     */
    @Override
    public void notifyModuleForEventAsync(String event, Object data, CallbackImpl callback)
    {
        if ("process_launch_uri".equals(event) && data instanceof Uri) {
            Uri launchUri = (Uri) data;
            CyneTorLog.d("Profile", "Launch uri " + launchUri);

            if (FlickrSocialNetwork.getInstance() != null)
                FlickrSocialNetwork.getInstance().setData(launchUri);
            if (InstagramSocialNetwork.getInstance() != null)
                InstagramSocialNetwork.getInstance().setData(launchUri);

            if (callback != null)
                callback.onResult(launchUri);
        }
    }

    @Override
    @SuppressWarnings("unused")
    public Object notifyModuleForEvent(String event, Object data)
    {
        return null;
    }
}
