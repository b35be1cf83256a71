package com.pelvinex.checkout.session;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;

import com.pelvinex.checkout.flow.FlowStates;

/**
 * Reports off the main thread on what kind of device checkout is launched: screens of the large
 * size class or above count as tablets.
 */
final class AnalyticsLaunchTask extends AsyncTask<Void, Void, Void> {

    private final Context context;

    AnalyticsLaunchTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        int sizeClass = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        AnalyticsTracker.sendGenericEvent(sizeClass >= Configuration.SCREENLAYOUT_SIZE_LARGE
                ? FlowStates.LifecycleEvent.LAUNCHED_ON_TABLET : FlowStates.LifecycleEvent.LAUNCHED_ON_PHONE);
        return null;
    }
}
