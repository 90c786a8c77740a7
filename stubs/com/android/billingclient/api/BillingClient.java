// Stand-in for Google Play Billing's BillingClient (the library is not served on Maven Central).
// A plain local store with no payment: it knows only the products added through addProduct, and a
// purchase flow ends USER_CANCELED unless a test's own call to setNextPurchaseSucceeds(true) lets
// the next one through. Callbacks run on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Play Billing, no Play service or purchase screen is involved: startConnection always
 * succeeds, onBillingServiceDisconnected is never called, and flows, queries and acknowledgements
 * are answered from the shared static store on the main looper.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    // The store is one per process, shared by every client.
    private static final Object LOCK = new Object();
    private static final Map<String, ProductDetails> PRODUCTS = new LinkedHashMap<>();
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static boolean nextPurchaseSucceeds;
    private static int orders;

    /** Steering: the store offers this product from now on. */
    public static void addProduct(String productId, String title, String productType, long priceAmountMicros, String currencyCode) {
        synchronized (LOCK) {
            PRODUCTS.put(productId, new ProductDetails(productId, title, productType, priceAmountMicros, currencyCode));
        }
    }

    /** Steering: whether the next purchase flow is paid; it applies to one flow only. */
    public static void setNextPurchaseSucceeds(boolean succeeds) {
        synchronized (LOCK) {
            nextPurchaseSucceeds = succeeds;
        }
    }

    /**
     * The context is not used.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, and no purchase is ever left pending, whereas in Play Billing this
         * call is what allows pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener set, where Play Billing's build throws; here a null
         * listener fails only when a flow posts its outcome.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (LOCK) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = PRODUCTS.get(product.getProductId());
                if (details != null && details.getProductType().equals(product.getProductType())) {
                    found.add(details);
                }
            }
        }
        BillingResult result = ready ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        main.post(() -> responseListener.onProductDetailsResponse(result, ready ? found : Collections.emptyList()));
    }

    /** Returns OK once the flow starts; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        Purchase purchase = null;
        int code;
        synchronized (LOCK) {
            ProductDetails details = PRODUCTS.get(productId);
            if (details == null) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE, "unknown product " + productId);
            }
            if (owned(productId) != null) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else if (nextPurchaseSucceeds) {
                orders++;
                purchase = new Purchase(details.getProductType(), "GPA.0000-" + orders, productId, System.currentTimeMillis());
                OWNED.add(purchase);
                code = BillingResponseCode.OK;
            } else {
                code = BillingResponseCode.USER_CANCELED;
            }
            nextPurchaseSucceeds = false;
        }
        BillingResult result = result(code, code == BillingResponseCode.OK ? "" : "purchase not made");
        List<Purchase> purchases = purchase == null ? null : Collections.singletonList(purchase);
        main.post(() -> listener.onPurchasesUpdated(result, purchases));
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (LOCK) {
            for (Purchase purchase : OWNED) {
                if (purchase.getProductType().equals(params.getProductType())) {
                    found.add(purchase);
                }
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean known;
        synchronized (LOCK) {
            known = byToken(params.getPurchaseToken(), false) != null;
        }
        BillingResult result = known ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "unknown purchase");
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /** A consumed purchase leaves the store, so its product can be bought again. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean known;
        synchronized (LOCK) {
            known = byToken(params.getPurchaseToken(), true) != null;
        }
        BillingResult result = known ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "unknown purchase");
        main.post(() -> responseListener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    private static Purchase owned(String productId) {
        for (Purchase purchase : OWNED) {
            if (purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    private static Purchase byToken(String token, boolean remove) {
        Iterator<Purchase> it = OWNED.iterator();
        while (it.hasNext()) {
            Purchase purchase = it.next();
            if (purchase.getPurchaseToken().equals(token)) {
                if (remove) {
                    it.remove();
                }
                return purchase;
            }
        }
        return null;
    }
}
