/*
 * Starts AppsFlyer and hands its conversion result to one listener event. start and addListener
 * meet under the instance lock: functions added before start wait in pending and run once start
 * has the library. The conversion result and the listener id may come in either order; each
 * arrival calls deliver, which posts only when both are there and then clears the id.
 */
package com.britezo.sdk.business.analytics

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.AppState
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.logger.TaggedLogger

/**
 * AppsFlyer: started at init with the app's dev key. Its conversion data (or null when it fails)
 * is posted once to the listener event that setConversionListenerId names, whichever of the two comes first.
 */
class Analytics private constructor() : AppsFlyerConversionListener {
    private var lib: AppsFlyerLib? = null
    private val pending = mutableListOf<(AppsFlyerLib) -> Unit>()
    private var conversionEvent: Int? = null
    /**
     * Stays null after a failed conversion; conversionIn tells that apart from no result yet.
     */
    private var conversion: Map<String, Any>? = null
    private var conversionIn = false

    fun start() {
        val af = AppsFlyerLib.getInstance()
        af.init(SdkRuntime.config.afDevKey, this, AppState.applicationContext!!)
        af.start(AppState.activity ?: AppState.applicationContext!!)
        val waiting = synchronized(this) {
            lib = af
            // Only the swap is locked and the waiting functions run outside it, so an addListener
            // racing with start either lands in pending before the drain or sees lib set.
            pending.toList().also { pending.clear() }
        }
        waiting.forEach { it(af) }
    }

    /**
     * fn runs with AppsFlyer once it is started, at once if it is.
     */
    fun addListener(fn: (AppsFlyerLib) -> Unit) {
        val af = synchronized(this) {
            if (lib == null) pending.add(fn)
            lib
        }
        af?.let(fn)
    }

    /**
     * The listener event that gets the conversion data.
     */
    fun setConversionListenerId(event: Int) {
        synchronized(this) { conversionEvent = event }
        deliver()
    }

    override fun onConversionDataSuccess(data: Map<String, Any>?) {
        logger.debug { "onConversionDataSuccess,$data" }
        conversionArrived(data)
    }

    override fun onConversionDataFail(error: String?) {
        logger.warn { "onConversionDataFail,$error" }
        conversionArrived(null)
    }

    override fun onAppOpenAttribution(data: Map<String, String>?) {
        logger.debug { "onAppOpenAttribution,$data" }
    }

    override fun onAttributionFailure(error: String?) {
        logger.warn { "onAttributionFailure,$error" }
    }

    private fun conversionArrived(data: Map<String, Any>?) {
        synchronized(this) {
            conversion = data
            conversionIn = true
        }
        deliver()
    }

    private fun deliver() {
        val (event, data) = synchronized(this) {
            val event = conversionEvent
            // This return leaves deliver itself, since synchronized is inline: nothing is posted
            // until both parts are in.
            if (event == null || !conversionIn) return
            // Cleared so each setConversionListenerId gets one post; conversion stays, so a later
            // id is posted the same data at once.
            conversionEvent = null
            event to conversion
        }
        EventBus.post(event, data)
    }

    companion object {
        private val logger = TaggedLogger(Analytics::class)
        private val instance = Analytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
