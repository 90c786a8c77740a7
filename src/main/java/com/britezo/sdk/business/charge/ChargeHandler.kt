/*
 * Wraps Google Play Billing for charging. observe builds one BillingClient and connects; each
 * connection result becomes the charge code, which setCode stores, hands to SdkRuntime and posts
 * to listeners bindCallback queued while connecting. loadProducts caches the ProductDetails that
 * purchase needs, so a product must be loaded before it can be bought. purchase holds one
 * PendingCharge until onPurchasesUpdated takes it; paid and recovered purchases go through
 * postTransactions, which adds the extras stored per token and posts ChargeTransactions. Store
 * callbacks may come on other threads, hence the atomics, the lock on waiting and the charge
 * executor.
 */
package com.britezo.sdk.business.charge

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkEvent
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.AppState
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.logger.TaggedLogger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.atomicfu.atomic

/**
 * The store side of charging, on Google Play Billing: the connection and the charge code it gives
 * (0 not supported, 2 connecting, 1 ready), product details, the purchase flow, purchase updates
 * and the recovery of unfinished purchases. Purchases go on as ChargeTransactions.
 */
internal class ChargeHandler(private val manager: ChargeManager) {

    /**
     * Names the store in the verify path, /sdk/api/response/<name>.
     */
    val name = "google"

    /**
     * callEvent is the event the charge's failure or pending state is posted to.
     */
    private class PendingCharge(val productId: String, val extras: String, val callEvent: Int)

    @Volatile
    private var billingClient: BillingClient? = null

    @Volatile
    private var code = 2

    /**
     * Listener ids waiting for the connection to settle (bindCallback).
     */
    private val waiting = mutableListOf<Int>()

    /**
     * Filled by loadProducts and never cleared; purchase looks products up only here.
     */
    private val details = ConcurrentHashMap<String, ProductDetails>()

    /**
     * The charge whose purchase flow is open; its extras go with the purchase that comes back.
     */
    private val pending = atomic<PendingCharge?>(null)

    /**
     * The ChargeExtras string of each purchase, by purchase token, so recovery can give it back.
     */
    fun createTables(ddl: MutableList<String>) {
        // purchase_token is the key, so a second write for the same token through replace into
        // keeps only the last extras.
        ddl.add("create table if not exists $extrasTable(purchase_token text primary key,extras text)")
    }

    /**
     * Connects to the store once; later calls do nothing.
     */
    fun observe() {
        if (billingClient != null) {
            return
        }
        val client = BillingClient.newBuilder(AppState.applicationContext!!)
            .setListener(::onPurchasesUpdated)
            .enablePendingPurchases()
            .build()
        billingClient = client
        connect(client)
    }

