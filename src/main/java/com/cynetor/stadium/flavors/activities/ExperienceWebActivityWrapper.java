/*
 * Web view activity subclass that logs destroy and pause events. On each pause it sends a
 * lifecycle analytics event marking exit from the Experience SDK, before the base class pauses.
 */
package com.cynetor.stadium.flavors.activities;

import com.zenritor.android.activities.ExperienceWebViewActivity;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.utils.CyneTorLog;

public class ExperienceWebActivityWrapper extends ExperienceWebViewActivity {

    @Override
    protected void onDestroy() {
        CyneTorLog.d("Experience", "DESTROY");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        CyneTorLog.d("Experience", "PAUSE");
        // onPause runs whenever the screen leaves the foreground, so an exit event is sent for
        // every pause, not only when the activity finishes.
        sendAnalytics();
        super.onPause();
    }

    void sendAnalytics() {
        Analytics analytics = Analytics.getInstance();
        String sdkName = "Experience";
        analytics.send(Analytics.Categories.LIFECYCLE, Analytics.Actions.EXIT_EXTERNAL_SDK, new Analytics.Property(Analytics.Properties.SDK_NAME, sdkName));
    }
}
