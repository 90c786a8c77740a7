// Stand-in for Google Play Billing's BillingClientStateListener (not served on Maven Central): told when the store connection is made or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
