package com.pelvinex.checkout.session;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;

import com.pelvinex.checkout.flow.FlowStates;

/**
 * Reports off the main thread that the SDK started, telling debug builds of the host app apart.
 */
final class AnalyticsStartupTask extends AsyncTask<Void, Void, Void> {

    private final Context context;

    AnalyticsStartupTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        boolean debugApp = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        AnalyticsTracker.sendGenericEvent(debugApp ? FlowStates.LifecycleEvent.SDK_STARTED_IN_DEBUG_APP
                : FlowStates.LifecycleEvent.SDK_STARTED);
        return null;
    }
}
