/*
 * Coordinates in-app charging on the SDK event bus. Charge, ChargeProducts, ChargeRecovery and
 * ChargeRecoverySilent calls are handled by checking SdkRuntime.getChargeCode() and then handing
 * off to ChargeHandler, ChargeStarter and the product cache. On Login, observeStart starts handler
 * observation, loads product types and localized prices, starts the notify record store and posts
 * a silent recovery. Transactions reported through ChargeTransactions get their type from the
 * product cache; non-consumables whose order was already finished are dropped on the background
 * executor, and the rest go to the PurchaseVerifier. ChargeFinished writes the per-order key-value
 * flag that this filtering reads, so the two handlers share that state.
 */
package com.britezo.sdk.business.charge

import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkEvent
import com.britezo.sdk.business.SdkHelper
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.event.CallEventHandler
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.event.EventHandlerBuilder
import com.britezo.sdk.common.event.EventHandlerContext
import com.britezo.sdk.common.event.EventListener
import com.britezo.sdk.common.event.EventProvider
import com.britezo.sdk.common.event.QueuedEventHandler
import com.britezo.sdk.common.executor.Executor
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.logger.TaggedLogger
import com.britezo.sdk.common.storage.Britezo_KVHelper
import com.britezo.sdk.common.storage.SqlStorage

class ChargeManager : EventProvider {
    companion object {
        const val notifyRecordTable = "notify_record"
        private val logger = TaggedLogger(ChargeManager::class)
    }

    internal val chargeHandler = ChargeHandler(this)
    /**
     * Built on first use. ChargeHandler is handed the mutable DDL list before SqlStorage is
     * constructed, so anything it adds is run in the same "charge" store as the notify_record
     * table.
     */
    internal val chargeStorage by lazy {
        val ddl = mutableListOf("create table if not exists $notifyRecordTable(order_sn text primary key,status integer)")
        chargeHandler.createTables(ddl)
        SqlStorage("charge", ddl)
    }
    internal val executor: Executor by lazy { TaskExecutor.create("charge") }
    internal val transactionHandler = PurchaseVerifier(this)
    internal val recordStore = ChargeNotifyManager(this)
    internal val productCache = ProductCatalog()
    /**
     * Set only by fetchProducts, when a fetch started without a callEvent returns a non-null map.
     * Until then, initProductLocales may issue the load again.
     */
    private var initialized = false

    data class ChargeTransactionsData(
        val callEvent: Int?,
        val trans: List<BasePurchase>
    ) {
        /**
         * Logs only the transaction count, not the transactions themselves.
         */
        override fun toString(): String {
            return "callEvent=$callEvent,trans=${trans.size}"
        }
    }

    override val listeners: List<EventListener<*>>
        get() = listOf(
            EventListener(this::observeStart)
                .addEvents(SdkEvent.Login.ordinal),
        )

    /**
     * The getter builds new handler instances on each access.
     */
    override val handlers: List<QueuedEventHandler<*, *>>
        get() = listOf(
            CallEventHandler(SdkEvent.Charge.ordinal, this::callCharge)
                .addEvents(SdkEvent.Login.ordinal),
            CallEventHandler(SdkEvent.ChargeRecoverySilent.ordinal, this::callChargeRecoverySilent)
                .addEvents(SdkEvent.Login.ordinal, SdkEvent.ChargeCan.ordinal),
            CallEventHandler(SdkEvent.ChargeRecovery.ordinal, this::callChargeRecovery)
                .addEvents(SdkEvent.Login.ordinal),
            CallEventHandler(SdkEvent.ChargeProducts.ordinal, this::callChargeProducts)
                .addEvents(SdkEvent.Init.ordinal),
            EventHandlerBuilder(SdkEvent.ChargeTransactions.ordinal, this::onChargeTransactions),
            EventHandlerBuilder(SdkEvent.ChargeFinished.ordinal, this::onChargeFinished)
        )

    private fun initProductLocales() {
        if (initialized) {
            return
        }
        logger.debug { "initProductLocales start" }
        // Takes product ids of type 0 from the cache. Localized data is fetched only when the
        // charge code is 1 and at least one such id exists.
        val units = productCache.getProductIdsByType(0)
        if (SdkRuntime.getChargeCode() == 1 && units.isNotEmpty()) {
            fetchProducts(units, null)
        }
    }

