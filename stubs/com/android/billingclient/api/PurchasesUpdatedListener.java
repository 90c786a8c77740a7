// Stand-in for Google Play Billing's PurchasesUpdatedListener (not served on Maven Central): told the outcome of each purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
