/*
 * Splits a '#'-separated string into order number, money, currency and user id by position; null
 * or short input leaves the missing fields null.
 */
package com.britezo.sdk.business.charge

internal class ChargeExtras(extras: String?) {
	val orderSn: String?

	val money: String?

	val currency: String?

	val userId: String?

	init {
		val parts = extras?.split('#') ?: emptyList()
		orderSn = parts.getOrNull(0)
		money = parts.getOrNull(1)
		currency = parts.getOrNull(2)
		userId = parts.getOrNull(3)
	}
}
