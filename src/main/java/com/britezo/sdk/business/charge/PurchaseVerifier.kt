/*
 * Verifies purchases with the server and keeps the failed ones for a timed retry. enqueue and
 * retry both pick ids that have no request in flight, flag them as requesting and pass them to
 * doHandle. doHandle sends one POST per purchase and gathers the replies through an EventBus
 * registration. Each reply either clears the flag, so the entry waits for the next retry, or
 * removes the entry and hands the result to handleResult. After the last reply of a batch, the
 * caller's event gets one summary result and the retry cycle is started or rescheduled, which
 * leads back to retry.
 */
package com.britezo.sdk.business.charge

import com.britezo.sdk.business.ApiRequestSender
import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.SdkException
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.executor.RetryExecutorProvider
import com.britezo.sdk.common.executor.RetryCycleState
import com.britezo.sdk.common.executor.RetryExecutor
import com.britezo.sdk.common.http.Redirect
import com.britezo.sdk.common.http.HttpRequest
import com.britezo.sdk.common.logger.TaggedLogger
import com.britezo.sdk.common.util.JsonUtils
import kotlin.time.Duration.Companion.seconds

/**
 * Sends each purchase to the server for verification and keeps the ones that fail, so a retry
 * cycle can send them again.
 */
internal class PurchaseVerifier(private val manager: ChargeManager) {

    /**
     * requesting is true while a request for this id is in flight. tran is the newest object seen
     * for that id.
     */
    class PendingTransaction(var tran: BasePurchase, var requesting: Boolean)

    /**
     * Each attempt of the cycle runs retry(). The same 30-second duration is passed to start or
     * reschedule when each batch ends.
     */
    private val retryCycle = RetryExecutor(duration = 30.0.seconds, scope = RetryExecutorProvider.provide(), onAttempt = this::retry)

    /**
     * Holds every purchase that has not yet had a verified reply. An entry is added on first
     * enqueue or on a failed reply. It is removed only when a reply carries a VerifyResult,
     * whether accepted or rejected, so rejected ids are never retried.
     */
    private val pendingTransactions = mutableMapOf<String, PendingTransaction>() //key=tran.id

    /**
     * Sends ids that are not in flight right away and folds the rest into their entries. Example:
     * trans holds A (unknown) and B (requesting). A gets a new requesting entry and is sent, while
     * B's entry only takes the new object. The same id twice in one list is sent once, because the
     * first copy already marks it requesting. An empty list also ends in ChargeNotifyDelay.
     */
    fun enqueue(trans: List<BasePurchase>, callEvent: Int?) {
        val readyForImmediatelyHandle = mutableListOf<BasePurchase>()

        for (tran in trans) {
            val pendingTransaction = pendingTransactions[tran.getOrderId()]
            if (pendingTransaction != null) {
                val prevTransaction = pendingTransaction.tran
                pendingTransaction.tran = tran
                // While a request is in flight, the newer object only replaces the stored one and
                // is not sent again.
                if (!pendingTransaction.requesting) {
                    //not running
                    if (!prevTransaction.isSame(tran)) {
                        // The replaced object is finished only when it differs, so the stored
                        // object is never finished.
                        prevTransaction.finish()
                    }
                    // The flag is set before the send, so a retry() or another enqueue that
                    // arrives first does not send the id a second time.
                    pendingTransaction.requesting = true
                    readyForImmediatelyHandle.add(tran)
                }
            } else {
                pendingTransactions[tran.getOrderId()] = PendingTransaction(tran, true)
                readyForImmediatelyHandle.add(tran)
            }
        }
        /**
         * Every id already has a request in flight, so the caller is told the charge is delayed
         * without waiting.
         */
        if (readyForImmediatelyHandle.isEmpty()) {
            if (callEvent != null) {
                EventBus.post(callEvent, 0, ResultText.ChargeNotifyDelay.ordinal)
            }
            return
        }
        doHandle(readyForImmediatelyHandle, callEvent, false)
    }

