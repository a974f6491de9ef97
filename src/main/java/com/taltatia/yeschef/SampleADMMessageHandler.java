/*
 * Handles Amazon Device Messaging events: the nested receiver hands broadcasts to this handler,
 * onMessage turns each message's extras into a status-bar notification, and onRegistered passes
 * the new registration ID to MandreelChankaActivity as the device token. Each notification takes
 * its ID from the current time, so messages stack instead of replacing each other, and tapping one
 * opens MandreelChankaActivity with the message's extras. verifyMD5Checksum compares a locally
 * computed checksum of the extras with the one the message carries.
 */
package com.taltatia.yeschef;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SampleADMMessageHandler extends ADMMessageHandlerBase {

	private static final String TAG = "ADMSampleMessenger";
	/**
	 * A "p" value matches only when it is longer than this: "12345" does not, "123456" does.
	 */
	private static final Integer pCodeLength = 5;

	/**
	 * Passes this handler's class to ADMMessageReceiver, so that the ADM broadcasts it receives
	 * are delivered to this handler's callbacks.
	 */
	public static class MessageAlertReceiver extends ADMMessageReceiver {
		public MessageAlertReceiver() {
			super(SampleADMMessageHandler.class);
		}
	}

	public SampleADMMessageHandler() {
		super(SampleADMMessageHandler.class.getName());
	}

	public SampleADMMessageHandler(String className) {
		super(className);
	}

	@Override
	protected void onMessage(final Intent intent) {
		Log.i(TAG, "SampleADMMessageHandler:onMessage");

		final Bundle extras = intent.getExtras();

		String payload = "null";

		// iterate over all the extras, taking the message text from "payload"
		// and logging each key/value pair.

		try{

			// Keys are compared without regard to case, so "Payload" also sets the text; an empty
			// payload value leaves "null" as the text. A missing or non-string value makes
			// getString return null, and the length() call then throws.
			for (String key : extras.keySet()) {
				if( key.compareToIgnoreCase( "p") == 0 && extras.getString(key).length() > pCodeLength ){
					extras.getString(key);
				} else if( key.compareToIgnoreCase( "payload") == 0 && extras.getString(key).length() > 0 ){
					payload = extras.getString(key);
				} else if( key.compareToIgnoreCase( "ol_ac") == 0 && extras.getString(key).length() > 0 ){

					Log.i(TAG, extras.getString(key));
					if(extras.getString(key).equals("ri")){
					}
				}
				// Runs for every key, including those matched above, so each extra is logged at
				// debug level.
				Log.d(TAG, String.format("onMessage: %s=%s", key, extras.getString(key)) );
			}
		}
		catch( NullPointerException e){
			// Any NullPointerException in the loop, including one from null extras, replaces the
			// payload with this fallback text, even if a payload was already found.
			payload = "Dude, no key=msg has been provided. "; 
		}


		// create the handler that will pop the alert up in the statusbar.
		NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_stat_gcm;
		CharSequence tickerText = payload;

		// Built with the Notification constructor and setLatestEventInfo; auto-cancel removes it
		// when tapped, and lights, sound and vibration use system defaults.
		Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.setClass(this, MandreelChankaActivity.class);
		mainIntent.putExtras(intent.getExtras());

		// Casting the current millis to int keeps only the low 32 bits. The value is both the
		// notification ID and the PendingIntent request code, so each message gets its own entry
		// and keeps its own extras.
		int uniqueID = (int) new Date().getTime();
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), uniqueID, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(this, "Otherlevels", tickerText, contentIntent);

		nm.notify(uniqueID, notification);

	}

	/**
	 * Hashes every extra except the checksum itself and the consolidation key, then compares the
	 * two values after trimming; a mismatch only logs a warning.
	 */
	private void verifyMD5Checksum(final Bundle extras) {
		String consolidationKey = getString(R.string.json_data_consolidation_key);
		Set<String> extrasKeySet = extras.keySet();
		Map<String, String> extrasHashMap = new HashMap<String, String>();
		for (String extraKey : extrasKeySet) {
			if(!extraKey.equals("adm_message_md5") && !extraKey.equals(consolidationKey))
				extrasHashMap.put(extraKey, extras.getString(extraKey));
		}
		ADMSampleMD5ChecksumCalculator checksumCalculator = new ADMSampleMD5ChecksumCalculator();
		String md5 = checksumCalculator.calculateChecksum(extrasHashMap);
		Log.i(TAG, "SampleADMMessageHandler:onMessage App md5: " + md5);
		String admMd5 = extras.getString("adm_message_md5");
		Log.i(TAG, "SampleADMMessageHandler:onMessage ADM md5: " + admMd5);
		if(!admMd5.trim().equals(md5.trim())){
			Log.w(TAG, "SampleADMMessageHandler:onMessage MD5 checksum verification failure. Message received with errors");
		}
	}

	@Override
	protected void onRegistrationError(String string) {
		Log.e(TAG, "SampleADMMessageHandler:onRegistrationError " + string);
	}

	@Override
	protected void onRegistered(String newRegistrationId) {
		Log.i(TAG,	"SampleADMMessageHandler:onRegistered");
		Log.i(TAG, newRegistrationId );
		//set device token...

		MandreelChankaActivity.otherlevels_setDeviceToken(newRegistrationId);
	}

	@Override
	protected void onUnregistered(String oldRegistrationId) {
		Log.i(TAG, "SampleADMMessageHandler:onUnregistered");
	}

}
