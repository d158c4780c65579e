/* Stand-in for the Google Mobile Ads interstitial: always loads, and is dismissed as soon as it is shown. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class InterstitialAd {
	private FullScreenContentCallback callback;

	/** Reports a loaded ad on the main looper. */
	public static void a(final Context context, final String adUnitId, final AdRequest request, final InterstitialAdLoadCallback loadCallback) {
		new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
	}

	public void setFullScreenContentCallback(final FullScreenContentCallback callback) {
		this.callback = callback;
	}

	/** Shows the ad: there is nothing to show, so it is dismissed on the main looper. */
	public void show(final Activity activity) {
		final FullScreenContentCallback shown = callback;
		if (shown != null) {
			new Handler(Looper.getMainLooper()).post(shown::onAdDismissedFullScreenContent);
		}
	}
}
