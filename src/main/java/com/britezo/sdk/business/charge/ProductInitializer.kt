/*
 * Fetches the server's map of product id to type for the store ChargeHandler.name names; the HTTP
 * answer is posted to a listener registered first, which calls fn with it.
 */
package com.britezo.sdk.business.charge

import com.britezo.sdk.business.ApiRequestSender
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.SdkException
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.http.HttpRequest
import com.britezo.sdk.common.util.JsonUtils
import kotlinx.serialization.json.JsonPrimitive

/**
 * Loads the product types (ProductCatalog.TYPE_*) of the app's products from the server.
 */
internal class ProductInitializer(private val manager: ChargeManager) {

    /**
     * The request is sent up to tries times. fn gets the id-to-type map, or null when it failed,
     * on the event thread.
     */
    fun initialize(tries: Int, fn: (Map<String, Int>?) -> Unit) {
        val recvId = EventBus.register(1) { _, types: Map<String, Int>?, _ ->
            fn(types)
        }
        val request = HttpRequest("POST", SdkRuntime.buildUrl("/sdk/api/productTypes"), tries)
        val params = mapOf("platform" to manager.chargeHandler.name)
        ApiRequestSender.post(request, params, ApiRequestSender.FLAG_PACKAGE) { err, response, _ ->
            if (err != null) {
                EventBus.post(recvId, null)
                return@post
            }
            // Every failure, a request error or a content without a products object, reaches fn as
            // null; only the second is sent to ErrorReporter.
            val content = JsonUtils.getObject(response!!.json!!, "content")
            val products = content?.let { JsonUtils.getObject(it, "products") }
            if (products == null) {
                ErrorReporter.reportException(SdkException("ProductInitializer_fail", "content[products] empty"))
                EventBus.post(recvId, null)
                return@post
            }
            // LinkedHashMap keeps the server's order. Example: products {"gold_100": 1, "vip": {}}
            // give {gold_100=1}, since an entry that isn't a JsonPrimitive, or that toLong turns
            // into null, is skipped; the long is cut to Int.
            val types = LinkedHashMap<String, Int>()
            for ((id, type) in products) {
                (type as? JsonPrimitive)?.let { JsonUtils.toLong(it) }?.let { types[id] = it.toInt() }
            }
            EventBus.post(recvId, types)
        }
    }
}
