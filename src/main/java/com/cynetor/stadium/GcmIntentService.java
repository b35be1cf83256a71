/*
 * Handles incoming push intents on a worker thread and acts only on ordinary messages whose extras
 * are non-empty, releasing the wakeful intent at the end. Each message's JSON detail is checked
 * against the main activity's processed collection and then parsed into a GCMMessage. A message
 * flagged as foreground is handed to the main panel on the UI thread when the app is in the
 * foreground; every other message becomes a system notification that opens the flavor's main
 * activity carrying the message JSON.
 */
package com.cynetor.stadium;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.ui.MainFrame;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.vncore.data.DataActivities;
import com.cynetor.vncore.utils.Utils;

import org.json.JSONObject;

public class GcmIntentService extends IntentService 
{
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() 
    {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras skips the type checks entirely but still releases the wake lock
        // below.
        if (!extras.isEmpty()) 
        {  
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize. 
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
            {
                
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {
                
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
            {
                processMessage(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
	private void processMessage(Bundle intent)
    {
    	// Defaults to background when DataActivities has no instance, which sends
    	// foreground-flagged messages to a notification.
    	boolean isAppForeground = false;
    	if(DataActivities.getInstance() != null)
    	{
    		isAppForeground = DataActivities.getInstance().getIsForeground();
    	}
    	
    	// Any failure, including malformed JSON or a non-String message_detail, is swallowed so
    	// that the message is dropped without ending the service.
    	try
    	{
	        String messageJsonString = (String)intent.get("message_detail");
	        if (messageJsonString != null)
	        {
                // The raw JSON string is the dedup key, so a resent identical payload is skipped
                // while the activity exists; with no activity nothing is recorded and every copy
                // is processed.
                final MainActivity dedupActivity = MainActivity.getInstance();
                if (dedupActivity == null || !dedupActivity.getProcessedGCMMessages().contains(messageJsonString))
                {
                    if (dedupActivity != null)
                    {
                        // The payload is recorded before it is parsed, so one that then fails to
                        // parse still counts as processed.
                        dedupActivity.getProcessedGCMMessages().add(messageJsonString);
                    }
                    JSONObject messageJSON = JSONObjectInstrumentation.init(messageJsonString);
	        	    final GCMMessage gcmMessage = new GCMMessage(messageJSON);
	        	    // The panel is used only when the message is flagged foreground and the app is
	        	    // in the foreground; any other combination posts a notification. If the app is
	        	    // foreground but the activity, frame or panel is missing, the message is
	        	    // dropped with no notification.
	        	    if (gcmMessage.m_IsForegorund)
	        	    {
	        	    	if (isAppForeground)
		        	    {
	        		        final MainActivity mainActivity = MainActivity.getInstance();
	        	            if (mainActivity != null)
	        	            {
			        	        final MainFrame mainFrame = mainActivity.getMainFrame();
			        	        if (mainFrame != null && mainFrame.getMainPanel() != null)
			        	        {
			        	        	// Panel updates are posted to the main thread, and the panel
			        	        	// is fetched again inside the runnable rather than reusing the
			        	        	// one checked above.
			        	        	Utils.Thread.runOnUiThread(mainActivity, new Runnable()
			        	        	{
		                                public void run()
		                                {
		                                	MainPanel mainPanel = mainFrame.getMainPanel();
		                                	// The panel receives the re-serialised JSON, which
		                                	// carries the generated uuid rather than the sender's
		                                	// original text.
		                                	mainPanel.setGCMMessage(gcmMessage.toJsonString());
		                                }
		                            });
			        	        }
	        	            }
		        	    }
		        	    else
		        	    {
		                    sendNotification(gcmMessage);
		        	    }
	        	    }
	        	    else
	        	    {
	                    sendNotification(gcmMessage);
	        	    }
	        	}
	        }
    	}
    	catch(Exception e)
    	{
    	}
    }
    	
    @SuppressLint("InlinedApi")
	private void sendNotification(GCMMessage gcmMessage) 
    {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        FlavorService flavorService = App.getInstance().flavorService;
        // The flavor supplies the target activity, so tapping opens that flavor's main screen with
        // the message JSON in the gcm_message extra.
        Intent intent = new Intent(this, flavorService.getMainActivityClass());
        intent.putExtra("gcm_message", gcmMessage.toJsonString());

        // With request code 0 and FLAG_UPDATE_CURRENT, successive notifications share one
        // PendingIntent whose extras are replaced by the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder;
        String msg = gcmMessage.m_Message;
        // Both branches build the same notification, except that only API 18 and above also set
        // maximum priority.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
    	    mBuilder =
            new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_sms_white_48px)
                .setContentTitle("Message")
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setTicker(msg)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX);
        }
        else
        {
    	    mBuilder =
            new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_sms_white_48px)
                .setContentTitle("Message")
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setTicker(msg)
                .setAutoCancel(true);
        }
        
        // Only the LEVIS and MAGIC targets tint the notification. This build's SUPERBOWL target
        // takes the default branch and keeps the default colour.
        switch(BuildConfig.APP_TARGET)
        {
            case LEVIS:
                mBuilder.setColor(getResources().getColor(R.color.levis_notification_bkgd));
                break;
            case MAGIC:
                mBuilder.setColor(getResources().getColor(R.color.magic_notification_bkgd));
                break;
            default:
                break;
        }
            
        mBuilder.setContentIntent(contentIntent);
        // The fixed NOTIFICATION_ID means a newer message replaces an earlier one still showing
        // instead of stacking beside it.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
