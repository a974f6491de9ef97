/*
 * Schedules local notifications as alarm broadcasts to LocalNotification, which reads the
 * "payload" and "repeat" extras to build the notification. One-shot and repeating alarms use two
 * separate request codes, so each kind has at most one pending alarm, and scheduling the same kind
 * again replaces the earlier one through FLAG_UPDATE_CURRENT. CancelAllNotifications rebuilds
 * matching PendingIntents for both codes to cancel them and resets the shared badge counter.
 */
package com.taltatia.yeschef;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.mandreeljni.MandreelJNILib;

import java.util.Calendar;

class LocalNotificationSender { 
	 
	static private int REQUEST_CODE = 21338;

	/**
	 * secondsInFuture is added to the current wall-clock time, so 60 fires about a minute from
	 * now; a repeatingSeconds of 3600 then repeats inexactly every 3,600,000 ms.
	 */
	public static void ScheduleLocalNotification(String message, String optionalData, int secondsInFuture, int repeatingSeconds) {  
		Calendar cal = Calendar.getInstance(); 
		cal.add(Calendar.SECOND, secondsInFuture);
		Log.d("Creating", "" + secondsInFuture);
		
		Intent intent = new Intent(MandreelJNILib.mandreel_getactivity().getApplicationContext(), LocalNotification.class); 
		intent.putExtra("payload", message);
		intent.putExtra("o", optionalData);
		// Repeating alarms use REQUEST_CODE + 1 and carry repeat=yes, which makes
		// displayNotification reuse one notification ID and raise the badge number.
		int myCode = REQUEST_CODE;
		if (repeatingSeconds > 0)
		{
			myCode++;
			intent.putExtra("repeat", "yes");
		}
		
		PendingIntent sender = PendingIntent.getBroadcast(MandreelJNILib.mandreel_getactivity().getApplicationContext(), myCode, intent, PendingIntent.FLAG_UPDATE_CURRENT); 

		AlarmManager am = (AlarmManager)MandreelJNILib.mandreel_getactivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE); 
		if (repeatingSeconds > 0)
		{
			// The 1000L literal makes the multiplication long, so large intervals do not overflow
			// int.
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), repeatingSeconds * 1000L, sender);
		}
		else
		{
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		}
	}

	/**
	 * Cancel only finds the alarm if the target class and request code match the scheduled one;
	 * extras are not part of the match.
	 */
	private static void CancelNotification(int id) { 
		Intent intent = new Intent(MandreelJNILib.mandreel_getactivity().getApplicationContext(), LocalNotification.class); 
		PendingIntent sender = PendingIntent.getBroadcast(MandreelJNILib.mandreel_getactivity().getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
		AlarmManager am = (AlarmManager)MandreelJNILib.mandreel_getactivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);  
		am.cancel(sender);
	}

	public static void CancelAllNotifications() {
		CancelNotification(REQUEST_CODE);
		CancelNotification(REQUEST_CODE + 1);
		GcmIntentService.notificationCounter = 0;
	}
}
