package com.pelvinex.checkout.core;

/**
 * Timings of a signed-in session, in seconds: how long a session lasts, the grace period after a
 * token renewal before the next renewal is due, how often the session is checked, and how long a
 * renewal is waited for before another may start.
 */
public abstract class ConfigBase {

    public static int authRefreshCallDelay = 900;
    public static int authRefreshCallTimeout = 60;
    public static int authSessionExpireTimeout = 5;
    public static int authSessionExpireCountdown = 30;
}
