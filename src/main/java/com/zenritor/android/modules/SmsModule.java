package com.zenritor.android.modules;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens the messaging app on a new text holding the page's content; the user picks the recipient
 * and sends it. desc titles the app chooser.
 */
public class SmsModule {

    private final Context context;

    public SmsModule(Context context) {
        this.context = context;
    }

    public void sendMessage(String desc, String content) {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        smsIntent.putExtra("sms_body", content);
        Intent chooser = Intent.createChooser(smsIntent, desc);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.w("SmsModule", "No messaging app", e);
        }
    }
}
