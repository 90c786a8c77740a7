/*
 * Forwards named events to Firebase Analytics through PushService and to the imported
 * analytics.Analytics. Events tracked before start are queued in order and logged once start runs.
 * After that, track logs at once. The lock guards only started and pending, and logging happens
 * outside it.
 */
package com.britezo.sdk.business.push

import android.os.Bundle
import com.britezo.sdk.business.analytics.Analytics
import com.britezo.sdk.common.AppState

/**
 * Sends PushEventTracker's events to Firebase Analytics and AppsFlyer. Events tracked before init
 * starts it wait and go out then.
 */
class PushAnalytics private constructor() {
    private var started = false
    private val pending = mutableListOf<Pair<String, Map<String, Any?>>>()

    fun start() {
        // started is set and the queue taken under one lock, so an event tracked meanwhile is
        // either in the snapshot or logged directly, never both and never neither.
        val waiting = synchronized(this) {
            started = true
            pending.toList().also { pending.clear() }
        }
        waiting.forEach { log(it.first, it.second) }
    }

    fun track(name: String, values: Map<String, Any?>) {
        synchronized(this) {
            if (!started) {
                pending.add(name to values)
                return
            }
        }
        log(name, values)
    }

    /**
     * Bundle types: Int and Long go as long, Double as double, and anything else (Float, Boolean,
     * String) as its text. null values are dropped. The second map keeps numbers as they are and
     * turns the rest into text.
     */
    private fun log(name: String, values: Map<String, Any?>) {
        val bundle = Bundle()
        values.forEach { (k, v) ->
            when (v) {
                null -> {}
                is Double -> bundle.putDouble(k, v)
                is Int, is Long -> bundle.putLong(k, (v as Number).toLong())
                else -> bundle.putString(k, v.toString())
            }
        }
        PushService.getInstance().addListener { it.logEvent(name, bundle) }
        val afValues: Map<String, Any> = values.filterValues { it != null }.mapValues { (_, v) -> if (v is Number) v else v.toString() }
        // This Analytics is the imported com.britezo.sdk.business.analytics class, not the sender
        // in this package. AppState.applicationContext must be set when the listener runs.
        Analytics.getInstance().addListener { it.logEvent(AppState.applicationContext!!, name, afValues) }
    }

    companion object {
        private val instance = PushAnalytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
