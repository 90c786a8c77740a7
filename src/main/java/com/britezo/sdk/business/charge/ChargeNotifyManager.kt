/*
 * Reports verified purchases to the app, then confirms each order with the server until the server
 * accepts it. onResult checks notify_record on the manager's executor and, through an EventBus
 * listener, either skips the order or calls dispatchResult. dispatchResult parks the purchase in
 * pendingTrans and invokes the charge callback on the main thread. takeTran finishes the parked
 * purchase and hands the order to RetryTask, which records it at status 0, posts it to the notify
 * endpoint and sets status 1 on success. A retry cycle resends rows still at status 0.
 */
package com.britezo.sdk.business.charge

import com.britezo.sdk.business.ApiRequestSender
import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkHelper
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.executor.Executor
import com.britezo.sdk.common.executor.RetryCycleState
import com.britezo.sdk.common.executor.RetryExecutor
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.http.HttpRequest
import com.britezo.sdk.common.logger.TaggedLogger
import com.britezo.sdk.common.storage.Britezo_KVHelper
import com.britezo.sdk.common.storage.SqlStorage
import kotlinx.atomicfu.atomic
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class ChargeNotifyManager(private val manager: ChargeManager) {

    /**
     * Insertion-ordered purchases awaiting takeTran, keyed by order number; only dispatchResult
     * with shouldRecord true adds entries.
     */
    private val pendingTrans = linkedMapOf<String, BasePurchase>()
    private val retryTask = RetryTask(manager.executor, manager.chargeStorage)

    fun start() {
        logger.debug { "startNotifyServer" }
        retryTask.startRetry()
    }

    fun onResult(tran: BasePurchase, result: PurchaseVerifier.VerifyResult) {
        val executor = manager.executor
        val sqlStorage = manager.chargeStorage

        // A null event value means the order was already notified, so nothing is dispatched
        val listenerId = EventBus.register<Any?> { _, data, _ ->
            if (data != null) {
                dispatchResult(tran, result, true)
            }
        }

        executor.execute {
            val row = sqlStorage.queryRow("select order_sn from notify_record where order_sn = ?", result.orderSn)
            if (!row.isNullOrEmpty()) {
                logger.info { "ChargeNotifyManager, already notified in client,order=${result.orderSn}" }
                if (tran.isNonConsumable()) {
                    Britezo_KVHelper.dft().setBoolean("tran_none_${tran.getOrderSn()}", true)
                }
                EventBus.post(listenerId, null)
                return@execute
            }
            // Any non-null value works here; the listener then dispatches with shouldRecord true.
            EventBus.post(listenerId, 1)
        }
    }

    fun dispatchResult(tran: BasePurchase, result: PurchaseVerifier.VerifyResult, shouldRecord: Boolean) {
        if (shouldRecord) {
            pendingTrans[result.orderSn] = tran
        }

        // A missing ext becomes an empty string and a missing expiry becomes 0.
        val charge = Britezo_DataCharge(result.orderSn, result.ext ?: "", tran.getProductId(), result.productType, result.expires ?: 0L, result.isEffect)
        TaskExecutor.runOnMain {
            SdkRuntime.chargeCallback.value?.invoke(1, SdkHelper.getResText(ResultText.Success), charge)
        }
    }

    fun takeTran(orderSn: String): BasePurchase? {
        return pendingTrans[orderSn]?.also {
            it.finish()
            pendingTrans.remove(orderSn)
        }.apply {
            retryTask.enqueueNotify(orderSn)
        }
    }

    private class RetryTask(private val workQueue: Executor, private val db: SqlStorage) {
        /**
         * The cycle calls retry on workQueue with a 10-second duration, which is reused when
         * notifyOrders restarts or reschedules it.
         */
        private val retryExecutor = RetryExecutor(10.0.toDuration(DurationUnit.SECONDS), workQueue, ::retry)

        fun startRetry() {
            retryExecutor.start()
        }

        fun enqueueNotify(orderSn: String) {
            fun insertAndNotify() {
                db.exec("insert into notify_record(order_sn, status) values(?, 0)", orderSn)
                notifyOrders(listOf(orderSn), false)
            }

            workQueue.execute(::insertAndNotify)
        }

        private fun retry(): RetryCycleState {
            val rowList = db.queryList("select order_sn from notify_record where status = 0")
            // A null query result asks for a later retry, while an empty table ends the cycle.
            if (rowList == null) return RetryCycleState.DELAY
            if (rowList.isEmpty()) return RetryCycleState.STOP

            val orderSns = rowList.mapNotNull { it["order_sn"]?.toString() }
            logger.debug { "retry,orderSns=${orderSns.size}" }
            if (orderSns.isNotEmpty()) {
                notifyOrders(orderSns, isRetry = true)
                // SUSPEND holds the cycle until the last callback of notifyOrders reschedules it.
                return RetryCycleState.SUSPEND
            }
            return RetryCycleState.STOP
        }

        private fun notifyOrders(orderSns: List<String>, isRetry: Boolean) {
            // Counts outstanding responses: with three orders, only the third callback sees 0 and
            // restarts the timer, once.
            val requestCounter = atomic(orderSns.size)
            orderSns.forEach { orderSn ->
                val url = SdkRuntime.buildOrderUrl(orderSn, "/sdk/api/modNotify")
                val request = HttpRequest("POST", url)
                val params = mapOf("order_sn" to orderSn)

                ApiRequestSender.post(request, params, flags = ApiRequestSender.FLAG_TOKEN) {err, _, json ->
                    val lastCallback = requestCounter.decrementAndGet() == 0
                    if (err == null) {
                        // The row is keyed by the order_sn in the response JSON, not the local
                        // orderSn; failed calls leave status 0 for the next retry.
                        db.exec("replace into notify_record(order_sn, status) values(?, 1)", json["order_sn"])
                    }
                    if (lastCallback) {
                        // A retry round resumes the suspended cycle, whereas a first notify starts
                        // it; either way it waits one duration.
                        if (isRetry) {
                            retryExecutor.reschedule(retryExecutor.duration)
                        } else {
                            retryExecutor.start(retryExecutor.duration)
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val logger = TaggedLogger(ChargeNotifyManager::class)
    }
}
