/*
 * Reads the active network through ConnectivityManager and names its transport with a short
 * string.
 */
package com.britezo.sdk.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.github.aakira.napier.Napier

object NetworkHelper {
    /**
     * The active network's kind: "wifi", "mobile", "ethernet", "other", or "none" when there is no
     * connection; "unknown" when it can't be read.
     */
    fun getNetworkType(context: Context): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network and no capabilities both give "none"; a missing permission or
            // service throws into the catch and gives "unknown".
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
            // Transports are checked in order, so a network reporting both Wi-Fi and cellular
            // reads "wifi".
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (e: Throwable) {
            Napier.e(e, "NetworkHelper") { "getNetworkType fail" }
            "unknown"
        }
    }
}
