// Stand-in for the indoor-maps SDK's campaign (beacon proximity) service: keeps whether it is monitoring and for which
// app; there are no beacons, so no campaign fires by itself, and a reset has no stored campaign state to clear.
package com.valrorio.meridian.campaigns;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

public class CampaignsService {
    private static EditorKey s_MonitoredApp = null;

    public static synchronized void startMonitoring(Context context, EditorKey appKey) {
        s_MonitoredApp = appKey;
    }

    public static synchronized void stopMonitoring(Context context) {
        s_MonitoredApp = null;
    }

    public static void resetAllCampaigns(Context context, EditorKey mapKey, final MeridianRequest.Listener<Void> listener,
                                         final MeridianRequest.ErrorListener errorListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onResponse(null);
            }
        });
    }
}
