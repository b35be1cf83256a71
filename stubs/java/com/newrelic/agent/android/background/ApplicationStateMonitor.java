// Stand-in for the New Relic agent's application state monitor: counts started activities and reports nothing.
package com.newrelic.agent.android.background;

public class ApplicationStateMonitor {
    private static final ApplicationStateMonitor g_Instance = new ApplicationStateMonitor();
    private int m_Started = 0;

    public static ApplicationStateMonitor getInstance() {
        return g_Instance;
    }

    public synchronized void activityStarted() {
        m_Started++;
    }

    public synchronized void activityStopped() {
        if (m_Started > 0) m_Started--;
    }
}