    fun fetchProducts(productIds: List<String>, callEvent: Int?) {
        // The callback stores every returned product's locale. It marks the catalog initialized
        // only for the startup fetch (callEvent null). When a callEvent was given, it forwards the
        // result to it, even when that result is null.
        val id = EventBus.register<Map<String, Product>?> { _, result, _ ->
            result?.let {
                for (item in it) {
                    productCache.saveLocale(item.value)
                }
                if (callEvent == null) {
                    initialized = true
                }
            }
            callEvent?.let { EventBus.post(it, result, true) }
        }
        chargeHandler.loadProducts(productIds, id)
    }

    private fun observeStart(event: Int, data: Any?, queue: EventHandlerContext) {
        chargeHandler.observe()
        // Product types arrive asynchronously. A non-empty result updates the cache and retries
        // initProductLocales, which returns at once if the startup fetch has already succeeded.
        ProductInitializer(this).initialize(Int.MAX_VALUE) { result ->
            result?.let {
                if (it.isNotEmpty()) {
                    productCache.updateProductTypes(it)
                    initProductLocales()
                }
            }
        }
        // Also tried immediately, using whatever types the cache already holds.
        initProductLocales()
        recordStore.start()
        // Pending purchases are recovered silently after login; the outcome is only logged.
        EventBus.post(SdkEvent.ChargeRecoverySilent.ordinal) { code, msg, _: Any? ->
            logger.debug { "observeStart,recovery silent finish,ret=$code,msg=$msg" }
        }
    }

    private fun callCharge(event: Int, options: Britezo_ChargeOptions, queue: EventHandlerContext) {
        // 0: charge not supported, 2: not ready yet, anything else starts the charge
        when (SdkRuntime.getChargeCode()) {
            0 -> {
                logger.debug { "charge not support" }
                EventBus.post(event, 0, ResultText.ChargeNotSupport.ordinal)
            }

            2 -> {
                logger.debug { "charge not ready" }
                // When the code is 2, the charge is deferred: this callback is bound to
                // ChargeHandler. When it fires, the code is read again, so only a switch to 1
                // starts the charge; any other value reports ChargeNotSupport.
                val id = queue.eventQueue.register<Any?> { _, _, _ ->
                    if (SdkRuntime.getChargeCode() == 1) {
                        SdkHelper.showDialog()
                        ChargeStarter(this).start(options)
                    } else {
                        EventBus.post(event, 0, ResultText.ChargeNotSupport.ordinal)
                    }
                }
                chargeHandler.bindCallback(id)
            }

            else -> {
                SdkHelper.showDialog()
                logger.debug { "charge start" }
                ChargeStarter(this).start(options)
            }
        }
    }

    private fun callChargeProducts(event: Int, productIds: List<String>, queue: EventHandlerContext) {
        if (SdkRuntime.getChargeCode() == 1) {
            val id = queue.eventQueue.register<Map<String, Product>?> { _, result, _ ->
                logger.debug { "callChargeProducts platformProducts=$result" }
                // A failed product load is reported as ChargeProductFail with result code 0.
                if (result == null) {
                    EventBus.post(SdkEvent.ChargeProducts.ordinal, 0, ResultText.ChargeProductFail.ordinal)
                    return@register
                }
                // Every returned product updates the locale cache, but the answer lists only
                // requested ids, in request order. For example, requesting [a, b, c] when the
                // platform returns b and a yields [a, b], and c is left out without an error.
                val map = mutableMapOf<String, Britezo_DataChargeProduct>()
                for (rec in result) {
                    productCache.saveLocale(rec.value)
                    map[rec.key] = Britezo_DataChargeProduct(
                        rec.value.productId,
                        rec.value.title,
                        rec.value.price,
                        rec.value.currency
                    )
                }
                val query = mutableListOf<Britezo_DataChargeProduct>()
                for (productId in productIds) {
                    map[productId]?.let { query.add(it) }
                }
                EventBus.post(SdkEvent.ChargeProducts.ordinal, 1, ResultText.Success.ordinal, query)
            }
            logger.debug { "callChargeProducts start" }
            chargeHandler.loadProducts(productIds, id)
        } else {
            logger.debug { "callChargeProducts not ready" }
            EventBus.post(event, 0, ResultText.ChargeNotSupport.ordinal)
        }
    }

