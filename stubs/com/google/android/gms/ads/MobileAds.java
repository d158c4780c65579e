/* Stand-in for the Google Mobile Ads SDK entry point: there is no SDK to set up. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

	public static void initialize(final Context context) {
	}

	public static void setAppVolume(final float volume) {
	}

	public static void setRequestConfiguration(final RequestConfiguration configuration) {
	}
}