    /**
     * Sends one request per purchase and gathers the replies through an EventBus registration
     * sized to trans.size. Every path of a request's callback posts a pair to eventId. The pair
     * holds the purchase with a VerifyResult, or with null for any transport, parse or check
     * failure. The handler updates pendingTransactions per reply and, on the batch's closing call,
     * posts the summary and re-arms the cycle. callEvent is null when retry() calls this, and then
     * no summary is posted.
     */
    private fun doHandle(trans: List<BasePurchase>, callEvent: Int?, sync: Boolean) {
        logger.debug { "doHandle,response,trans=${trans.size}" }
        // Bit 0x1 means a request failed, 0x2 means verified but rejected, 0x4 means verified and
        // accepted.
        var resultFlag = 0
        // resultFlag is captured by this handler and builds up over the batch. Example: one reply
        // fails (0x1) and one is rejected (0x2). The flag is then 0x3, bit 0x4 is unset and bit
        // 0x1 is set, so the caller gets ChargeNotifyDelay.
        val eventId = EventBus.register<Pair<BasePurchase, VerifyResult?>>(trans.size) { index, r, _ ->
            val tran = r.first
            logger.debug { "doHandle,response,tran=${tran.getOrderId()}" }
            val result = r.second
            val pendingTransaction = pendingTransactions[tran.getOrderId()]
            if (result == null) {
                resultFlag = resultFlag or 0x1
                //failed, keep for retry
                if (pendingTransaction != null) {
                    // Clearing the flag lets the next retry pick this id up again.
                    pendingTransaction.requesting = false
                    // The stored object was replaced while this one was in flight. The stale one
                    // is finished and the newer one is kept for retry.
                    if (!tran.isSame(pendingTransaction.tran)) {
                        tran.finish()
                    }
                } else {
                    // With no entry left for this id, one is re-created idle so the next retry()
                    // sends the purchase again.
                    pendingTransactions[tran.getOrderId()] = PendingTransaction(tran, false)
                }
            } else {
                //verified, no longer pending
                if (pendingTransaction != null) {
                    // A newer object arrived for a verified id. It is finished because the entry
                    // is removed next.
                    if (!tran.isSame(pendingTransaction.tran)) {
                        pendingTransaction.tran.finish()
                    }
                }
                // The entry is removed whether handleResult accepts or rejects, so only failed
                // requests are ever resent.
                pendingTransactions.remove(tran.getOrderId())
                if (!handleResult(tran, result)) {
                    resultFlag = resultFlag or 0x2
                } else {
                    resultFlag = resultFlag or 0x4
                }
            }
            // This block runs once per batch. It reports to the caller and re-arms the retry
            // cycle.
            if (index == -1) {
                logger.debug { "doHandle,done,callEvent=$callEvent" }
                if (callEvent != null) {
                    // One accepted purchase counts as success. Otherwise any failed request
                    // reports a delay, and only all-rejected reports invalid.
                    if (resultFlag and 0x4 > 0) {
                        EventBus.post(callEvent, 1, ResultText.Success.ordinal)
                    } else {
                        if (resultFlag and 0x1 > 0) {
                            EventBus.post(callEvent, 0, ResultText.ChargeNotifyDelay.ordinal)
                        } else {
                            EventBus.post(callEvent, 0, ResultText.ChargeTransactionInvalid.ordinal)
                        }
                    }
                }
                // A batch started by retry() resumes the suspended cycle with reschedule(); one started by
                // enqueue starts an idle cycle with start().
                if (sync) {
                    retryCycle.reschedule(retryCycle.duration)
                } else {
                    retryCycle.start(retryCycle.duration)
                }
            }
        }

        // Keeps the first two lowercase letters of the order prefix as the region. "eu9" gives
        // "eu", while "E1", a one-letter prefix or a null prefix (turned into "") gives null.
        val notifyPrefix = Regex("^[a-z]{2}")
        for (tran in trans) {
            val url = "/sdk/api/response/${manager.chargeHandler.name}"
            val request = HttpRequest("POST", "")
            // Built per purchase, because each purchase may carry a different prefix and so a
            // different region URL.
            val redirect = Redirect { SdkRuntime.buildRegionUrl(notifyPrefix.find(tran.getOrderPrefix().orEmpty())?.value, it) }
            logger.debug { "doHandle,request,tran=${tran.getOrderId()}" }
            ApiRequestSender.postToPath(
                path = url,
                redirect = redirect,
                req = request,
                data = tran.buildPaymentParams(manager.productCache),
                flags = 5
            ) { error, res, headers ->
                if (error != null) {
                    // A transport error counts as a failed request: the entry becomes idle again
                    // and the batch flag gets 0x1.
                    EventBus.post(eventId, tran to null)
                    return@postToPath
                }
                try {
                    // A null response or JSON body throws here and ends in the catch below, which
                    // also posts a null result.
                    val root = res!!.json!!
                    val content =
                        JsonUtils.getObject(root, "content") ?: throw Exception("content empty")
                    val data = JsonUtils.getString(content, "data")
                        ?: throw Exception("content[data] empty")
                    val parts = ApiRequestSender.decodeChannels(
                        data
                    )
                    // Fields in order: product type, status, time, then optional expiry and an
                    // effect flag.
                    if (parts.size < 3) {
                        throw Exception("content[data] invalid,$data")
                    } else {
                        // Example: fields ["2","1",t] give productType 2 and status 1. A
                        // non-numeric first or second field throws, and the reply counts as
                        // failed.
                        val productType =
                            parts[0].toIntOrNull() ?: throw Exception("content[data]productType invalid,$data")
                        val status =
                            parts[1].toIntOrNull() ?: throw Exception("content[data]status invalid,$data")
                        val newTime = parts[2]
                        // A response without a "time" header gives null, which never equals the
                        // field, so such a reply always fails.
                        val oldTime = headers["time"]
                        // The time field must match the response's "time" header, or the reply is
                        // treated as a failure.
                        if (newTime != oldTime) {
                            throw Exception("content[data]time invalid,$data")
                        } else {
                            // A non-numeric expiry gives null. effect is true only for the exact
                            // text "1".
                            val expires = if (parts.size > 3) parts[3].toLongOrNull() else null
                            val effect = if (parts.size > 4) parts[4] == "1" else false
                            val hasNotifyUrl = JsonUtils.getBoolean(
                                content,
                                "has_notify_url"
                            ) ?: false
                            val ext = JsonUtils.getString(content, "ext")
                            // orderSn becomes "" when absent, while ext stays nullable.
                            val orderSn = JsonUtils.getString(content, "order_sn").orEmpty()
                            val chargeResult =
                                VerifyResult(hasNotifyUrl, status, ext, orderSn, productType, expires, effect)
                            EventBus.post(eventId, tran to chargeResult)
                            return@postToPath
                        }
                    }
                } catch (e: Throwable) {
                    // Every parse or check failure is reported. Exceptions that are not
                    // SdkException are wrapped, with the request path plus "_error" as their name.
                    if (e is SdkException) {
                        ErrorReporter.reportException(e)
                    } else {
                        ErrorReporter.reportException(SdkException("${url}_error", e.message.orEmpty()))
                    }
                    EventBus.post(eventId, tran to null)
                }
            }
        }
    }

