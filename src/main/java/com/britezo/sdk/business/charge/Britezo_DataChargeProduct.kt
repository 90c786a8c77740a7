/*
 * Holds one charge product entry (id, amount, quantity, currency) as a serializable record that
 * renders itself as a JSON element or JSON text, and joins a list of entries into one JSON string.
 */
package com.britezo.sdk.business.charge

import com.britezo.sdk.common.util.JsonConvertible
import com.britezo.sdk.common.util.JsonUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlin.jvm.JvmStatic

@Serializable
data class Britezo_DataChargeProduct(
    val productId: String,
    val money: String,
    val num: String,
    val currency: String
) : JsonConvertible {

    override fun toJsonElement(): JsonElement {
        return Json.encodeToJsonElement(serializer(), this)
    }

    override fun toString(): String {
        return Json.encodeToString(serializer(), this)
    }

    companion object {

        @JvmStatic
        fun encode(list: List<Britezo_DataChargeProduct>): String {
            return JsonUtils.toJson(list).toString()
        }
    }
}
