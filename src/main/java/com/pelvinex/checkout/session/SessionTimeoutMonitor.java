/*
 * Polls a session's age on a daemon thread and asks the AuthSessionManager listener to refresh the
 * token or log out. start resets lastStartTime and launches a SessionTimerThread that calls
 * checkSession every pollInterval until stop or a later start flags it to end. pause writes the
 * current time into lastStartTime, while resume writes it into lastPauseTime and clears
 * expiryTime. checkSession compares those stamps with timeoutMillis, gracePeriod and lockDuration.
 * setListener must run before a check reaches refresh or logout, since listener is used without a
 * null check.
 */
package com.pelvinex.checkout.session;

import com.pelvinex.checkout.fragment.AnalyticsSubject;

import java.util.Date;
import java.util.UUID;

public final class SessionTimeoutMonitor implements AuthSessionManager.SessionListener {

    private static final byte[] encodedTable = {33, -75, 101, 59, 31, -13, 14, -81, 84, -13, 15, 1, -9, 7, 0, -77, 85, -10, 5,
            -7, 11, 7, 0, -83, 78, 9, -1, 2, -83, 67, 4, -68, 72, 12, -12, -3, 20, -14, 14, -81, 85, -11, -6, 14, -77,
            87, -1, -4, -3, -5, 10, -77, 83, -12, 2, 13, -12, 15, -10, -71, 78, -3, 6, -4, 5, 9, -7, -76, 74, 6, 7, -14,
            14, 5, -20, 12, 1, 1, 1, 74, 11, -28, -1, 28, -3, -5, 10, -40, 52, -7, -6, 10, -12, 0, -41, -25, 55, -1, 28,
            -3, -5, 10, -77, 74, 11, -82, 70, 20, -7, -6, 10, -12, 0, 1, 79, 2, 9, -60, 0, -25, 22, 5, -7, 14, -81, 84,
            -13, 16, -83, 78, -39, 29, 18, -5, -2, -3, 15, 2, -33, 20, 2, 13, -12, 15, -10, -17, -1, 28, -3, -5, 10,
            -42, 31, 12, 1, -75, 85, -4, -78, 2, -18, 18, 3, 0, -25, 22, 5, -7, 14, 1, 1, 1, 73, -6, 19, -29, 31, -13,
            14, -30, 19, 15, 1, -9, 7, 0, -40, 52, -7, -6, 10, -12, 0, -41, -25, 2, -4, 2, 1, 1, 1, 87, -33, 28, -3, -5,
            10, -27, 20, 13, 5, -11, 10, -12, 15, -32, 20, 2, 13, -12, 15, -10, -45, -25, 1, 70, 20, -7, -6, 10, 8, -88,
            85, -10, 5, -7, -68, 74, 6, -77, 1, 1, 1, 87, -33, 28, -3, -5, 10, -27, 20, 13, 5, -11, 10, -12, 15, -32,
            20, 2, 13, -12, 15, -10, -71, 14, -12, 85, -4, 1, -78, 84, -3, 1, 0, -77, 85, -4, -78, 85, -1, 8, -88, 66,
            7, -5, 9, 6, -77, 1, 78, -39, 29, 18, -5, -2, -3, 15, 2, -33, 20, 2, 13, -12, 15, -10, -17, -1, 28, -3, -5,
            10, -42, 31, 12, 1, -49, -25, 7, 1, 1, 1, 87, -33, 28, -3, -5, 10, -27, 20, 13, 5, -11, 10, -12, 15, -32,
            20, 2, 13, -12, 15, -10, -71, 14, -12, 79, 2, -78, 87, -20, 12, -2, -4, -67, 87, -1, -4, -3, -5, 10, -77,
            85, -4, -78, 83, -12, 2, 13, -12, 15, -10, 34, -78, 66, 3, 18, -10, 7, 0, -12, 15, -13, 16, -29, -1, 28, -3,
            -5, 10, -25, 22, 5, -7, 14};

    private static int seedValue = 161;

    private static final byte[] threadNameTable = {106, 115, 110, 51, -20, -3, 9, -12, 83, -83, 13, -9, 14, 5, -2, 69, -69, -2,
            -4, 6, -9, 12, 4, 2, 0, 20, -16, -1, 12, -4, 8, -17, -13, 1, 11, -5, 2, 27, -20, -3, 9, -12, 31, -19,
            -9, 14, 5, -2, 69};

    private static int threadSeed = 116;

