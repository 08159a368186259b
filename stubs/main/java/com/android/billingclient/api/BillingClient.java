// Stand-in for Google Play Billing (com.android.billingclient.api); not rebuilt. See PlayStoreStandIn.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public @interface BillingResponseCode {
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int OK = 0;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A no-op here: Play Billing's build throws unless pending purchases are enabled, while
         * this build checks only the listener.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always answers OK on the main looper, and nothing here ever calls
     * onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (PlayStoreStandIn.catalogue.containsKey(product.productId)) {
                found.add(new ProductDetails(product.productId));
            }
        }
        BillingResult answer = connected ? result(BillingResponseCode.OK, "") : disconnected();
        main.post(() -> listener.onProductDetailsResponse(answer, found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Integer code = PlayStoreStandIn.catalogue.get(productId);
        if (code == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + productId);
        }
        if (code == BillingResponseCode.OK) {
            Purchase purchase = PlayStoreStandIn.newPurchase(productId, params.obfuscatedAccountId);
            PlayStoreStandIn.owned.add(purchase);
            PlayStoreStandIn.catalogue.put(productId, BillingResponseCode.ITEM_ALREADY_OWNED);
            main.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        } else {
            main.post(() -> purchasesListener.onPurchasesUpdated(result(code, "Not paid: " + productId), null));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult answer = connected ? result(BillingResponseCode.OK, "") : disconnected();
        // params is ignored: every owned purchase is listed, whatever its account or product type.
        List<Purchase> purchases = new ArrayList<>(PlayStoreStandIn.owned);
        main.post(() -> listener.onQueryPurchasesResponse(answer, purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult answer = connected ? result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned") : disconnected();
        for (Purchase purchase : connected ? PlayStoreStandIn.owned : new ArrayList<Purchase>()) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                PlayStoreStandIn.owned.remove(purchase);
                // Consuming puts the product back to unpaid, so buying it again is cancelled
                // unless a test grants it again.
                PlayStoreStandIn.catalogue.put(purchase.getProducts().get(0), BillingResponseCode.USER_CANCELED);
                answer = result(BillingResponseCode.OK, "");
                break;
            }
        }
        BillingResult consumed = answer;
        main.post(() -> listener.onConsumeResponse(consumed, params.purchaseToken));
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_UNAVAILABLE, "Not connected");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
