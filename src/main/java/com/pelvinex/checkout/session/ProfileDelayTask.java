/*
 * Acts as DeviceProfiler's timed fallback: it runs on the Timer thread, hands its work to the
 * profiler's Handler, and there marks profiling complete and posts ThmSuccessEvent.
 */
package com.pelvinex.checkout.session;

import com.pelvinex.checkout.event.signup.ThmSuccessEvent;

import de.greenrobot.event.EventBus;

import java.util.TimerTask;

/**
 * simple task that, once the profiling delay has elapsed, marks profiling as complete and
 * notifies the application
 */
final class ProfileDelayTask extends TimerTask {
    /**
     * Held only to reach the profiler's handler.
     */
    private DeviceProfiler profiler;

    ProfileDelayTask(DeviceProfiler profiler) {
        this.profiler = profiler;
    }

    @Override
    public final void run() {
        // When release() has nulled the handler, nothing is posted and no completion is reported.
        if (profiler.handler != null) {
            // Posting moves the flag update and the event onto the handler's thread, away from the
            // Timer thread.
            profiler.handler.post(new Runnable() {
                private static final byte[] encodedStrings = {126, 0, 88, -26, -12, 5, -25, 21, 4, -8, 10, 6, -1, -32,
                        21, 4, -8, 13, -82, 83, -14, 15};

                @Override
                public final void run() {
                    byte seed = encodedStrings[1];
                    decodeText(seed).intern();
                    // The flag is set before the event is posted, so an OK end notifier that
                    // arrives later returns without posting again.
                    DeviceProfiler.markProfilingComplete();
                    EventBus.getDefault().post(new ThmSuccessEvent());
                }

                // Builds seed * 3 + 19 bytes starting at seed * 3 + 116, adding each table entry
                // from index seed * 4 + 4 onward.
                private static String decodeText(int seed) {
                    byte[] data = encodedStrings;
                    int length = seed * 3 + 19;
                    byte[] out = new byte[length];
                    int last = length - 1;
                    int index = (seed * 4) + 4;
                    int value = (seed * 3) + 116;
                    int pos = 0;
                    while (true) {
                        out[pos] = (byte) value;
                        if (pos == last) {
                            return new String(out, 0);
                        }
                        byte step = data[index];
                        pos++;
                        value += step;
                        index++;
                    }
                }
            });
        }
    }
}
