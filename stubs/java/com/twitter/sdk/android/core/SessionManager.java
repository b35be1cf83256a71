// Stand-in for the Twitter kit's session store: the active session, if any.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private T m_Active;

    public synchronized T getActiveSession() { return m_Active; }
    public synchronized void setActiveSession(T session) { m_Active = session; }
    public synchronized void clearActiveSession() { m_Active = null; }
}
