// Stand-in for the Facebook SDK's access token: the signed-in user's id, token, permissions and expiry.
package com.facebook;

import java.util.Date;
import java.util.Set;

/**
 * Setting the current token only stores it, while the SDK also caches and broadcasts it.
 */
public final class AccessToken {
    private static AccessToken s_Current;

    private final String m_Token;
    private final String m_UserId;
    private final Set<String> m_Permissions;
    private final Date m_Expires;

    public AccessToken(String token, String userId, Set<String> permissions, Date expires) {
        m_Token = token;
        m_UserId = userId;
        m_Permissions = permissions;
        m_Expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() { return s_Current; }
    public static synchronized void setCurrentAccessToken(AccessToken token) { s_Current = token; }

    public String getToken() { return m_Token; }
    public String getUserId() { return m_UserId; }
    public Date getExpires() { return m_Expires; }
}
