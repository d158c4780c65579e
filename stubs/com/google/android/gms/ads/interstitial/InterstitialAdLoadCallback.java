/* Stand-in for the Google Mobile Ads interstitial load callback. */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

	/** The ad loaded. */
	public void onAdLoaded(final InterstitialAd ad) {
	}

	/** The ad failed to load. */
	public void onAdFailedToLoad(final LoadAdError error) {
	}
}
