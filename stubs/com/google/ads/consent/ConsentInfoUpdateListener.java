/* Stand-in for the Consent SDK's update listener. */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
	/** The consent status is known. */
	void b(ConsentStatus consentStatus);

	/** The lookup failed. */
	void a(String errorDescription);
}
