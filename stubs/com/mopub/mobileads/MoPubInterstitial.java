package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for MoPub's interstitial, an ad service that is not rebuilt here. No network: load
 * makes a blank ad ready at once, show uses it up.
 */
public class MoPubInterstitial {
	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);
		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
		void onInterstitialShown(MoPubInterstitial interstitial);
		void onInterstitialDismissed(MoPubInterstitial interstitial);
		void onInterstitialClicked(MoPubInterstitial interstitial);
	}

	private final String mAdUnitId;
	private InterstitialAdListener mListener;
	private boolean mReady;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		mListener = listener;
	}

	public void load() {
		Log.i("MoPub", "load " + mAdUnitId);
		mReady = true;
		if (mListener != null) {
			mListener.onInterstitialLoaded(this);
		}
	}

	public boolean isReady() {
		return mReady;
	}

	public void show() {
		if (mReady) {
			mReady = false;
			if (mListener != null) {
				mListener.onInterstitialShown(this);
			}
		}
	}

	public void forceRefresh() {
		load();
	}

	public void destroy() {
		mReady = false;
		mListener = null;
	}
}
