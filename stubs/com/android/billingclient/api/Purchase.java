// Stand-in for Play Billing 3.x (com.android.billingclient:billing): a purchase. Plain fields and a
// no-arg constructor, because the app stores ArrayList<Purchase> with Gson and reads it back.
// Purchases exist only when a test records one with BillingClient.recordPurchaseForTest.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private String sku;
    private String purchaseToken;
    private boolean acknowledged;

    public Purchase() {
    }

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Unlike the library's Purchase, acknowledging changes this object in place, including copies
     * already returned.
     */
    void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + sku + ", purchaseToken=" + purchaseToken + ", acknowledged=" + acknowledged + "}";
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
