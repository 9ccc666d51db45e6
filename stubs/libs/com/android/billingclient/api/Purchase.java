package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Part of the Play billing stand-in (see BillingClient): a purchase read from its JSON form
 * (productId, purchaseState, purchaseToken, acknowledged).
 */
public class Purchase {
    private final String sku;
    private final int purchaseState;
    private final String purchaseToken;
    boolean acknowledged;

    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }

    /**
     * Ignores the signature, which the billing library keeps and returns from getSignature().
     */
    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        purchaseState = o.optInt("purchaseState", PurchaseState.PURCHASED);
        purchaseToken = o.optString("purchaseToken", sku);
        acknowledged = o.optBoolean("acknowledged", false);
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static class PurchasesResult {
        private final BillingResult result;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return result.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
