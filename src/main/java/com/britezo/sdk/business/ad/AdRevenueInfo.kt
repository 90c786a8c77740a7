/*
 * Holds one ad's network, placement, revenue and precision, which toString joins into one
 * labelled, comma-separated string.
 */
package com.britezo.sdk.business.ad

class AdRevenueInfo(
    val network: String,
    val placement: String,
    val revenue: Double?,
    val precision: String?
) {
    override fun toString(): String {
        return "network-${network},placement-${placement},revenue-${revenue},precision-${precision}"
    }
}
