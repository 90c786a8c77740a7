/*
 * Gathers stateless helpers over kotlinx.serialization JSON. The getters cast one member and give
 * null when it doesn't fit. toLong and asString read loose primitives. toValue and toJson convert
 * whole trees between JSON elements and plain Kotlin maps, lists and scalars, recursing into every
 * nested member.
 */
package com.britezo.sdk.common.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Reads members of JSON objects and turns values into JSON and back. A member that is missing,
 * null or of another kind reads as null (or as the given default).
 */
object JsonUtils {
    fun getString(obj: JsonObject, key: String): String? = asString(obj[key])

    /**
     * An array or primitive member gives null rather than throwing.
     */
    fun getObject(obj: JsonObject, key: String): JsonObject? = obj[key] as? JsonObject

    fun getLong(obj: JsonObject, key: String): Long? = (obj[key] as? JsonPrimitive)?.let { toLong(it) }

    fun getBoolean(obj: JsonObject, key: String): Boolean? = (obj[key] as? JsonPrimitive)?.booleanOrNull

    /** The member read as the default's type (String, Long, Int, Double or Boolean), else the default. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getOrDefault(obj: JsonObject, key: String, default: T): T {
        // A missing member, an object or an array all give default.
        val p = obj[key] as? JsonPrimitive ?: return default
        // JsonNull is itself a JsonPrimitive whose content is the text null, so without this check
        // a String default would read "null".
        if (p is JsonNull) return default
        val value: Any? = when (default) {
            is String -> p.content
            is Long -> toLong(p)
            is Int -> toLong(p)?.toInt()
            is Double -> p.doubleOrNull
            is Boolean -> p.booleanOrNull
            else -> null
        }
        // A value that can't be read falls back: with default 0, "7.9" reads 7 and "abc" gives 0;
        // a String default takes any primitive's text; an Int default keeps only the low 32 bits
        // of a larger Long.
        return (value ?: default) as T
    }

    /** A number, or a text holding one; a fraction is cut to its whole part. */
    fun toLong(p: JsonPrimitive): Long? = p.longOrNull ?: p.doubleOrNull?.toLong()

    /** The text of a plain value (a number or boolean as written); null for null, objects and arrays. */
    fun asString(e: JsonElement?): String? = if (e is JsonPrimitive) e.contentOrNull else null

    /** Kotlin form of a JSON value: String, Long, Double, Boolean, Map, List or null. */
    fun toValue(e: JsonElement?): Any? = when (e) {
        // A quoted string stays text even when it looks like a number; any other literal is tried
        // as boolean, then Long, then Double, so 3 gives Long 3 and 3.0 gives Double 3.0.
        null, is JsonNull -> null
        is JsonObject -> e.mapValues { toValue(it.value) }
        is JsonArray -> e.map { toValue(it) }
        is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull
    }

    /** JSON form of a value: JsonElement, JsonConvertible, text, number, boolean, map, list or array. */
    fun toJson(value: Any?): JsonElement = when (value) {
        // Elements pass through unchanged; arrays and iterables both become JSON arrays, and map
        // keys are written with toString, so two keys with the same text end as one.
        null -> JsonNull
        is JsonElement -> value
        is JsonConvertible -> value.toJsonElement()
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        is Array<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }
}
