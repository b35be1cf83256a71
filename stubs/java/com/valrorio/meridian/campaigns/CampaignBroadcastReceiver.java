// Stand-in for the indoor-maps SDK's campaign receiver: hands a campaign broadcast (extras "campaign_name" and
// "broadcaster_name") to the app's subclass.
package com.valrorio.meridian.campaigns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class CampaignBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        onReceive(context, intent, intent.getStringExtra("campaign_name"), intent.getStringExtra("broadcaster_name"));
    }

    protected abstract void onReceive(Context context, Intent intent, String campaignName, String broadcasterName);
}
