package com.britezo.sdk.business.charge

/**
 * One charge request: the store product to buy and the game's own text, which the server keeps
 * with the order and hands back as Britezo_DataCharge.ext.
 */
data class Britezo_ChargeOptions(
    val productId: String,
    val consumeExt: String? = null
)
