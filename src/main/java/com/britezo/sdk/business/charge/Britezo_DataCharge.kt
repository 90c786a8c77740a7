/*
 * Serialises a verified purchase with kotlinx.serialization; toJsonElement and toString both use
 * the generated serializer, so the order number is written under order_sn and every other field
 * under its own name, e.g. {"order_sn":"A1","ext":"",...}.
 */
package com.britezo.sdk.business.charge

import com.britezo.sdk.common.util.JsonConvertible
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * A verified purchase as the game receives it: the order, the game's ext text, the product, its
 * type (ProductCatalog.TYPE_*), the expiry time (0 when none) and the server's effect flag.
 */
@Serializable
data class Britezo_DataCharge(
    @SerialName("order_sn") val orderSn: String,
    val ext: String,
    val productId: String,
    val type: Int,
    val expires: Long,
    val effect: Boolean
) : JsonConvertible {

    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    /**
     * The JSON text of the fields, as handed to Unity.
     */
    override fun toString(): String = Json.encodeToString(serializer(), this)
}
