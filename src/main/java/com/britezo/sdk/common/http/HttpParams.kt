/*
 * Converts a map of Kotlin values into a JsonObject, recursing into nested maps and iterables. Map
 * keys become text, numbers and booleans stay typed, and anything else, strings included, is sent
 * as its toString text.
 */
package com.britezo.sdk.common.http

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A request's parameters, sent as a JSON object body.
 */
class HttpParams(private val values: Map<String, Any?>) {

    fun toJson(): JsonObject = JsonObject(values.mapValues { toElement(it.value) })

    private fun toElement(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toElement(it.value) })
        is Iterable<*> -> JsonArray(v.map(::toElement))
        else -> JsonPrimitive(v.toString())
    }
}
