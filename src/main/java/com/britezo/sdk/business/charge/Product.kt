package com.britezo.sdk.business.charge

/**
 * A product as the store offers it: its title, and its price formatted from the store's micros
 * (formatPrice) with the currency code.
 */
internal data class Product(
    val productId: String,
    val title: String,
    val price: String,
    val currency: String
)
