/*
 * Parses text or bytes into a JsonObject, returning null on any failure.
 */
package com.britezo.sdk.common.util

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

fun String.toJsonObjectOrNull(): JsonObject? = try {
    Json.decodeFromString<JsonObject?>(this)
} catch (e: Throwable) {
    null
}

fun ByteArray.toJsonObjectOrNull(): JsonObject? {
    // Empty arrays short-circuit to null without decoding.
    return if (isEmpty()) null else decodeToString().toJsonObjectOrNull()
}
