/* Stand-in for the Consent SDK: answers every lookup with one status, outside the EEA. */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
	private static final ConsentInformation INSTANCE = new ConsentInformation();
	private static volatile ConsentStatus status = ConsentStatus.NON_PERSONALIZED;

	public static ConsentInformation e(final Context context) {
		return INSTANCE;
	}

	/** Sets the status every later lookup answers with (for tests). */
	public static void setStatus(final ConsentStatus consentStatus) {
		status = consentStatus;
	}

	/** Answers the listener with the current status on the main looper. */
	public void m(final String[] publisherIds, final ConsentInfoUpdateListener listener) {
		final ConsentStatus answer = status;
		new Handler(Looper.getMainLooper()).post(() -> listener.b(answer));
	}

	/** Whether the user may be in the EEA: never, for the stand-in. */
	public boolean h() {
		return false;
	}
}
