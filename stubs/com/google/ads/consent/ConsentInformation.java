/* Stand-in for the Consent SDK: answers every lookup with one status; outside the EEA unless a test says otherwise. */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
	private static final ConsentInformation INSTANCE = new ConsentInformation();
	private static volatile ConsentStatus status = ConsentStatus.NON_PERSONALIZED;
	private static volatile boolean inEea;

	public static ConsentInformation getInstance(final Context context) {
		return INSTANCE;
	}

	/** Sets the status every later lookup answers with (for tests). */
	public static void setStatus(final ConsentStatus consentStatus) {
		status = consentStatus;
	}

	/** Sets whether the user may be in the EEA (for tests). */
	public static void setInEea(final boolean eea) {
		inEea = eea;
	}

	static ConsentStatus status() {
		return status;
	}

	/** Answers the listener with the current status on the main looper. */
	public void requestConsentInfoUpdate(final String[] publisherIds, final ConsentInfoUpdateListener listener) {
		final ConsentStatus answer = status;
		new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(answer));
	}

	/** Whether the user may be in the EEA. */
	public boolean isRequestLocationInEeaOrUnknown() {
		return inEea;
	}
}
