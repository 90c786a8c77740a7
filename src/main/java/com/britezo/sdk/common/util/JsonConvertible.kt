/*
 * Lets a type choose its own JSON form; JsonUtils.toJson checks for it before the map and list
 * rules.
 */
package com.britezo.sdk.common.util

import kotlinx.serialization.json.JsonElement

/** A value that gives its own JSON form; JsonUtils.toJson uses it. */
interface JsonConvertible {
    fun toJsonElement(): JsonElement
}