    /**
     * Receives refreshToken and logout from checkSession; it is assigned only through setListener.
     */
    private AuthSessionManager listener;
    /**
     * Reference point for the overall timeout; it is set by start, by pause and after each logout.
     */
    private long lastStartTime;
    /**
     * Null until resume runs, and null again after each logout; while it is null the grace-period
     * refresh is never reached.
     */
    private Long lastPauseTime;
    private SessionTimerThread monitorThread;
    /**
     * Written both by the timer thread in checkSession and by resume on the caller's thread.
     */
    private volatile Long expiryTime;
    /**
     * The constructor requires this to be greater than gracePeriod.
     */
    private final long timeoutMillis;
    private final long gracePeriod;
    /**
     * Sleep between checks, so a logout or refresh can happen up to this long after its deadline.
     */
    private final long pollInterval;
    /**
     * After a refresh, expiryTime is set this far ahead, and no further refresh happens until it
     * passes.
     */
    private final long lockDuration;

    // Logs out once the session has timed out, or refreshes the token when the grace period has passed.
    private void checkSession() {
        byte seed = encodedTable[30];
        decodeString(seed, seed | 0x9b, encodedTable[18]);
        long now = System.currentTimeMillis();
        boolean pauseExpired;
        // Two logout triggers are tested in turn: more than timeoutMillis since lastPauseTime, and
        // otherwise lastStartTime older than timeoutMillis. Either one falls through to the logout
        // at the end.
        if (lastPauseTime == null) {
            pauseExpired = false;
        } else {
            pauseExpired = now - lastPauseTime > timeoutMillis;
            if (pauseExpired) {
                byte length = encodedTable[32];
                decodeString(encodedTable[52], length, length >>> 1);
            }
        }
        if (!pauseExpired) {
            boolean sessionExpired = lastStartTime + timeoutMillis < now;
            decodeString(encodedTable[52], seedValue + 4, -encodedTable[95]);
            decodeString(encodedTable[52], 220, encodedTable[10]);
            decodeString(encodedTable[62], 314, encodedTable[14]);
            if (!sessionExpired) {
                boolean graceExpired = false;
                // With neither timeout hit, a refresh is due only if lastPauseTime is set, no
                // expiryTime lies in the future and lastPauseTime is more than gracePeriod old.
                if (lastPauseTime == null) {
                    decodeString(encodedTable[52], 315, encodedTable[88]);
                } else if (expiryTime != null && expiryTime > now) {
                    new StringBuilder().append(decodeString(encodedTable[52], 236, -encodedTable[15])).append(new Date(expiryTime.longValue()))
                            .append(decodeString(encodedTable[52], 109, encodedTable[30])).append(new Date(now));
                } else {
                    // Example: timeoutMillis 600000, gracePeriod 60000, with resume and
                    // lastStartTime both at 0. A check at 70000 finds neither timeout hit, and 0 +
                    // 60000 < 70000, so expiryTime becomes 70000 + lockDuration and refreshToken
                    // is called. Checks before that expiry take the branch above and do nothing,
                    // and the first check after it refreshes again.
                    graceExpired = lastPauseTime.longValue() + gracePeriod < now;
                    decodeString(encodedTable[52], 194, -encodedTable[95]);
                    decodeString(encodedTable[52], 220, encodedTable[10]);
                    decodeString(encodedTable[62], 314, encodedTable[14]);
                }
                if (graceExpired) {
                    expiryTime = lockDuration + now;
                    new StringBuilder().append(decodeString(encodedTable[30], 114, -encodedTable[87])).append(new Date(expiryTime.longValue()));
                    listener.refreshToken();
                    return;
                }
                decodeString(37, 368, encodedTable[13]);
                return;
            }
        }
        // Resetting both stamps starts a fresh timeout window, so the next polls do not log out
        // again at once; the thread keeps running.
        lastPauseTime = null;
        lastStartTime = System.currentTimeMillis();
        listener.logout(null);
        AnalyticsTracker.sendSelectionEvent(AnalyticsSubject.SESSION_EXPIRED);
    }

