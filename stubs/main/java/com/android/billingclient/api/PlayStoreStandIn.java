// Stand-in for the Google Play store behind Play Billing; not rebuilt. It answers unpaid: it sells
// nothing and nobody owns anything unless a test's own call offers, grants or owns a product.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStoreStandIn {
    /** Product id to the answer of a purchase flow for it. */
    static final Map<String, Integer> catalogue = new HashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    private static int orderNumber = 0;

    private PlayStoreStandIn() {
    }

    /** Listed; the buyer closes the payment sheet without paying. */
    public static void offer(String productId) {
        catalogue.put(productId, BillingClient.BillingResponseCode.USER_CANCELED);
    }

    /** Listed, and the next purchase of it is paid. */
    public static void grant(String productId) {
        catalogue.put(productId, BillingClient.BillingResponseCode.OK);
    }

    /** Already bought and not consumed by the given account. */
    public static Purchase own(String productId, String accountId) {
        catalogue.put(productId, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
        Purchase purchase = newPurchase(productId, accountId);
        owned.add(purchase);
        return purchase;
    }

    public static void reset() {
        catalogue.clear();
        owned.clear();
    }

    static Purchase newPurchase(String productId, String accountId) {
        orderNumber++;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "GPA.STANDIN-" + orderNumber);
            json.put("productId", productId);
            json.put("purchaseToken", "token-" + productId + "-" + orderNumber);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("obfuscatedAccountId", accountId);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
