/*
 * Connects to Play Billing and passes its asynchronous answers on to the caller's listeners.
 * startSetup opens the connection. The purchase query, consumption and purchase flow then use the
 * same client, and dispose ends its connection. A purchase first looks up the product's details
 * and then launches the payment sheet. Its result arrives later through onPurchasesUpdated, which
 * this object receives because the constructor registers it as the client's listener.
 * m_purchaseListener carries the caller's listener between those two steps, so at most one
 * purchase waits at a time, and a second launch replaces the first one's listener.
 */
package com.android.vending.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/**
 * Wraps the Play Billing client for PurchaseAdapter: set-up, the purchase flow of one in-app
 * product, the owned purchases and their consumption. Listeners are called on the main thread.
 */
public class BillingClientHelper implements PurchasesUpdatedListener {

    public interface OnBillingSetupFinishedListener {
        void onBillingSetupFinished(BillingResult billingResult);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(int response, List<Purchase> purchases);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult billingResult);
    }

    public interface OnBillingPurchaseFinishedListener {
        void onBillingPurchaseFinished(BillingResult result, Purchase info);
    }

    private final BillingClient m_client;
    /**
     * Set just before the payment sheet opens and cleared when its result is delivered or the
     * launch fails, so each purchase reports once; while it is null, purchase updates are dropped.
     */
    private OnBillingPurchaseFinishedListener m_purchaseListener = null;

    public BillingClientHelper(Activity activity) {
        // The library requires enablePendingPurchases before build; passing this as listener
        // routes every purchase update to onPurchasesUpdated.
        m_client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    public void startSetup(final OnBillingSetupFinishedListener listener) {
        m_client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                listener.onBillingSetupFinished(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void dispose() {
        m_client.endConnection();
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Only in-app products are asked for, so subscriptions never appear in the list the
        // listener gets, and the listener sees just the bare response code.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        m_client.queryPurchasesAsync(params, (result, purchases) -> listener.onQueryInventoryFinished(result.getResponseCode(), purchases));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // The token returned is ignored; the listener gets the original purchase, so the caller
        // knows which one was consumed.
        m_client.consumeAsync(params, (result, token) -> listener.onConsumeFinished(purchase, result));
    }

    /**
     * Looks the product up, then opens the payment sheet with lc as the obfuscated account id. The
     * listener gets the result once: a failed look-up or launch, or the purchase update.
     */
    public void launchPurchaseFlow(final Activity activity, String productId, final OnBillingPurchaseFinishedListener listener, final String lc) {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build();
        m_client.queryProductDetailsAsync(params, (result, detailsList) -> {
            // A failed look-up ends the flow here, with the library's result and no purchase.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.onBillingPurchaseFinished(result, null);
                return;
            }
            // An OK answer with no details means the id is not known, which is reported as
            // ITEM_UNAVAILABLE with the id in the debug message, so the listener sees the same
            // shape as other failures.
            if (detailsList == null || detailsList.isEmpty()) {
                listener.onBillingPurchaseFinished(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                        .setDebugMessage("Unknown product " + productId).build(), null);
                return;
            }
            // Only one product was asked for, so the first entry is that product.
            ProductDetails details = detailsList.get(0);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
                    .setObfuscatedAccountId(lc)
                    .build();
            // Stored before the launch so the later update finds it; a failed launch takes it back
            // at once and reports the failure directly.
            m_purchaseListener = listener;
            BillingResult launch = m_client.launchBillingFlow(activity, flowParams);
            if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                m_purchaseListener = null;
                listener.onBillingPurchaseFinished(launch, null);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Taken and cleared before calling out, so a listener that starts another purchase from
        // inside the callback does not have its new listener wiped.
        OnBillingPurchaseFinishedListener listener = m_purchaseListener;
        m_purchaseListener = null;
        if (listener == null) {
            return;
        }
        // Only the first purchase goes to the listener; a null or empty list gives null, for
        // example with a failing result code.
        Purchase purchase = (purchases == null || purchases.isEmpty()) ? null : purchases.get(0);
        listener.onBillingPurchaseFinished(billingResult, purchase);
    }
}
