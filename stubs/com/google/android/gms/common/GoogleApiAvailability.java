/* Stand-in for Play services' availability check: Play services are never present. */
package com.google.android.gms.common;

import android.content.Context;

public final class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(final Context context) {
		return ConnectionResult.SERVICE_MISSING;
	}
}