    public SessionTimeoutMonitor(long tm, long gp, long pi, long ld) {
        // Only the timeout-versus-grace relation is checked here. A negative pollInterval is
        // accepted, but it makes Thread.sleep throw IllegalArgumentException inside the timer
        // thread, which ends its loop.
        if (tm <= gp) throw new IllegalArgumentException(decodeString(-encodedTable[179], encodedTable[14], -encodedTable[59]));
        this.timeoutMillis = tm;
        this.gracePeriod   = gp;
        this.pollInterval  = pi;
        this.lockDuration  = ld;
    }
    @Override
    public final void setListener(AuthSessionManager listener) {
        this.listener = listener;
    }
    @Override
    public final boolean isRunning() {
        // start and stop drop the old reference at once, so this reports false right after stop
        // even while the old thread finishes its last sleep.
        return monitorThread != null && monitorThread.isAlive();
    }
    @Override
    public final void start() {
        byte seed = encodedTable[14];
        decodeString(seed, seed | 0x9b, encodedTable[162]);
        // The previous thread is only flagged, not interrupted, so it ends after its current check
        // and sleep while the new one starts with a fresh lastStartTime.
        if (monitorThread != null) {
            monitorThread.stopRunning();
            monitorThread = null;
        }

        monitorThread = new SessionTimerThread();
        lastStartTime = System.currentTimeMillis();
        monitorThread.start();
    }

    @Override
    public final void stop() {
        byte seed = encodedTable[14];
        decodeString(seed, seed | 0xbf, encodedTable[27]);

        if (monitorThread != null) {
            monitorThread.stopRunning();
            monitorThread = null;
        }
    }
    @Override
    public final void pause() {
        // Moves the overall timeout window forward to now; lastPauseTime is not touched.
        lastStartTime = System.currentTimeMillis();
    }
    @Override
    public final void resume() {
        decodeString(encodedTable[11], 376, encodedTable[6]);

        // Clearing expiryTime lets a new refresh fall due once gracePeriod has passed since this
        // call.
        lastPauseTime = System.currentTimeMillis();
        expiryTime    = null;
    }

    static void logTick() {}

    // Decodes an interned string from encodedTable.
    private static String decodeString(int valueSeed, int offset, int lengthSeed) {
        // Builds lengthSeed + 2 characters. The first is 115 - valueSeed, and each next one adds
        // encodedTable[offset + 4 + i] minus 1, so lengthSeed + 1 bytes are read starting at
        // encodedTable[offset + 4].
        byte[] table = encodedTable;
        int length = lengthSeed + 2;
        byte[] resultBytes = new byte[length];
        int last = length - 1;
        int value = 115 - valueSeed;
        int position = offset + 4;
        int count = 0;
        while (true) {
            resultBytes[count] = (byte) value;
            if (count == last) {
                // Interned, so equal results share one pooled String instance.
                return new String(resultBytes, 0).intern();
            }
            count++;
            byte step = table[position];
            position++;
            value = value + step - 1;
        }
    }

    // Decodes a string from threadNameTable.
    private static String decodeThreadString(int lengthSeed, int valueSeed, int offset) {
        // Builds lengthSeed + 8 characters. The first is 115 - valueSeed, and each next one
        // subtracts threadNameTable[offset + 5 + i] and adds 1, reading lengthSeed + 7 bytes. The
        // result is not interned here; callers intern it.
        byte[] table = threadNameTable;
        int length = lengthSeed + 8;
        byte[] resultBytes = new byte[length];
        int last = length - 1;
        int value = 115 - valueSeed;
        int position = offset + 4;
        int count = 0;
        while (true) {
            resultBytes[count] = (byte) value;
            if (count == last) {
                return new String(resultBytes, 0);
            }
            count++;
            position++;
            value = value - table[position] + 1;
        }
    }

    final class SessionTimerThread extends Thread {

        /**
         * Cleared by stopRunning; the loop looks at it only after each check and sleep.
         */
        private boolean running = true;

        SessionTimerThread() {
            // The name is a decoded prefix followed by a random UUID, so each timer thread's name
            // differs; as a daemon, the thread does not keep the JVM alive.
            super(decodeThreadString(threadNameTable[34], threadSeed & 0xa8, threadNameTable[37] - 1).intern() + UUID.randomUUID().toString());
            this.setDaemon(true);
        }

        @Override
        public final void run() {
            byte seed = threadNameTable[24];
            decodeThreadString(seed, seed, -threadNameTable[43]).intern();
            logTick();
            // Each pass checks first and sleeps second, so the first check runs right after start;
            // interrupts are swallowed and the loop simply continues.
            while (running) {
                checkSession();
                try {
                    Thread.sleep(pollInterval);
                } catch (InterruptedException ignored) {
                }
            }
            decodeThreadString(threadNameTable[10], threadNameTable[42], threadNameTable[27]).intern();
            logTick();
        }

        public final void stopRunning() {
            this.running = false;
        }
    }
}
