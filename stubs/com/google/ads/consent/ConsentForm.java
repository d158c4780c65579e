/* Stand-in for the Consent SDK's form: only asked for inside the EEA, which the stand-in never is, so it shows nothing. */
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public final class ConsentForm {

	/** Loads the form; the stand-in has none. */
	public void m() {
	}

	/** Shows the form; the stand-in has none. */
	public void n() {
	}

	public static final class Builder {

		public Builder(final Context context, final URL privacyUrl) {
		}

		public Builder h(final ConsentFormListener listener) {
			return this;
		}

		/** Offers personalised ads in the form. */
		public Builder i() {
			return this;
		}

		public ConsentForm g() {
			return new ConsentForm();
		}
	}
}
