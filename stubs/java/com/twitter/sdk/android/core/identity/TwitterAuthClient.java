// Stand-in for the Twitter kit's sign-in (plain stand-in): authorize completes at once on the main looper as a fixed
// stand-in user ("stand_in_user", id 1) with a token and secret made for the app's consumer key; the session becomes
// the active one.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

public class TwitterAuthClient {
    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TwitterCore core;
                try {
                    core = Twitter.getCore();
                } catch (IllegalStateException e) {
                    callback.failure(new TwitterException(e.getMessage()));
                    return;
                }
                String key = core.getAuthConfig().getConsumerKey();
                TwitterAuthToken token = new TwitterAuthToken("1-" + key + "-" + UUID.randomUUID(), UUID.randomUUID().toString());
                TwitterSession session = new TwitterSession(token, 1L, "stand_in_user");
                core.getSessionManager().setActiveSession(session);
                callback.success(new Result<>(session));
            }
        });
    }

    /** The stand-in's sign-in needs no activity result, so there is nothing to hand on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
