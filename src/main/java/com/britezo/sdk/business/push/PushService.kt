/*
 * Creates Firebase Analytics on start and hands it to listeners. Listeners added before start are
 * queued and run in order once it is set. The lock guards analytics and pending, and listeners run
 * outside it.
 */
package com.britezo.sdk.business.push

import com.britezo.sdk.common.AppState
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Holds Firebase Analytics once started (at OnCreate). A listener added before the start waits
 * and runs with the instance when it starts.
 */
class PushService private constructor() {
    private var analytics: FirebaseAnalytics? = null
    private val pending = mutableListOf<(FirebaseAnalytics) -> Unit>()

    /**
     * Calling start again replaces the stored instance. pending is empty by then, so no listener
     * runs twice.
     */
    fun start() {
        val fa = FirebaseAnalytics.getInstance(AppState.applicationContext!!)
        val waiting = synchronized(this) {
            analytics = fa
            pending.toList().also { pending.clear() }
        }
        waiting.forEach { it(fa) }
    }

    /**
     * A listener added after start runs at once on the caller's thread.
     */
    fun addListener(fn: (FirebaseAnalytics) -> Unit) {
        val fa = synchronized(this) {
            if (analytics == null) pending.add(fn)
            analytics
        }
        fa?.let(fn)
    }

    companion object {
        private val instance = PushService()

        @JvmStatic
        fun getInstance() = instance
    }
}
