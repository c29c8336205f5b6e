// Stand-in for Play Billing 3.x (com.android.billingclient:billing): answer of consumeAsync (used by the billing-ktx stand-in).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
