package com.pelvinex.checkout.analytics.event;

/**
 * Whether a username looks like the answer format the library expects.
 */
public enum UsernameFormat {
    MATCHING, OTHER
}
