/*
 * Wraps one MoPub interstitial behind static entry points that forward to the most recently
 * constructed instance, so the constructor must run before any static call, and the ad calls do
 * nothing until OnCreate creates the interstitial. ShowAd clears the finished flag and shows the
 * ad on the UI thread when it is ready. Dismissal, a click or a not-ready ad sets the flag again
 * and starts loading the next ad; callers learn this by polling PollAdFinished. A marker file in
 * the app's files directory records a purchasing user and picks which ad unit ID initMopub loads.
 */
package com.taltatia.yeschef;

import android.app.Activity;

import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.io.File;
import java.io.FileOutputStream;

public class MoPub implements MoPubInterstitial.InterstitialAdListener {
	private Activity mActivity = null;
	private MoPubInterstitial mInterstitial = null;
	/**
	 * True while no ad is on screen; it starts true, so a poll before any ShowAd reports finished.
	 */
	private boolean mAdFinished;
	private static final String MOPUBSTATEFILENAME  = "MOPUBSTATE";

	private static MoPub s_moPub;

	public MoPub(Activity activity) {
		mActivity = activity;
		s_moPub = this;
		mAdFinished = true;
	}

	/**
	 * Loads again at once so that a later ShowAd is more likely to find isReady true.
	 */
	private void AdFinished() {
		mAdFinished = true;
		mInterstitial.load();
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
	}
	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
	}
	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
	}
	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		AdFinished();
	}
	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		AdFinished();
	}

	/**
	 * A user counts as IAP when the state file exists; its content is not read.
	 */
	private boolean isIAPUser() {
		boolean iapUser = false;

		File mopubfile = new File(mActivity.getFilesDir(), MOPUBSTATEFILENAME);
		try {
			if( mopubfile.exists() ) {
				iapUser = true;
			}
		} catch(Exception exc) {
			throw new RuntimeException(exc);
		}

		return iapUser;
	}

	private void initMopub() {
		String adUnitId = "YOUR_MOPUB_AD_UNIT_ID";	// Non-IAP user.
		if( isIAPUser() ) {
			adUnitId = "YOUR_MOPUB_IAP_AD_UNIT_ID";		// IAP user.
		}
		mInterstitial = new MoPubInterstitial(mActivity, adUnitId);
		mInterstitial.setInterstitialAdListener(this);
		mInterstitial.load();
	}

	public void OnCreate() {
		initMopub();
		new MoPubConversionTracker().reportAppOpen(mActivity);
	}

	protected void OnDestroy() {
		if( mInterstitial != null ) {
			mInterstitial.destroy();
			mInterstitial = null;
		}
	}

	private void _ShowAd() {
		if( mInterstitial != null ) {
			// Cleared before posting to the UI thread, so a poll right after ShowAd returns false
			// until the ad closes or turns out not to be ready.
			mAdFinished = false;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if( mInterstitial.isReady() ) {
						mInterstitial.show();
					} else {
						AdFinished();
					}
				}
			});
		}
	}

	private void _Refresh() {
		if( mInterstitial != null ) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mInterstitial.forceRefresh();
				}
			});
		}
	}

	/**
	 * Writes the marker file only once; if an interstitial exists, it is destroyed and rebuilt on
	 * the UI thread so initMopub now chooses the IAP ad unit ID.
	 */
	private void _MarkAsIAPUser() {
		File mopubfile = new File(mActivity.getFilesDir(), MOPUBSTATEFILENAME);
		try {
			if( !mopubfile.exists() ) {
				FileOutputStream out = new FileOutputStream(mopubfile);
				String str = "IAPUser";
				try {
					out.write(str.getBytes());
				} finally {
					out.close();
				}

				if( mInterstitial != null ) {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mInterstitial.destroy();
							mInterstitial = null;
							initMopub();
						}
					});
				}

			}
		} catch(Exception exc) {
			throw new RuntimeException(exc);
		}
	}

	public boolean _PollAdFinished() {
		return mAdFinished;
	}

	public static void ShowAd() {
		s_moPub._ShowAd();
	}

	public static void Refresh() {
		s_moPub._Refresh();
	}

	public static void MarkAsIAPUser() {
		s_moPub._MarkAsIAPUser();
	}

	public static boolean PollAdFinished() {
		return s_moPub._PollAdFinished();
	}
}
