// Stand-in for ThreatMetrix's end-of-profiling callback.
package com.threatmetrix.TrustDefenderMobile;

public interface EndNotifier {
    void complete(ProfilingResult result);
}
