// Stand-in for the Facebook SDK's login (sign-in service, plain stand-in): a login completes at once on the main looper
// as a fixed stand-in user ("stand-in-user", "Stand-in User") holding a token for the permissions asked, valid 60 days;
// log out clears it.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    private static final String USER_ID = "stand-in-user";
    private static final long VALID_MS = 60L * 24 * 3600 * 1000;
    private static LoginManager g_Instance;

    private FacebookCallback<LoginResult> m_Callback;

    public static synchronized LoginManager getInstance() {
        if (g_Instance == null) g_Instance = new LoginManager();
        return g_Instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        m_Callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final Set<String> granted = new LinkedHashSet<>(permissions);
        final AccessToken token = new AccessToken("stand-in-" + UUID.randomUUID(), USER_ID, granted,
                new Date(System.currentTimeMillis() + VALID_MS));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(USER_ID, "Stand-in User"));
                if (m_Callback != null) m_Callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
