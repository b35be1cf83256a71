/*
 * Says whether a username is present or absent.
 */
package com.pelvinex.checkout.analytics.event;

public enum UsernameState {
    PRESENT, ABSENT
}
