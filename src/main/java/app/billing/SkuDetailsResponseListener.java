/*
 * Deprecated callback that receives a response code and a list of SkuDetails in one call.
 */
package app.billing;

import com.android.billingclient.api.d_2;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

@Deprecated
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(d_2 responseCode, List<SkuDetails> skuDetailsList);
}
