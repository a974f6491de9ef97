package com.taltatia.yeschef;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

/**
 * Handles GCM intents passed on by GcmBroadcastReceiver, one at a time on a worker thread. The
 * wake lock is released at the end of every intent, whether or not anything was shown.
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "GCM Demo";
    
    public GcmIntentService() {
        super("GcmIntentService");
    }
    NotificationCompat.Builder builder;

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // With no extras nothing is shown, but the wake lock below is still released.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any message type not
             * handled here is ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                displayNotification(intent, getApplicationContext());
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    /**
     * Badge count for repeating notifications. CancelAllNotifications resets it, and a new process
     * starts it at 0.
     */
    public static int notificationCounter = 0;

    /**
     * Shared by GCM messages and LocalNotification alarms. Keys "p", "payload" and "repeat" match
     * case-insensitively. Without a usable "payload" the text stays "null".
     */
    public static void displayNotification(Intent intent, Context mContext){ 
    	String payload = "null";
    	String title = "";
    	String repeat = "";

		Bundle extras = intent.getExtras();	
		final PackageManager pm = mContext.getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo( mContext.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		title = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");

		// iterate over all the extras: keep the longest "p" value, and take the
		// message text from "payload" and the repeat flag from "repeat".
		String pCode = "";

		try{

			for (String key : extras.keySet()) {
				// If extras is null, or a matched key holds no string, length() throws. The catch
				// below stops the scan and replaces the text.
				if( key.compareToIgnoreCase( "p") == 0 && extras.getString(key).length() > pCode.length() ){
					pCode = extras.getString(key);
				} else if( key.compareToIgnoreCase( "payload") == 0 && extras.getString(key).length() > 0 ){
					payload = extras.getString(key);
				} else if( key.compareToIgnoreCase( "repeat") == 0 && extras.getString(key).length() > 0 ){
					repeat = extras.getString(key);
				}
			}
		}
		catch( NullPointerException e){
			payload = "no key=msg has been provided."; 
		}
		

		// create the handler that will pop the alert up in the statusbar.
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

        CharSequence contentTitle = title;
        CharSequence contentText = payload;
        
        // the activity launched when the user selects this notification.
        Intent notificationIntent = new Intent(mContext, MandreelChankaActivity.class);
        // All received extras go to the activity, so it sees the same data that arrived here.
        notificationIntent.putExtras(intent.getExtras());
		
		// repeating notifications share one ID; others get a unique ID so that multiple notifications can be presented in the statusbar.
		int notificationID=1;
		
		// Repeating alarms reuse ID 1, so each firing replaces the last one. NOTIFICATION_ID in
		// sendNotification is also 1, so those two replace each other.
		if (repeat.length()>0){
			notificationID=1;
		} else {
			// Only the low 32 bits of the millisecond time are kept, so the ID may be negative.
			// Two notifications in the same millisecond share an ID and replace each other.
			notificationID= (int) new Date().getTime();
		}

		
        // The request code keeps PendingIntents apart. With FLAG_UPDATE_CURRENT, one with the same
        // code gets its extras replaced.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext());
		builder.setSmallIcon(R.drawable.ic_stat_gcm); 
		builder.setContentIntent(contentIntent);
		builder.setTicker(payload);
		builder.setContentTitle(contentTitle);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		
		if (repeat.length()>0){
			notificationCounter++;		
			builder.setContentText(contentText).setNumber(notificationCounter);			
		} else {
			builder.setContentText(contentText);		
		}
		
		
		mNotificationManager.notify(notificationID, builder.build());
		

     }
    
    private NotificationManager mNotificationManager;
    /**
     * Error and deletion reports always use NOTIFICATION_ID, so each one replaces the previous
     * report.
     */
    private void sendNotification(String msg) {
    	
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with no flags: an existing matching PendingIntent is reused unchanged.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MandreelChankaActivity.class), 0);

        NotificationCompat.Builder mBuilder =
        new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_stat_gcm)
        .setContentTitle("GCM Notification")
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(msg))
        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
