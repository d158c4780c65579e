/* Stand-in for the Play Billing result. */
package com.android.billingclient.api;

public final class d_2 {
	private final int responseCode;

	public d_2(final int responseCode) {
		this.responseCode = responseCode;
	}

	/** The response code: 0 OK, 1 cancelled by the user, 4 item unavailable. */
	public int a() {
		return responseCode;
	}
}
