/*
 * Read-only indexed byte view with text and JSON conversion.
 */
package com.britezo.sdk.common.util

import kotlinx.serialization.json.JsonObject

interface Bytes {
    operator fun get(index: Int): Byte
    fun isEmpty() = size == 0
    val size: Int
    val indices: IntRange
    /**
     * Null when toString isn't a JSON object.
     */
    fun toJsonObject(): JsonObject? = toString().toJsonObjectOrNull()
    override fun toString(): String
}
