/*
 * Holds an app's identifiers and keys, and in init parses the single appParam1 string into
 * currency, channel, country and tracking settings. appParam1 is split on '^' into a
 * comma-separated currency segment (code, symbol, suffix), a channel list, a country and a
 * tracking flag. Each missing or empty piece keeps its default. parseChannels filters the channel
 * list to known names, and isConfigured checks only appId and signKey.
 */
package com.britezo.sdk.business

class AppConfig(
    val appId: String,
    val signKey: String,
    appParam1: String,
    val afDevKey: String,
    val applovinSdkKey: String,
    val afAppleId: String,
) {
    companion object {
        /**
         * Keeps only the five known names, in allow-list order rather than input order, dropping
         * unknowns and duplicates; e.g. "fb,xx,gp,fb" gives ["gp", "fb"]. Values are not trimmed,
         * so " gp" does not match.
         */
        fun parseChannels(input: String): List<String> {
            if (input.isEmpty()) return emptyList()
            val values = input.split(',')
            val result = mutableListOf<String>()
            for (allow in listOf("ap", "gp", "fb", "guest", "device")) {
                if (allow in values) result.add(allow)
            }
            return result
        }
    }

    val currencyCode: String
    val currencySymbol: String
    val currencySuffix: String
    val channels: List<String>
    val country: String
    val trackingEnabled: Boolean

    /**
     * Whitespace-only values count as missing.
     */
    val isConfigured: Boolean
        get() = appId.isNotBlank() && signKey.isNotBlank()

    init {
        var code = "USD"
        var symbol = "$"
        var suffix = ""
        var channels = listOf("guest")
        var country = "us"
        var tracking = true

        val parts = appParam1.split('^')
        // An empty first segment, e.g. appParam1 "^gp", keeps every currency default.
        if (parts.isNotEmpty() && parts[0].isNotEmpty()) {
            val currencyParts = parts[0].split(',')
            if (currencyParts.isNotEmpty()) {
                // Blank sub-fields keep their defaults: "EUR,,x" gives code EUR, symbol "$" and
                // suffix "x".
                val part = currencyParts[0].trim()
                if (part.isNotEmpty()) code = part
            }
            if (currencyParts.size >= 2) {
                val part = currencyParts[1].trim()
                if (part.isNotEmpty()) symbol = part
            }
            if (currencyParts.size >= 3) {
                val part = currencyParts[2].trim()
                if (part.isNotEmpty()) suffix = part
            }
        }
        if (parts.size >= 2) {
            val channelParts = parseChannels(parts[1])
            // If no channel survives filtering, channels stays ["guest"].
            if (channelParts.isNotEmpty()) channels = channelParts
        }
        if (parts.size >= 3 && parts[2].isNotEmpty()) {
            country = parts[2].trim()
        }
        if (parts.size >= 4 && parts[3].isNotEmpty()) {
            // Only exactly "0" disables tracking; any other non-empty value, such as "false",
            // leaves it on.
            tracking = "0" != parts[3]
        }

        currencyCode = code
        currencySymbol = symbol
        currencySuffix = suffix
        this.channels = channels
        this.country = country
        this.trackingEnabled = tracking
    }
}
