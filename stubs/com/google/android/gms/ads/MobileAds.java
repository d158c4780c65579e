/* Stand-in for the Google Mobile Ads SDK entry point: there is no SDK to set up. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

	public static void a(final Context context) {
	}

	public static void b(final float volume) {
	}

	public static void c(final RequestConfiguration configuration) {
	}
}
