// Stand-in for the Twitter kit's app credentials.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String m_ConsumerKey;
    /**
     * The secret is kept, but this stub has no getConsumerSecret, which the Twitter kit's class
     * has.
     */
    private final String m_ConsumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        m_ConsumerKey = consumerKey;
        m_ConsumerSecret = consumerSecret;
    }

    public String getConsumerKey() { return m_ConsumerKey; }
}
