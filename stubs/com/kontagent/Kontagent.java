package com.kontagent;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Kontagent, the analytics service behind Upsight, whose server can't be had here.
 * It keeps whether a session is running and logs each session change and each event.
 */
public class Kontagent {
	private static final String TAG = "Kontagent";
	private static boolean s_debug = false;
	private static String s_apiKey = null;

	public static void enableDebug() {
		s_debug = true;
		Log.i(TAG, "debug on");
	}

	public static void startSession(String apiKey, Context context, String mode) {
		s_apiKey = apiKey;
		Log.i(TAG, "startSession " + apiKey + " " + mode + " " + context.getPackageName() + (s_debug ? " debug" : ""));
	}

	public static void sendDeviceInformation(Map<String, String> values) {
		if (s_apiKey != null) {
			Log.i(TAG, "deviceInformation " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE + " " + values);
		}
	}

	public static void stopSession() {
		Log.i(TAG, "stopSession " + s_apiKey);
		s_apiKey = null;
	}

	/**
	 * No server gave a sender id.
	 */
	public static String getSenderId(String apiKey) {
		return null;
	}

	public static void customEvent(String name, Map<String, String> values) {
		Log.i(TAG, "customEvent " + name + " " + new TreeMap<String, String>(values) + (s_apiKey == null ? " (no session)" : ""));
	}

	public static void revenueTracking(int value, Map<String, String> values) {
		Log.i(TAG, "revenueTracking " + value + " " + new TreeMap<String, String>(values) + (s_apiKey == null ? " (no session)" : ""));
	}
}
