package com.pelvinex.checkout.services;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.pelvinex.checkout.session.LogReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the named app events of the review screen and sends them to the service's log in one
 * record when flushed.
 */
public final class AppEventsTracker {

    public static final AppEventsTracker instance = new AppEventsTracker();

    private final List<String> pending = new ArrayList<>();

    private AppEventsTracker() {
    }

    public synchronized void logEvent(String eventName) {
        pending.add(eventName);
    }

    public synchronized void flush() {
        if (pending.isEmpty()) {
            return;
        }
        ArrayMap<String, String> record = new ArrayMap<>();
        record.put("appEvents", TextUtils.join(",", pending));
        pending.clear();
        LogReporter.sendLog(record);
    }
}
