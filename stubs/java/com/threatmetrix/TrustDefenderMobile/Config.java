// Stand-in for ThreatMetrix's profiling configuration.
package com.threatmetrix.TrustDefenderMobile;

import android.content.Context;

/**
 * TrustDefenderMobile here reads only the end notifier, so the timeout, location and server
 * settings change nothing.
 */
public class Config {
    int m_Timeout;
    boolean m_RegisterForLocationServices;
    Context m_Context;
    String m_FPServer;
    EndNotifier m_EndNotifier;

    public Config setTimeout(int seconds) { m_Timeout = seconds; return this; }
    public Config setRegisterForLocationServices(boolean register) { m_RegisterForLocationServices = register; return this; }
    public Config setContext(Context context) { m_Context = context; return this; }
    public Config setFPServer(String server) { m_FPServer = server; return this; }
    public Config setEndNotifier(EndNotifier notifier) { m_EndNotifier = notifier; return this; }
}
