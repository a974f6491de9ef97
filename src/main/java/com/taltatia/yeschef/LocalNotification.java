/*
 * Receives the alarm broadcasts scheduled by LocalNotificationSender and shows them through
 * GcmIntentService.displayNotification.
 */
package com.taltatia.yeschef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotification extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			GcmIntentService.displayNotification( intent, context );	
		}
}
