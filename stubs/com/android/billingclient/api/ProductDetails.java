// Stand-in for Google Play Billing's ProductDetails (not served on Maven Central): a product the
// local store offers, priced either as a one-time purchase or as a subscription with one offer.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String title;
    private final String productType;
    private final long priceAmountMicros;
    private final String currencyCode;

    ProductDetails(String productId, String title, String productType, long priceAmountMicros, String currencyCode) {
        this.productId = productId;
        this.title = title;
        this.productType = productType;
        this.priceAmountMicros = priceAmountMicros;
        this.currencyCode = currencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getProductType() {
        return productType;
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    /** Null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // Every subscription has exactly one offer here, while Play can return several base plans
        // and offers.
        return BillingClient.ProductType.SUBS.equals(productType) ? Collections.singletonList(new SubscriptionOfferDetails()) : null;
    }

    public final class OneTimePurchaseOfferDetails {
        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return currencyCode;
        }
    }

    public final class SubscriptionOfferDetails {
        public String getOfferToken() {
            // The offer token is made from the product id, while Play issues an opaque token.
            return "offer-" + productId;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public final class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            // There is always one phase, at the product's price, so a free trial or intro price
            // never appears.
            return Collections.singletonList(new PricingPhase());
        }
    }

    public final class PricingPhase {
        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return currencyCode;
        }
    }
}
