package app.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;

import java.util.List;

/**
 * Told the outcome of a purchase flow; the list is null when nothing was bought.
 */
public interface PurchasesListener {
	void onPurchasesUpdated(d_2 billingResult, List<Purchase> purchases);
}
