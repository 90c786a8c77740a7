// Stand-in for Google Play Billing's Purchase (not served on Maven Central): one purchase the local
// store made. The signature is a Base64 SHA-256 digest of "orderId|productId|purchaseToken"; there
// is no store key.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String productType;
    private final String orderId;
    private final String productId;
    private final long purchaseTime;
    private final String purchaseToken = UUID.randomUUID().toString();

    Purchase(String productType, String orderId, String productId, long purchaseTime) {
        this.productType = productType;
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
    }

    String getProductType() {
        return productType;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always PURCHASED, so a pending path is never taken, while Play reports PENDING for deferred
     * payments.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    /**
     * Play signs the purchase JSON with RSA, checkable with the app's license key; this digest
     * would not pass that check.
     */
    public String getSignature() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((orderId + "|" + productId + "|" + purchaseToken).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
