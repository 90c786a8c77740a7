/*
 * Posts reports to the SDK server without waiting for or returning any outcome. send turns nested
 * values into JSON text and posts the map. sendEvent wraps an event name and its values under the
 * keys "event" and "data".
 */
package com.britezo.sdk.business.push

import com.britezo.sdk.business.ApiRequestSender
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.http.HttpRequest
import com.britezo.sdk.common.logger.TaggedLogger
import com.britezo.sdk.common.util.JsonUtils

/**
 * The SDK's own analytics sender (SdkRuntime.analytics): each report is posted, signed and with
 * the device info, to a `/flowsdk/...` path of the SDK's server (start, event, ad).
 */
class Analytics {

    /**
     * Posts data to path. Map and list values go as JSON text, so the signature covers what is sent.
     */
    fun send(path: String, data: Map<String, Any?>) {
        // Example: {"event":"e","data":{"a":1}} is sent as "event"="e" and "data" holding the text
        // of {"a":1}. Other values, null included, stay as they are.
        val params = data.mapValues { (_, v) -> if (v is Map<*, *> || v is Collection<*>) JsonUtils.toJson(v).toString() else v }
        val request = HttpRequest("POST", SdkRuntime.buildUrl(path))
        // Failures are only logged, and the report is not resent.
        ApiRequestSender.post(request, params, ApiRequestSender.FLAG_OS) { err, _, _ ->
            if (err != null) logger.warn { "send $path fail,$err" }
        }
    }

    /**
     * An app or SDK event with its values, reported to /flowsdk/event.
     */
    fun sendEvent(event: String, data: Map<String, Any?>) {
        send("/flowsdk/event", mapOf("event" to event, "data" to data))
    }

    companion object {
        private val logger = TaggedLogger(Analytics::class)
    }
}
