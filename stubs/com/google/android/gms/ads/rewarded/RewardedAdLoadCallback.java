/* Stand-in for the Google Mobile Ads rewarded load callback. */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

	/** The ad loaded. */
	public void onAdLoaded(final RewardedAd ad) {
	}

	/** The ad failed to load. */
	public void onAdFailedToLoad(final LoadAdError error) {
	}
}
