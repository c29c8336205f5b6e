// Stand-in for Play Billing 3.x (com.android.billingclient:billing): one product of the product list
// that BillingClient reads from the products file (see BillingClient).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;

    /**
     * Play Billing parses JSON here; this stub takes fields.
     */
    SkuDetails(String sku, String type, String price, long priceAmountMicros) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    @Override
    public String toString() {
        return "SkuDetails{sku=" + sku + ", type=" + type + ", price=" + price + ", priceAmountMicros=" + priceAmountMicros + "}";
    }
}
