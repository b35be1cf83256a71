// Stand-in for the Twitter kit's signed-in session: user id, user name and token.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken m_AuthToken;
    private final long m_UserId;
    private final String m_UserName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        m_AuthToken = authToken;
        m_UserId = userId;
        m_UserName = userName;
    }

    public TwitterAuthToken getAuthToken() { return m_AuthToken; }
    public long getUserId() { return m_UserId; }
    public String getUserName() { return m_UserName; }
}
