/* Stand-in for the Consent SDK's update listener. */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
	/** The consent status is known. */
	void onConsentInfoUpdated(ConsentStatus consentStatus);

	/** The lookup failed. */
	void onFailedToUpdateConsentInfo(String errorDescription);
}
