/* Stand-in for the Google Mobile Ads full-screen callback. */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

	/** The ad was dismissed. */
	public void onAdDismissedFullScreenContent() {
	}

	/** The ad could not be shown. */
	public void onAdFailedToShowFullScreenContent(final AdError error) {
	}
}
