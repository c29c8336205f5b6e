// Stand-in for Play Billing 3.x (com.android.billingclient:billing): answer of querySkuDetailsAsync (used by the billing-ktx stand-in).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
