package app.billing;

import com.android.billingclient.api.d_2;

/**
 * Told whether the purchase with this token was consumed.
 */
public interface ConsumeListener {
	void onConsumeResponse(d_2 billingResult, String purchaseToken);
}
