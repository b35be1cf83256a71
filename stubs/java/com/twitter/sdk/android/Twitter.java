// Stand-in for the Twitter kit (a sign-in service): a Fabric kit holding its core; the kit started last is the one the
// static calls use.
package com.twitter.sdk.android;

import android.content.Context;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
    private static Twitter s_Started;
    public final TwitterCore core;

    public Twitter(TwitterAuthConfig authConfig) {
        core = new TwitterCore(authConfig);
    }

    @Override
    protected void onStart(Context context) {
        synchronized (Twitter.class) {
            s_Started = this;
        }
    }

    public static synchronized TwitterCore getCore() {
        if (s_Started == null) throw new IllegalStateException("Fabric.with has not started the Twitter kit");
        return s_Started.core;
    }

    public static SessionManager<TwitterSession> getSessionManager() {
        return getCore().getSessionManager();
    }
}
