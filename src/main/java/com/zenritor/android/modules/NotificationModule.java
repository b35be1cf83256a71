/*
 * Posts one notification per call on a single channel, titled with the app's label and showing the
 * full body as expandable text. A tap starts a VIEW intent on the action uri; with no action it
 * starts the app's launch intent, or an empty intent if there is none. Each call takes the next
 * number from a counter and uses it as both the notification id and the PendingIntent request
 * code, so earlier notifications are not replaced.
 */
package com.zenritor.android.modules;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zenritor.android.webviewintegrator.R;

/**
 * Posts a local notification with the page's text. Tapping it opens the action (a uri such as a
 * deep link or a web page); without an action it opens the app.
 */
public class NotificationModule {

    private static final String CHANNEL_ID = "experience";

    private final Context context;
    /**
     * The counter belongs to each instance and starts at 0, so the first notification gets id 1;
     * separate instances hand out the same ids.
     */
    private int notificationId = 0;

    public NotificationModule(Context context) {
        this.context = context;
    }

    public void sendLocalNotification(String body, String action) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Channels exist only from Android O on; creating the same channel id on later calls does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Experience", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // A null or empty action falls back to the launch intent.
        Intent intent = (action != null && action.length() > 0)
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(action))
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent();
        }
        // The pending intent starts its activity from outside any task of the caller, so it needs
        // a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // One request code per notification, so each keeps its own action.
        int id = ++notificationId;
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The title is the app's label, the same for every notification.
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Posted under the same id as the request code, so a second call never overwrites the
        // first notification.
        manager.notify(id, builder.build());
    }
}
