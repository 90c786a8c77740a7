// Stand-in for Google Play Billing's ProductDetailsResponseListener (not served on Maven Central): receives a product lookup.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
