/*
 * Serializable login record that renders itself as JSON through kotlinx.serialization.
 */
package com.britezo.sdk.business.login

import com.britezo.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class Britezo_DataLogin(
    val uid: String,
    val sid: String,
    val displayName: String,
    val photoUrl: String
) : JsonConvertible {
    /**
     * Declared in the body, so the data-class equals, hashCode and copy ignore country and region.
     */
    var country: String? = null
    var region: String? = null

    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(Britezo_DataLogin.serializer(), this)

    /**
     * Uses the same generated serializer as toJsonElement, in place of the data-class toString.
     */
    override fun toString(): String = Json.encodeToString(this)
}
