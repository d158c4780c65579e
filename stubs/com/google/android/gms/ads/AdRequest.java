/* Stand-in for the Google Mobile Ads request: built and passed to a load, nothing more. */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

	public static final class Builder {

		/** Adds extras for a mediation adapter; the stand-in has no network to send them to. */
		public Builder addNetworkExtrasBundle(final Class<?> adapter, final Bundle extras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
