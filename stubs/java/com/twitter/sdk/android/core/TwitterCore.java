// Stand-in for the Twitter kit's core: the credentials and the session store.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private final TwitterAuthConfig m_AuthConfig;
    private final SessionManager<TwitterSession> m_SessionManager = new SessionManager<>();

    public TwitterCore(TwitterAuthConfig authConfig) {
        m_AuthConfig = authConfig;
    }

    public TwitterAuthConfig getAuthConfig() { return m_AuthConfig; }
    public SessionManager<TwitterSession> getSessionManager() { return m_SessionManager; }

    public void logOut() {
        m_SessionManager.clearActiveSession();
    }
}
