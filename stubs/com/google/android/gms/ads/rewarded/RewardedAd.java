/* Stand-in for the Google Mobile Ads rewarded ad: always loads, and when shown grants the reward and is dismissed. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd {
	private FullScreenContentCallback callback;

	/** Reports a loaded ad on the main looper. */
	public static void a(final Context context, final String adUnitId, final AdRequest request, final RewardedAdLoadCallback loadCallback) {
		new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new RewardedAd()));
	}

	public void setFullScreenContentCallback(final FullScreenContentCallback callback) {
		this.callback = callback;
	}

	/** Shows the ad: on the main looper the reward is granted, then the ad is dismissed. */
	public void show(final Activity activity, final OnUserEarnedRewardListener listener) {
		final FullScreenContentCallback shown = callback;
		new Handler(Looper.getMainLooper()).post(() -> {
			listener.onUserEarnedReward(new RewardItem());
			if (shown != null) {
				shown.onAdDismissedFullScreenContent();
			}
		});
	}
}
