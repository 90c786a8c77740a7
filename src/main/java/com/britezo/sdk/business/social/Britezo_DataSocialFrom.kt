/*
 * Holds the install source as a kotlinx.serialization data class.
 */
package com.britezo.sdk.business.social

import com.britezo.sdk.common.util.JsonConvertible
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Where the install came from, by its attribution data
 * @param type 1 invite, 2 share, 0 anything else
 * @param name the campaign's part after its first '+' ("" for type 0)
 * @param ext af_sub2 ("" for type 0)
 */
@Serializable
data class Britezo_DataSocialFrom(
    val type: Int,
    val name: String = "",
    val ext: String = ""
) : JsonConvertible {

    /**
     * Json's default settings leave out properties equal to their defaults, so a value with empty
     * name and ext encodes as just {"type":0}.
     */
    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(serializer(), this)

    /**
     * Gives JSON text, not the usual data-class text.
     */
    override fun toString(): String = Json.encodeToString(serializer(), this)
}
