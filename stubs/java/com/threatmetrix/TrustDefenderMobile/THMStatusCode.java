// Stand-in for ThreatMetrix's profiling status codes.
package com.threatmetrix.TrustDefenderMobile;

public enum THMStatusCode {
    THM_OK,
    THM_Interrupted_Error
}
