// Stand-in for Play Billing 3.x (com.android.billingclient:billing): a billing client that never
// reaches a store and answers "not purchased".
//  - Products: read on every query from a JSON file. Its path is the system property
//    "billing.products" if set, else "billing-products.json" in the working directory if that file
//    exists, else there are no products. The file is an array of objects with the keys
//    "sku", "type" ("subs" or "inapp"), "price" (display text) and "priceAmountMicros".
//  - Purchases: none, unless a test records one with recordPurchaseForTest (the only way a purchase
//    appears; clearPurchasesForTest forgets them all). queryPurchases returns the recorded ones,
//    acknowledgePurchase marks one acknowledged, consumeAsync removes it.
//  - launchBillingFlow buys nothing: it answers USER_CANCELED, also to the PurchasesUpdatedListener.
//  - startConnection reports OK on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final String TAG = "BillingStandIn";

    /** System property naming the products file. */
    public static final String PRODUCTS_PROPERTY = "billing.products";
    /** Products file looked for in the working directory when the property is not set. */
    public static final String DEFAULT_PRODUCTS_FILE = "billing-products.json";

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /** Recorded purchases by purchase token, with their product type. */
    private static final Map<String, Purchase> PURCHASES = new LinkedHashMap<>();
    private static final Map<String, String> PURCHASE_TYPES = new LinkedHashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here. The library's client uses it to bind to the store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The library's build() throws without a listener or an enablePendingPurchases() call.
         * This stub checks neither.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // ---- test hooks -------------------------------------------------------------------------

    /**
     * Test hook: records a purchase of {@code sku} with {@code purchaseToken}, as if the store had
     * one. Its type ("subs"/"inapp") is taken from the products file, "subs" if the sku is not
     * listed there. This is the only way a purchase comes into being.
     */
    public static void recordPurchaseForTest(String sku, String purchaseToken) {
        String type = SkuType.SUBS;
        for (SkuDetails details : readProducts()) {
            if (details.getSku().equals(sku)) {
                type = details.getType();
            }
        }
        synchronized (PURCHASES) {
            PURCHASES.put(purchaseToken, new Purchase(sku, purchaseToken));
            PURCHASE_TYPES.put(purchaseToken, type);
        }
        Log.i(TAG, "test recorded purchase " + sku + " (" + type + ")");
    }

    /** Test hook: forgets every recorded purchase. */
    public static void clearPurchasesForTest() {
        synchronized (PURCHASES) {
            PURCHASES.clear();
            PURCHASE_TYPES.clear();
        }
    }

    // ---- client -----------------------------------------------------------------------------

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(
                new BillingResult(BillingResponseCode.OK, "stand-in billing: connected (no store)")));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (PURCHASES) {
            for (Map.Entry<String, Purchase> entry : PURCHASES.entrySet()) {
                if (PURCHASE_TYPES.get(entry.getKey()).equals(skuType)) {
                    list.add(entry.getValue());
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    /**
     * This method, acknowledgePurchase and consumeAsync call back on the caller's thread before
     * returning. The library calls back later, on the main thread.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> list = new ArrayList<>();
        for (SkuDetails details : readProducts()) {
            if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                list.add(details);
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails() == null ? null : params.getSkuDetails().getSku();
        Log.i(TAG, "launchBillingFlow(" + sku + "): no store, nothing is bought");
        final BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED,
                "stand-in billing: no store, nothing was bought");
        if (purchasesUpdatedListener != null) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
        }
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result;
        synchronized (PURCHASES) {
            Purchase purchase = PURCHASES.get(params.getPurchaseToken());
            if (purchase == null) {
                result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no recorded purchase with this token");
            } else {
                purchase.setAcknowledged(true);
                result = new BillingResult(BillingResponseCode.OK, "acknowledged");
            }
        }
        listener.onAcknowledgePurchaseResponse(result);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result;
        synchronized (PURCHASES) {
            if (PURCHASES.remove(params.getPurchaseToken()) == null) {
                result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no recorded purchase with this token");
            } else {
                PURCHASE_TYPES.remove(params.getPurchaseToken());
                result = new BillingResult(BillingResponseCode.OK, "consumed");
            }
        }
        listener.onConsumeResponse(result, params.getPurchaseToken());
    }

    // ---- products file ----------------------------------------------------------------------

    private static List<SkuDetails> readProducts() {
        List<SkuDetails> products = new ArrayList<>();
        String setting = System.getProperty(PRODUCTS_PROPERTY);
        File file = setting != null ? new File(setting) : new File(DEFAULT_PRODUCTS_FILE);
        if (!file.isFile()) {
            if (setting != null) {
                Log.w(TAG, "products file " + file + " not found: no products");
            }
            return products;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                products.add(new SkuDetails(o.getString("sku"), o.getString("type"),
                        o.getString("price"), o.getLong("priceAmountMicros")));
            }
        } catch (Exception e) {
            Log.w(TAG, "products file " + file + " unreadable: no products", e);
            products.clear();
        }
        return products;
    }
}
