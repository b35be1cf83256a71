// Stand-in for ThreatMetrix device profiling (a plain stand-in): nothing is sent anywhere; a profile request gives a new
// session id and reports THM_OK on the main looper, unless cancelled first.
package com.threatmetrix.TrustDefenderMobile;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class TrustDefenderMobile {
    private final String m_OrgId;
    private Config m_Config;
    private volatile boolean m_Cancelled = false;

    public TrustDefenderMobile(String orgId) {
        m_OrgId = orgId;
    }

    public void init(Config config) {
        m_Config = config;
    }

    public void doProfileRequest() {
        m_Cancelled = false;
        final String sessionId = UUID.randomUUID().toString().replace("-", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!m_Cancelled && m_Config != null && m_Config.m_EndNotifier != null) {
                    m_Config.m_EndNotifier.complete(new ProfilingResult(THMStatusCode.THM_OK, sessionId));
                }
            }
        });
    }

    public void doPackageScan(int timeout) {
    }

    public void cancel() {
        m_Cancelled = true;
    }

    public void tidyUp() {
        m_Config = null;
    }
}
