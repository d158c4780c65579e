/* Stand-in for the Google Mobile Ads request configuration. */
package com.google.android.gms.ads;

import java.util.List;

public final class RequestConfiguration {

	public static final class Builder {

		/** Sets the test device ids; the stand-in serves no real ads, so they change nothing. */
		public Builder setTestDeviceIds(final List<String> testDeviceIds) {
			return this;
		}

		public RequestConfiguration build() {
			return new RequestConfiguration();
		}
	}
}
