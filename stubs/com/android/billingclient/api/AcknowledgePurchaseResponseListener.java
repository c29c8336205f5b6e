// Stand-in for Play Billing 3.x (com.android.billingclient:billing): answer of acknowledgePurchase (used by the billing-ktx stand-in).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
