package com.mopub.mobileads;

/**
 * Stand-in for MoPub's error codes. The stand-in interstitial never fails, so it names none.
 */
public enum MoPubErrorCode {
}
