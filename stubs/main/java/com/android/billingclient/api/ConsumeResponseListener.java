// Stand-in for Google Play Billing (com.android.billingclient.api); not rebuilt. See PlayStoreStandIn.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
