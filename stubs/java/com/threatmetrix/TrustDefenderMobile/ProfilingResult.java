// Stand-in for ThreatMetrix's profiling result: status and session id.
package com.threatmetrix.TrustDefenderMobile;

public class ProfilingResult {
    private final THMStatusCode m_Status;
    private final String m_SessionID;

    ProfilingResult(THMStatusCode status, String sessionID) {
        m_Status = status;
        m_SessionID = sessionID;
    }

    public THMStatusCode getStatus() { return m_Status; }
    public String getSessionID() { return m_SessionID; }
}