    private fun connect(client: BillingClient) {
        // Every attempt, reconnects included, starts at 2, so bindCallback callers queue until
        // that attempt settles.
        setCode(2)
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                logger.debug { "onBillingSetupFinished,code=${billingResult.responseCode}" }
                // Any response other than OK gives 0 with no retry; only a disconnect reconnects.
                setCode(if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) 1 else 0)
            }

            override fun onBillingServiceDisconnected() {
                connect(client)
            }
        })
    }

    private fun setCode(value: Int) {
        val ids = synchronized(waiting) {
            code = value
            // While connecting the queue is kept; on 0 or 1 it is drained under the lock, so no id
            // is posted twice or lost between bindCallback's check and its add.
            if (value == 2) emptyList() else waiting.toList().also { waiting.clear() }
        }
        // Set again on each change, so ChargeCan follows the code.
        SdkRuntime.setChargeCodeProvider { code }
        ids.forEach { EventBus.post(it, value) }
    }

    /**
     * The listener id is posted the charge code once the connection is settled (at once when it is).
     */
    fun bindCallback(id: Int) {
        synchronized(waiting) {
            // Checked under the lock setCode uses, so an id is either queued before the drain or
            // sees the settled code.
            if (code == 2) {
                waiting.add(id)
                return
            }
        }
        EventBus.post(id, code)
    }

    /**
     * Posts the found products (Map of id to Product) to id, or null when the store failed.
     */
    fun loadProducts(productIds: List<String>, id: Int) {
        val client = billingClient
        // Not connected is answered with null, as a failed store query is.
        if (client == null || !client.isReady) {
            EventBus.post(id, null)
            return
        }
        // One query per product type; subscriptions are the ones the catalog says are.
        val byType = productIds.distinct().groupBy {
            // Example: ids gold_100, vip, gold_100 with vip a subscription give two groups, INAPP
            // [gold_100] and SUBS [vip], so two queries.
            if (manager.productCache.getProductType(it) == ProductCatalog.TYPE_SUBSCRIPTION) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
        }
        // Only an empty id list gets here; it is answered with an empty map, not null.
        if (byType.isEmpty()) {
            EventBus.post(id, emptyMap<String, Product>())
            return
        }
        val found = ConcurrentHashMap<String, Product>()
        val left = atomic(byType.size)
        val failed = atomic(false)
        for ((type, ids) in byType) {
            val products = ids.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build() }
            // The callbacks may end in any order; left counts them down and only the last posts.
            // One failed type makes the whole answer null even if another found products; ids the
            // store doesn't know are just missing from the map.
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { result, list ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (item in list) {
                        details[item.productId] = item
                        found[item.productId] = toProduct(item)
                    }
                } else {
                    logger.debug { "loadProducts,code=${result.responseCode},msg=${result.debugMessage}" }
                    failed.value = true
                }
                if (left.decrementAndGet() == 0) {
                    EventBus.post(id, if (failed.value) null else found.toMap())
                }
            }
        }
    }

    private fun toProduct(item: ProductDetails): Product {
        val offer = item.oneTimePurchaseOfferDetails
        val (micros, currency) = if (offer != null) {
            offer.priceAmountMicros to offer.priceCurrencyCode
        } else {
            // With no one-time offer the product is taken as a subscription and priced from the
            // first phase of its first offer.
            val phase = item.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0]
            phase.priceAmountMicros to phase.priceCurrencyCode
        }
        return Product(item.productId, item.title, formatPrice(micros), currency)
    }

    /**
     * Opens the store's purchase flow for a product loadProducts found. The outcome answers
     * callEvent: a purchase through ChargeTransactions, anything else here.
     */
    fun purchase(productId: String, extras: String, callEvent: Int) {
        val client = billingClient
        val item = details[productId]
        if (client == null || item == null) {
            EventBus.post(callEvent, 0, ResultText.ChargeProductError.ordinal)
            return
        }
        // Subscriptions are bought with their first offer; one-time products have no offer token.
        val offerToken = item.subscriptionOfferDetails?.getOrNull(0)?.offerToken
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(item)
        offerToken?.let { productParams.setOfferToken(it) }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build())).build()
        // Set before the flow opens; only one charge is held, so a second purchase before the
        // first comes back replaces it.
        pending.value = PendingCharge(productId, extras, callEvent)
        TaskExecutor.runOnMain {
            val result = client.launchBillingFlow(AppState.activity!!, params)
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                pending.value = null
                EventBus.post(callEvent, 0, resultText(result.responseCode).ordinal)
            }
        }
    }

    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Taken and cleared first, so the pending charge is answered at most once, by this update.
        val charge = pending.getAndSet(null)
        logger.debug { "onPurchasesUpdated,code=${billingResult.responseCode},purchases=${purchases?.size}" }
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            charge?.let { EventBus.post(it.callEvent, 0, resultText(billingResult.responseCode).ordinal) }
            return
        }
        val client = billingClient ?: return
        manager.executor.execute {
            // Only purchases of the pending charge's product get its extras; with no pending
            // charge this list is empty.
            val ours = purchases.filter { charge != null && it.products.contains(charge.productId) }
            for (purchase in ours) {
                manager.chargeStorage.exec("replace into $extrasTable(purchase_token, extras) values(?, ?)", purchase.purchaseToken, charge!!.extras)
            }
            // A pending purchase comes back here once it is paid, and finds its extras then.
            val paid = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            // Example: a charge whose purchase comes back PENDING is answered
            // ChargeTransactionPending now; when the store later reports it PURCHASED no charge is
            // pending, so it goes on with a null callEvent and the extras saved earlier.
            val callEvent = if (ours.any { it in paid }) charge?.callEvent else null
            if (charge != null && callEvent == null) {
                EventBus.post(charge.callEvent, 0, ResultText.ChargeTransactionPending.ordinal)
            }
            // Every paid purchase in the update is posted, not only the charge's own.
            if (paid.isNotEmpty()) {
                postTransactions(client, paid, callEvent)
            }
        }
    }

    /**
     * Posts the store's unfinished purchases as ChargeTransactions for callEvent.
     */
    fun recover(callEvent: Int) {
        val client = billingClient
        if (client == null || !client.isReady) {
            EventBus.post(callEvent, 0, ResultText.ChargeNotSupport.ordinal)
            return
        }
        // Both product types are queried; a failed query counts down but adds nothing, and
        // purchases are keyed by token so none is posted twice.
        val types = listOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS)
        val found = ConcurrentHashMap<String, Purchase>()
        val left = atomic(types.size)
        for (type in types) {
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { result, list ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach { found[it.purchaseToken] = it }
                }
                if (left.decrementAndGet() == 0) {
                    // Posted also when nothing was found, as an empty list; the storage reads run
                    // on the charge executor.
                    manager.executor.execute { postTransactions(client, found.values.toList(), callEvent) }
                }
            }
        }
    }

    /**
     * Runs on the charge executor: each purchase gets the extras its charge left.
     */
    private fun postTransactions(client: BillingClient, purchases: List<Purchase>, callEvent: Int?) {
        val trans = purchases.map {
            // A token with no row gets ChargeExtras(null).
            val row = manager.chargeStorage.queryRow("select extras from $extrasTable where purchase_token = ?", it.purchaseToken)
            PurchaseTransaction(client, it, ChargeExtras(row?.get("extras")?.toString()))
        }
        logger.debug { "postTransactions,trans=${trans.size},callEvent=$callEvent" }
        EventBus.post(SdkEvent.ChargeTransactions.ordinal, ChargeManager.ChargeTransactionsData(callEvent, trans))
    }

    private fun resultText(responseCode: Int): ResultText {
        return when (responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> ResultText.ChargeTransactionCancel
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> ResultText.ChargeTranscationOwned
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> ResultText.ChargeProductError
            else -> ResultText.ChargeTransactionFail
        }
    }

    companion object {
        private const val extrasTable = "charge_extras"
        private val logger = TaggedLogger(ChargeHandler::class)
    }
}
