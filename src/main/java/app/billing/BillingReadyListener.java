package app.billing;

import com.android.billingclient.api.d_2;

/**
 * Told when the billing connection is set up or lost.
 */
public interface BillingReadyListener {
	void onBillingSetupFinished(d_2 billingResult);

	void onBillingServiceDisconnected();
}
