/*
 * Runs one charge as a chain of EventBus listeners: start asks ChargeHandler.loadProducts for the
 * product, its listener calls requestOrder, whose HTTP answer posts the order number to a second
 * listener, which opens the store flow through ChargeHandler.purchase. Each failure on the way
 * answers SdkEvent.Charge with 0 and a ResultText ordinal; success is not answered here.
 */
package com.britezo.sdk.business.charge

import com.britezo.sdk.business.ApiRequestSender
import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkEvent
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.SdkException
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.http.HttpRequest
import com.britezo.sdk.common.logger.TaggedLogger
import com.britezo.sdk.common.util.JsonUtils

/**
 * Runs one charge: the product's store details, an order from the server, then the store's
 * purchase flow. The purchase reaches verification as ChargeTransactions; a failure before that
 * answers the Charge call here.
 */
internal class ChargeStarter(private val manager: ChargeManager) {

    private val event = SdkEvent.Charge.ordinal

    fun start(options: Britezo_ChargeOptions) {
        if (options.productId.isEmpty()) {
            EventBus.post(event, 0, ResultText.ChargeParamsError.ordinal)
            return
        }
        // The order carries the store's price, so the product details come first.
        val id = EventBus.register(1) { _, products: Map<String, Product>?, _ ->
            val product = products?.get(options.productId)
            // null products means the store query failed (ChargeProductFail); a map without the id
            // means the store doesn't have it (ChargeProductError).
            when {
                products == null -> EventBus.post(event, 0, ResultText.ChargeProductFail.ordinal)
                product == null -> EventBus.post(event, 0, ResultText.ChargeProductError.ordinal)
                else -> requestOrder(product, options.consumeExt)
            }
        }
        manager.chargeHandler.loadProducts(listOf(options.productId), id)
    }

    private fun requestOrder(product: Product, ext: String?) {
        // Empty when no one is logged in, so the extras then end in "#".
        val userId = SdkRuntime.loginSession.uid.orEmpty()
        val recvId = EventBus.register(1) { _, orderSn: String?, _ ->
            if (orderSn == null) {
                EventBus.post(event, 0, ResultText.ChargeOrderFail.ordinal)
                return@register
            }
            logger.debug { "order,orderSn=$orderSn,product=${product.productId}" }
            // Read back from the purchase as ChargeExtras.
            val extras = "$orderSn#${product.price}#${product.currency}#$userId"
            manager.chargeHandler.purchase(product.productId, extras, event)
        }
        val request = HttpRequest("POST", SdkRuntime.buildUrl("/sdk/api/order"))
        val params = mapOf(
            "product_id" to product.productId,
            "money" to product.price,
            "currency" to product.currency,
            "ext" to ext,
            "platform" to manager.chargeHandler.name
        )
        // A request error and a missing or empty order_sn both reach the listener as null, which
        // answers ChargeOrderFail; only the missing order_sn is also sent to ErrorReporter.
        ApiRequestSender.post(request, params, ApiRequestSender.FLAG_TOKEN) { err, response, _ ->
            if (err != null) {
                EventBus.post(recvId, null)
                return@post
            }
            val content = JsonUtils.getObject(response!!.json!!, "content")
            val orderSn = content?.let { JsonUtils.getString(it, "order_sn") }
            if (orderSn.isNullOrEmpty()) {
                ErrorReporter.reportException(SdkException("ChargeOrder_fail", "content[order_sn] empty"))
                EventBus.post(recvId, null)
                return@post
            }
            EventBus.post(recvId, orderSn)
        }
    }

    companion object {
        private val logger = TaggedLogger(ChargeStarter::class)
    }
}
