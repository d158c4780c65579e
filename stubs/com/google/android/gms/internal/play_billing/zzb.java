/* Stand-in for the Play Billing library's internal logger. */
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class zzb {

	/** Logs a warning. */
	public static void k(final String tag, final String message) {
		Log.w(tag, message);
	}
}
