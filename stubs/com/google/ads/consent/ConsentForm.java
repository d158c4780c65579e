/* Stand-in for the Consent SDK's form: it loads at once and, when shown, closes with the current status as the user's answer. */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public final class ConsentForm {

	private final ConsentFormListener listener;

	private ConsentForm(final ConsentFormListener listener) {
		this.listener = listener;
	}

	/** Loads the form; the listener hears it has loaded on the main looper. */
	public void load() {
		new Handler(Looper.getMainLooper()).post(listener::onConsentFormLoaded);
	}

	/** Shows the form; it opens and closes with the user's answer on the main looper. */
	public void show() {
		new Handler(Looper.getMainLooper()).post(() -> {
			listener.onConsentFormOpened();
			listener.onConsentFormClosed(ConsentInformation.status(), false);
		});
	}

	public static final class Builder {

		private ConsentFormListener listener;

		public Builder(final Context context, final URL privacyUrl) {
		}

		public Builder withListener(final ConsentFormListener formListener) {
			listener = formListener;
			return this;
		}

		/** Offers personalised ads in the form. */
		public Builder i() {
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(listener);
		}
	}
}