    /**
     * Resends only idle entries. Returns STOP when none are idle, otherwise SUSPEND until the
     * batch completes.
     */
    private fun retry(): RetryCycleState {
        val toHandle = mutableListOf<BasePurchase>()
        for (pendingTran in pendingTransactions) {
            if (!pendingTran.value.requesting) {
                // Flagged before sending, so an enqueue for the same id during this batch only
                // replaces the stored object.
                pendingTran.value.requesting = true
                toHandle.add(pendingTran.value.tran)
            }
        }
        if (toHandle.isEmpty()) {
            // An empty map also stops the cycle. The next enqueue starts it again when its own
            // batch ends.
            return RetryCycleState.STOP
        }
        logger.debug { "retry,trans=${toHandle.size}" }
        doHandle(toHandle, null, true)
        return RetryCycleState.SUSPEND
    }

    /**
     * Applies a verified result and returns whether it counts as accepted (bit 0x4) or rejected
     * (bit 0x2). With a notify URL, only status 1 is accepted. Without one, statuses 1 and 2 are
     * accepted, and only status 2 leaves the purchase unfinished and goes to recordStore.onResult.
     * Every other path finishes the purchase.
     */
    private fun handleResult(tran: BasePurchase, result: VerifyResult): Boolean {
        // The product type is cached before any status check, so even rejected results update the
        // cache.
        manager.productCache.setProductType(tran.getProductId(), result.productType)
        tran.productType.value = result.productType

        // With a notify URL, the purchase is always finished; only status 1 is recorded and counts
        // as accepted.
        if (result.hasNotifyURL) {
            tran.finish()
            if (result.status == 1) {
                // Only this path hands the result to recordStore.dispatchResult.
                manager.recordStore.dispatchResult(tran, result, false)
            } else {
                ErrorReporter.reportException(
                    SdkException(
                        "ChargeVerify_invalid_tran",
                        "tran=${tran.getOrderId()},product=${tran.getProductId()}"
                    )
                )
            }
            return result.status == 1
        } else {
            when (result.status) {
                // Status 2 is recorded as pending and the purchase is left unfinished.
                2 -> {
                    manager.recordStore.onResult(tran, result)
                    return true
                }

                // Status 1 without a notify URL is still accepted, but it is only reported as
                // notified and not recorded.
                1 -> {
                    tran.finish()
                    ErrorReporter.reportException(
                        SdkException(
                            "ChargeVerify_notified",
                            "tran=${tran.getOrderId()},product=${tran.getProductId()},order=${result.orderSn}"
                        )
                    )
                    return true
                }

                else -> {
                    //invalid, verify failed
                    tran.finish()
                    ErrorReporter.reportException(
                        SdkException(
                            "ChargeVerify_invalid_tran",
                            "tran=${tran.getOrderId()},product=${tran.getProductId()}"
                        )
                    )
                    return false
                }
            }
        }
    }

    /**
     * Parsed reply of one verification. orderSn is "" when the server sent none, ext and expires
     * may be null, and isEffect is true only for the field "1". This file reads hasNotifyURL,
     * status, productType and orderSn, and the whole object goes to recordStore.
     */
    class VerifyResult(
        val hasNotifyURL: Boolean,
        val status: Int,
        val ext: String?,
        val orderSn: String,
        val productType: Int,
        val expires: Long?,
        val isEffect: Boolean
    )

    companion object {
        private val logger = TaggedLogger(PurchaseVerifier::class)
    }
}
