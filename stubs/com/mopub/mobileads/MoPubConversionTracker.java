package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for MoPub's conversion tracker, an ad service that is not rebuilt here: the app open
 * is only logged.
 */
public class MoPubConversionTracker {
	public void reportAppOpen(Activity activity) {
		Log.i("MoPub", "app open " + activity.getPackageName());
	}
}
