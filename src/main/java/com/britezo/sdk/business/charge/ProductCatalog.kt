/*
 * Holds each product's type and localized price, cached in memory and backed by key-value storage.
 * Types load lazily from one stored JSON object on first access. updateProductTypes writes them
 * back on a background task, and only when an entry is added or changed; setProductType changes
 * memory alone. Each locale is stored under its own key as price and currency joined by '^', and
 * is cached after the first read or save.
 */
package com.britezo.sdk.business.charge

import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.storage.Britezo_KVHelper
import com.britezo.sdk.common.util.JsonUtils
import com.britezo.sdk.common.util.toJsonObjectOrNull
import kotlinx.serialization.json.JsonPrimitive

internal class ProductCatalog {
	companion object {
		const val TYPE_CONSUMABLE: Int = 1
		const val TYPE_NON_CONSUMABLE: Int = 2
		const val TYPE_SUBSCRIPTION: Int = 3
	}

	/**
	 * Values that are not JSON primitives or not numeric are skipped, and unparseable JSON gives
	 * an empty map.
	 */
	private val typesCache: MutableMap<String, Int> by lazy {
		val raw = Britezo_KVHelper.dft().getString("product_types")
		val map = LinkedHashMap<String, Int>()

		if (!raw.isNullOrEmpty()) {
			raw.toJsonObjectOrNull()?.forEach { (k, v) ->
				if (v is JsonPrimitive) JsonUtils.toLong(v)?.toInt()
					?.let { map[k] = it }
			}
		}
		return@lazy map
	}

	private val localeCache: MutableMap<String, Pair<String, String>> = LinkedHashMap()

	private val typeMap: MutableMap<String, Int>
		get() {
			return typesCache
		}

	fun getProductType(id: String): Int? {
		return this.typeMap[id]
	}

	fun getProductIdsByType(type: Int): List<String> {
		val result = ArrayList<String>()
		// A type of 0 matches every product.
		for ((key, value) in this.typeMap) if (type == 0 || value == type) result.add(key)
		return result
	}

	fun setProductType(id: String, type: Int) {
		this.typeMap[id] = type
	}

	fun getLocale(id: String): Pair<String, String>? {
		localeCache[id]?.let { return it }
		val str = Britezo_KVHelper.dft().getString("product_locale_$id") ?: return null
		// With limit 2, a later '^' stays in the currency part; for example, '4.99^USD' gives
		// ('4.99', 'USD').
		val parts = str.split('^', limit = 2)
		// A malformed or half-empty entry returns null and is not cached, so it is read again on
		// the next call.
		if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) return null
		return (parts[0] to parts[1]).also { localeCache[id] = it }
	}

	fun saveLocale(locale: Product) {
		localeCache[locale.productId] = locale.price to locale.currency
		Britezo_KVHelper.dft().setString("product_locale_${locale.productId}", "${locale.price}^${locale.currency}")
	}

	fun updateProductTypes(newMap: Map<String, Int>) {
		var changed = false
		for ((id, type) in newMap) {
			when (typeMap[id]) {
				null -> {
					typeMap[id] = type
					changed = true
				}

				type -> {}
				else -> {
					typeMap[id] = type
					changed = true
				}
			}
		}
		if (changed) {
			// A copy is taken here so the background write serializes a fixed snapshot instead of
			// the live map.
			val toSave = typeMap.toMap()
			TaskExecutor.execute {
				Britezo_KVHelper.dft().setString("product_types", JsonUtils.toJson(toSave).toString())
			}
		}
	}
}
