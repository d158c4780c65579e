/* Stand-in for the Consent SDK's form listener. */
package com.google.ads.consent;

public abstract class ConsentFormListener {

	/** The form closed with the user's answer. */
	public void onConsentFormClosed(final ConsentStatus consentStatus, final Boolean userPrefersAdFree) {
	}

	/** The form loaded. */
	public void onConsentFormLoaded() {
	}

	/** The form failed. */
	public void onConsentFormError(final String errorDescription) {
	}

	/** The form opened. */
	public void onConsentFormOpened() {
	}
}
