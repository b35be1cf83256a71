package com.zenritor.android.modules;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens a mail app (through the chooser) on a new message to the address, with subject and body.
 */
public class EmailModule {

    private final Context context;

    public EmailModule(Context context) {
        this.context = context;
    }

    public void sendEmail(String emailAddress, String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        // EXTRA_EMAIL takes an array, even for a single address.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(emailIntent, "Send mail...");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.w("EmailModule", "No mail app", e);
        }
    }
}