    private fun callChargeRecovery(event: Int, data: Unit, queue: EventHandlerContext) {
        // Unlike the silent variant, user-triggered recovery requires code 1 and shows the dialog.
        if (SdkRuntime.getChargeCode() != 1) {
            EventBus.post(event, 0, ResultText.ChargeNotSupport.ordinal)
            return
        }
        SdkHelper.showDialog()
        logger.debug { "chargeRecovery start" }
        chargeHandler.recover(event)
    }

    private fun callChargeRecoverySilent(event: Int, data: Unit, queue: EventHandlerContext) {
        logger.debug { "callChargeRecoverySilent start" }
        // No charge-code check and no dialog here.
        chargeHandler.recover(event)
    }

    private fun onChargeTransactions(
        event: Int,
        data: ChargeTransactionsData,
        queue: EventHandlerContext
    ) {
        logger.debug { "onChargeTransactions,data=$data" }
        // The event is completed before the asynchronous filtering starts, not after it.
        queue.eventQueue.complete(intArrayOf(event))
        if (data.trans.isEmpty()) {
            data.callEvent?.let { EventBus.post(it, 1, ResultText.Success.ordinal) }
            return
        }
        val filtered = mutableSetOf<String>()
        for (transaction in data.trans) {
            // The type comes from the cache. When the cache has no type for the product, continue
            // leaves the type unchanged and skips the non-consumable check for that transaction.
            transaction.productType.value = productCache.getProductType(transaction.getProductId()) ?: continue
            if (transaction.isNonConsumable()) {
                filtered.add(transaction.getProductId())
            }
        }
        // With no non-consumables, every transaction goes straight to the verifier without reading
        // key-value storage.
        if (filtered.isEmpty()) {
            transactionHandler.enqueue(data.trans, data.callEvent)
            return
        }
        // Receives the kept transactions from the executor task below. An empty list reports
        // success to callEvent instead of calling the verifier.
        val id = queue.eventQueue.register<List<BasePurchase>> { _, trans, _ ->
            if (trans.isEmpty()) {
                data.callEvent?.let { EventBus.post(it, 1, ResultText.Success.ordinal) }
            } else {
                transactionHandler.enqueue(trans, data.callEvent)
            }
        }
        // A transaction of a non-consumable product is dropped and marked filtered when its order
        // sn already has the tran_none_ flag. All other transactions are kept, and the kept list
        // is posted to the callback registered above.
        executor.execute {
            val keep = mutableListOf<BasePurchase>()
            for (trans in data.trans) {
                if (filtered.contains(trans.getProductId())) {
                    if (Britezo_KVHelper.dft().getBoolean("tran_none_${trans.getOrderSn()}")) {
                        trans.markFiltered()
                        logger.debug { "onChargeTransactions,filter nonConsumable-${trans.getOrderSn()}" }
                    } else {
                        logger.debug { "onChargeTransactions,no filter-${trans.getOrderSn()}" }
                        keep.add(trans)
                    }
                } else {
                    keep.add(trans)
                }
            }
            EventBus.post(id, keep)
        }
    }

    private fun onChargeFinished(event: Int, data: String, queue: EventHandlerContext) {
        logger.debug { "onChargeFinished,order_sn=$data" }
        queue.eventQueue.complete(intArrayOf(event))
        // Only orders the record store still holds are processed. A non-consumable order gets the
        // flag that makes onChargeTransactions drop later reports of that same order.
        val trans = recordStore.takeTran(data) ?: return
        if (trans.isNonConsumable()) {
            logger.debug { "onChargeFinished,set nonConsumable-${trans.getOrderSn()}" }
            Britezo_KVHelper.dft().setBoolean("tran_none_${trans.getOrderSn()}", true)
        }
    }
}
