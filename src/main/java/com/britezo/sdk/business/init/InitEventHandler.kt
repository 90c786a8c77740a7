/*
 * Drives the SDK's start-up flow: it maps lifecycle and call events to handler methods, runs
 * one-time initialisation through SdkInitializer, applies remote config values to SdkRuntime,
 * answers A/B config requests, publishes attribution results and schedules heartbeat analytics. An
 * Init call fails until SdkRuntime.config is configured; once it succeeds, setup is skipped and
 * later calls are answered at once. The flags inited, remoteConfigReady and abTestRequested and
 * the heartbeat counter are shared between handlers and decide whether a request is answered now
 * or after remote config arrives.
 */
package com.britezo.sdk.business.init

import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkEvent
import com.britezo.sdk.business.SdkHelper
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.LocaleInfo
import com.britezo.sdk.common.event.CallEventHandler
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.event.EventException
import com.britezo.sdk.common.event.EventHandlerBuilder
import com.britezo.sdk.common.event.EventHandlerContext
import com.britezo.sdk.common.event.EventProvider
import com.britezo.sdk.common.event.QueuedEventHandler
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.logger.TaggedLogger
import com.britezo.sdk.common.storage.Britezo_KVHelper
import com.britezo.sdk.common.util.JsonUtils
import com.britezo.sdk.common.util.toJsonObjectOrNull
import com.britezo.sdk.common.util.currentTimeMillis
import kotlinx.atomicfu.atomic
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class InitEventHandler : EventProvider {
    /**
     * Set only inside initCallback, so a failed Init leaves it false and the next Init call runs
     * setup again.
     */
    private var inited = false
    /**
     * Set only when a RemoteConfig event carries 1; other values still apply whatever remote
     * strings exist but leave A/B requests waiting.
     */
    private var remoteConfigReady = false
    /**
     * Set on the first A/B request made before config is ready; every later request then answers
     * at once from whatever remote strings exist.
     */
    private var abTestRequested = false
    /**
     * Generation counter for heartbeats: each schedule takes a new value, and older scheduled
     * tasks see a mismatch and stop.
     */
    private val heartbeat = atomic(0)

    private val initializer = SdkInitializer(this)

    companion object {
        private val logger = TaggedLogger(InitEventHandler::class)
    }

    // Whether this is the first launch, and the first-open time in seconds
    val firstOpenTime: Pair<Boolean, String> by lazy {
        // Lazy, so it is computed once per instance: when "fopen_time" is absent, first stays true
        // for this instance's lifetime while the stored value prevents it on later launches.
        // startTime is in milliseconds, e.g. 5123 ms is stored as "5".
        val kv = Britezo_KVHelper.dft()
        var kvValue = kv.getString("fopen_time")
        var first = false
        if (kvValue == null) {
            first = true
            kvValue = (SdkRuntime.startTime / 1000).toString()
            kv.setString("fopen_time", kvValue, true)
        }
        Pair(first, kvValue)
    }

    /**
     * A code is used as an index into ResultText.entries; a negative or too-large code throws, and
     * runCatching turns that into Unknown.
     */
    fun getMessageResolver(): (Int) -> String = { code ->
        val result = runCatching { ResultText.entries[code] }.getOrDefault(ResultText.Unknown)
        SdkHelper.getResText(result)
    }

    /**
     * The getter builds a new list of handler objects on each access.
     */
    override val handlers: List<QueuedEventHandler<*, *>> get() {
        return listOf(
            EventHandlerBuilder<Any?>(SdkEvent.OnCreate.ordinal, ::onCreate),
            EventHandlerBuilder<Any?>(SdkEvent.OnResume.ordinal, ::onResume),
            CallEventHandler<Britezo_InitOptions>(SdkEvent.Init.ordinal, ::callInit)
                .addEvents(SdkEvent.OnCreate.ordinal, SdkEvent.OnBecomeActive.ordinal),
            EventHandlerBuilder<Int>(SdkEvent.RemoteConfig.ordinal, ::onRemoteConfig),
            CallEventHandler<Unit>(SdkEvent.AbTestConfig.ordinal, ::callAbTestConfig)
                .addEvents(SdkEvent.RemoteConfig.ordinal),
            CallEventHandler<Unit>(SdkEvent.RequestView.ordinal, ::callRequestReview),
        )
    }

    fun reportFlowStart(fromBackground: Boolean = false) {
        // "3" wins whenever the flow starts from background; otherwise "1" marks the first launch
        // and "2" any later launch.
        SdkRuntime.analytics.send(
            "/flowsdk/start",
            mapOf("f" to if (fromBackground) "3" else if (firstOpenTime.first) "1" else "2")
        )
    }

    // region EventHandlers

    private fun callInit(event: Int, data: Britezo_InitOptions, context: EventHandlerContext) {
        logger.debug { "callInit,inited=$inited" }

        fun initCallback() {
            // The recording flag can only be true on android and the skip flag only on ios.
            val result = Britezo_DataInit(
                LocaleInfo.platform,
                SdkRuntime.deviceInfo.did,
                data.appv,
                SdkRuntime.deviceInfo.osv,
                SdkRuntime.deviceInfo.sdkv,
                "guest",
                currentTimeMillis(),
                LocaleInfo.platform == "android" && SdkRuntime.recordingScreen.value,
                LocaleInfo.platform == "ios" && initializer.shouldSkipInit
            )
            // Set before posting, so a handler reacting to the result sees the SDK as initialised.
            inited = true
            logger.debug { "callInit,inited=$inited,data=$result" }
            EventBus.post(event, 1, ResultText.Success.ordinal, result)
        }

        if (!inited) {
            // Thrown before any state changes, so no setup has happened when the call fails.
            if (!SdkRuntime.config.isConfigured) {
                throw EventException(ResultText.AppParamsError.ordinal)
            }

            // Appv and region are stored before initializer.init so they are in place while it
            // runs; recordingScreen is read only afterwards.
            SdkRuntime.deviceInfo.setAppv(data.appv)
            SdkRuntime.useRegion.value = data.useRegion
            initializer.init(data)
            SdkRuntime.recordingScreen.value = initializer.isRecordingScreen()

            //注册Appsflyer监听回调
            registerAfListener()

            // Passes the RemoteConfig event id as the target; callAbTestConfig passes a listener
            // id instead.
            initializer.fetchRemoteConfig(SdkEvent.RemoteConfig.ordinal)
            initializer.onReady(::initCallback)
        } else {
            // Each repeat call builds a fresh result, so the timestamp reflects this call.
            initCallback()
        }
    }

    private fun onCreate(event: Int, data: Any?, context: EventHandlerContext) {
        logger.debug { "onCreate - ${currentTimeMillis()} - ${SdkRuntime.startTime}" }
        initializer.initialize(data)
    }

    private fun onResume(event: Int, data: Any?, context: EventHandlerContext) {
        logger.debug { "onResume" }
        initializer.onResumed(data)
        // Every resume starts a new heartbeat, which stops the previous one.
        scheduleHeartbeat()
        // Marks the resume event as happened for handlers waiting on it.
        context.eventQueue.complete(intArrayOf(event))
    }

    private fun callRequestReview(event: Int, data: Unit, context: EventHandlerContext) {
        initializer.requestReview()
    }

    private fun onRemoteConfig(event: Int, data: Int, context: EventHandlerContext) {
        if (data == 1) {
            remoteConfigReady = true
        }

        // Blank or missing values leave the current base host unchanged.
        initializer.getRemoteString("api_url")?.trim()?.let {
            if (it.isNotEmpty()) {
                SdkRuntime.baseHost.value = it
            }
        }

        // Unlike api_url this value is not trimmed.
        initializer.getRemoteString("ab_id")?.let {
            if (it.isNotEmpty()) {
                SdkRuntime.deviceInfo.setAb(it)
            }
        }

        initializer.getRemoteString("skip_third_adrevenue")?.let {
            // Any value other than "1" turns the flag off; a missing key leaves it unchanged.
            SdkRuntime.skipThirdAdRevenue.value = it == "1"
        }

        initializer.getRemoteString("enable_push_runtime_log")?.let {
            ErrorReporter.setEnabled(it == "1")
        }
        // An init call waiting on the fetch answers now, with the config applied.
        initializer.runReady()
    }

    private fun callAbTestConfig(event: Int, data: Unit, context: EventHandlerContext) {
        fun action() {
            // ab_content entries overwrite js_content entries with the same key, e.g. js
            // {"a":"1","b":"2"} plus ab {"b":"3"} gives {a=1, b=3}.
            val config = parseConfig(initializer.getRemoteString("js_content"))
            val abConfig = parseConfig(initializer.getRemoteString("ab_content"))
            config.putAll(abConfig)
            logger.info { "callAbTestConfig,data=$config" }
            EventBus.post(event, 1, ResultText.Success.ordinal, mapOf("content" to config))
        }

        if (abTestRequested || remoteConfigReady) {
            action()
        } else {
            // Answer once the remote config has arrived
            abTestRequested = true
            // The listener first re-posts the fetched data as a RemoteConfig event, so
            // onRemoteConfig applies it, then answers this request.
            val listenerId = context.eventQueue.register { _: Int, remoteData: Any?, _: EventHandlerContext ->
                EventBus.post(SdkEvent.RemoteConfig.ordinal, remoteData, true)
                action()
            }
            initializer.fetchRemoteConfig(listenerId)
        }
    }

    /**
     * Null, empty or unparsable JSON yields an empty map; a key is kept only when
     * JsonUtils.asString returns a value for it.
     */
    private fun parseConfig(json: String?): MutableMap<String, String> {
        val map = mutableMapOf<String, String>()
        if (json.isNullOrEmpty()) {
            return map
        }
        val root = json.toJsonObjectOrNull() ?: return map
        root.forEach { (key, value) ->
            JsonUtils.asString(value)?.let { map[key] = it }
        }
        return map
    }

    //endregion

    //region Private Methods

    private fun registerAfListener() {
        // The listener id is handed to the initializer, which decides when conversion data is
        // delivered.
        val afListener = EventBus.register(::handleAFConversion)
        initializer.setConversionListenerId(afListener)
    }

    private fun handleAFConversion(event: Int, listenData: Map<String, Any>?, context: EventHandlerContext) {
        logger.debug { "handleAFConversion,listenData=$listenData" }
        // The flag records whether any data arrived; absent keys leave their fields at their
        // defaults.
        val res = AttributionData(listenData != null)
        if (listenData != null) {
            listenData["media_source"]?.let { res.mediaSource = it.toString() }
            listenData["campaign"]?.let { res.campaign = it.toString() }
            listenData["af_sub1"]?.let { res.afSub1 = it.toString() }
            listenData["af_sub2"]?.let { res.afSub2 = it.toString() }
        }

        // Stored and posted even when no data arrived, so listeners always learn the outcome.
        SdkRuntime.attribution.value = res
        EventBus.post(SdkEvent.AFConversion.ordinal, res)
    }

    private fun scheduleHeartbeat() {
        // This flag is local to each schedule. Each resume starts a new heartbeat whose first
        // report sends h_time "1" and later reports send "2"; the one before it stops.
        val firstReport = atomic(true)
        // Captured so that each task can tell whether a newer heartbeat has replaced it.
        val beat = heartbeat.incrementAndGet()
        TaskExecutor.schedule(120.0.toDuration(DurationUnit.SECONDS)) {
            // A stale task sends nothing and returns false.
            if (heartbeat.value != beat) return@schedule false
            // Type "2" is reported once a region reference is set, "1" before that.
            val type = if (SdkRuntime.regionRef.value != null) "2" else "1"
            SdkRuntime.analytics.sendEvent(
                "heartbeat",
                mapOf(
                    "type" to type,
                    "h_time" to if (firstReport.value) "1" else "2"
                )
            )
            firstReport.value = false
            return@schedule true
        }
    }

    //endregion
}
