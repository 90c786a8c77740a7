/*
 * Converts a scaled integer price to a two-decimal string.
 */
package com.britezo.sdk.business.charge

import java.math.BigDecimal

fun formatPrice(price: Long, unit: Int = 1000000): String {
    // Example: 1234567 with the default unit gives 1.234567, returned as "1.23".
    return BigDecimal(price.toDouble() / unit).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
}
