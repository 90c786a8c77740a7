/*
 * Covers init, lifecycle, pushed events, A/B config and review through Britezo_Plugin and
 * Britezo_SDKAndroid, reading the /flowsdk bodies HostRun.server recorded. drain() queues a latch
 * on EventBus and waits for it, so assertions run after every handler posted before it. newFlows
 * polls for bodies past a known count. Some steps swap shared SDK state by reflection, namely the
 * app id meta-data and the lazy config, and always restore it in a finally block.
 */
package com.britezo.sdk.business.init

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Activity
import android.content.Intent
import android.os.Process
import com.britezo.example.Answer
import com.britezo.example.HostRun
import com.britezo.sdk.business.ActivityResultData
import com.britezo.sdk.business.Britezo_SDKAndroid
import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkEvent
import com.britezo.sdk.business.SdkHelper
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.AppState
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.event.EventListener
import com.britezo.sdk.common.event.EventProvider
import com.britezo.sdk.common.event.EventQueue
import com.britezo.sdk.common.event.QueuedEventHandler
import com.britezo.sdk.unity.Britezo_Plugin
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// Lifecycle, init, events, A/B config and review from the host's entries, on the example host with the stub backend.
@RunWith(RobolectricTestRunner::class)
class InitJobsTest {
    private fun text(r: ResultText) = ErrorReporter.resolveMessage(r.ordinal)

    // Waits until everything posted on the SDK's event bus so far has run.
    private fun drain() = CountDownLatch(1).also { done -> EventBus.post { done.countDown() } }.await(5, TimeUnit.SECONDS)

    // The /flowsdk bodies on path after the first `from`, once at least one has come.
    private fun newFlows(path: String, from: Int): List<Map<String, Any>> {
        // 250 rounds of idle plus a 20 ms sleep, about 5 s, after which it throws instead of
        // returning an empty list.
        repeat(250) {
            HostRun.idle()
            HostRun.server.flows(path).let { if (it.size > from) return it.drop(from) }
            Thread.sleep(20)
        }
        throw AssertionError("nothing reached $path")
    }

    @Test
    fun initAnswersAfterRemoteConfigOnceAndFailsWithoutAppParams() {
        HostRun.ready()
        // On the first launch the start report carries f=1.
        assertEquals("1", newFlows("/flowsdk/start", 0).first()["f"])
        // A second init answers at once, without starting again.
        val starts = HostRun.server.flows("/flowsdk/start").size
        val cb = HostRun.Waiter()
        Britezo_Plugin.init("{\"appv\":\"1.2.3\"}", cb)
        // The answer must arrive within 2 s; the already-inited SDK does not start again.
        val answer = cb.await(2)
        assertEquals(1 to text(ResultText.Success), answer.code to answer.msg)
        val data = JSONObject(answer.data!!)
        val info = SdkRuntime.deviceInfo
        // The platform is "android", appv comes from the options just passed, and the rest comes
        // from the device info.
        assertEquals(listOf("android", info.did, "1.2.3", info.osv, info.sdkv),
            listOf("platform", "did", "appv", "osv", "sdkv").map { data.getString(it) })

        // Once a launch has stored the first-open time, a later launch reports f=2.
        InitEventHandler().firstOpenTime
        // A new handler reads the stored first-open time, so its start report carries f=2.
        InitEventHandler().reportFlowStart()
        newFlows("/flowsdk/start", starts)
        // Gives any extra start report time to arrive; the list must hold exactly one "2".
        HostRun.settle(300)
        assertEquals(listOf("2"), HostRun.server.flows("/flowsdk/start").drop(starts).map { it["f"] })

        // Without the app id in the host's settings, a handler that is not yet inited answers the params error.
        val app = AppState.applicationContext!!
        // Robolectric's package info is mutable, so removing the app id affects the next
        // buildAppConfig.
        val meta = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        val appId = meta.getString("Britezo_APP_ID")
        meta.remove("Britezo_APP_ID")
        // The id is put back in finally, before anything else reads the meta-data.
        val missing = try { SdkHelper.buildAppConfig() } finally { meta.putString("Britezo_APP_ID", appId) }
        // The backing field of Kotlin's `by lazy` config is named config$delegate; its stored
        // value is read so it can be swapped and restored.
        val lazy = SdkRuntime::class.java.getDeclaredField("config\$delegate").apply { isAccessible = true }.get(null)
        val value = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        val config = value.get(lazy)
        val answers = LinkedBlockingQueue<Answer>()
        // From here on, the SDK sees the config built without the app id.
        value.set(lazy, missing)
        try {
            // A separate queue with its own new handler keeps the already-inited handler on
            // EventBus out of this check.
            val queue = EventQueue()
            queue.register(InitEventHandler())
            queue.complete(intArrayOf(SdkEvent.OnCreate.ordinal, SdkEvent.OnBecomeActive.ordinal))
            queue.post(SdkEvent.Init.ordinal, Britezo_InitOptions("1.2.3")) { code, msg, data: Any? -> answers.add(Answer(code, msg, data?.toString())) }
            // A 5 s poll; null, a different code or different text fails the test.
            assertEquals(Answer(0, text(ResultText.AppParamsError), null), answers.poll(5, TimeUnit.SECONDS))
        } finally {
            // The original config is put back even if the assertion fails.
            value.set(lazy, config)
        }
    }

    @Test
    fun lifecycleReportsBackgroundReturnAndActivityResults() {
        val activity = HostRun.ready()
        assertNotNull(SdkRuntime.deviceInfo.adid)
        // After ready(), the token equals the advertising id.
        assertEquals(SdkRuntime.deviceInfo.adid, AppState.token)

        val am = shadowOf(AppState.activity!!.getSystemService(ActivityManager::class.java))
        // Replaces the running process list with this one process at the given importance.
        fun process(importance: Int) = am.setProcesses(listOf(RunningAppProcessInfo(activity.packageName, Process.myPid(), null).also { it.importance = importance }))
        val starts = newFlows("/flowsdk/start", 0).size
        try {
            // A cached importance before onStop makes the SDK treat the app as backgrounded.
            process(RunningAppProcessInfo.IMPORTANCE_CACHED)
            Britezo_SDKAndroid.onStop()
            drain()
            process(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            Britezo_SDKAndroid.onResume(activity)
            // The return from the background is reported as f=3, exactly once.
            assertEquals("3", newFlows("/flowsdk/start", starts).single()["f"])
        } finally {
            // Restores foreground in any case for the checks below.
            process(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        }

        val seen = LinkedBlockingQueue<Pair<Int, ActivityResultData>>()
        EventBus.register(object : EventProvider {
            override val handlers = emptyList<QueuedEventHandler<*, *>>()
            // This provider listener sees every OnActivityResult event.
            override val listeners = listOf(EventListener<ActivityResultData> { e, d, _ -> seen.add(e to d) }.addEvents(SdkEvent.OnActivityResult.ordinal))
        })
        // Registering returns a new event code; registerEventCode ties request code 4711 to it.
        val perRequest = EventBus.register<ActivityResultData>(5) { e, d, _ -> seen.add(e to d) }
        SdkHelper.registerEventCode(4711, perRequest)
        val intent = Intent("done")
        // Delivered twice: the general listener sees both, the per-request one only the first,
        // giving the three entries below.
        repeat(2) { Britezo_SDKAndroid.onActivityResult(4711, Activity.RESULT_OK, intent) }
        drain()
        val result = ActivityResultData(4711, Activity.RESULT_OK, intent)
        assertEquals(listOf(SdkEvent.OnActivityResult.ordinal to result, perRequest to result, SdkEvent.OnActivityResult.ordinal to result), seen.toList())

        // Each resume restarts the one heartbeat: 120 s after two more resumes, a single first report.
        val events = HostRun.server.flows("/flowsdk/event").size
        // Two resumes back to back must leave only one heartbeat running.
        repeat(2) { Britezo_SDKAndroid.onResume(activity) }
        // A real 123 s sleep covers the 120 s beat, so this test takes over two minutes.
        Thread.sleep(123_000)
        val beats = HostRun.server.flows("/flowsdk/event").drop(events).filter { it["event"] == "heartbeat" }
        // A second heartbeat would add another h_time "1" body.
        assertEquals(1, beats.count { JSONObject(it["data"].toString()).getString("h_time") == "1" })
    }

    @Test
    fun pushEventSendsParsedValuesAndDropsBadInput() {
        HostRun.ready()
        val events = HostRun.server.flows("/flowsdk/event").size
        // A null name and malformed JSON are both dropped, so single() below only passes when just
        // level_up was sent.
        Britezo_Plugin.pushEvent(null, "{\"level\":1}")
        Britezo_Plugin.pushEvent("bad", "{\"level\":")
        Britezo_Plugin.pushEvent("level_up", "{\"level\":3,\"name\":\"a\"}")
        val sent = newFlows("/flowsdk/event", events).single()
        // The data is sent as the given JSON text.
        assertEquals(listOf("level_up", "{\"level\":3,\"name\":\"a\"}"), listOf(sent["event"], sent["data"]))
    }

    @Test
    fun abtestConfigWaitsForRemoteConfigAndReviewAnswers() {
        HostRun.ready()
        val remote = FirebaseRemoteConfig.getInstance()
        val host = SdkRuntime.baseHost.value
        try {
            // ab_content keys override js_content ones, and api_url carries spaces that must be
            // trimmed.
            remote.setConsoleValues(mapOf(
                "js_content" to "{\"a\":\"1\",\"b\":\"2\"}", "ab_content" to "{\"b\":\"3\",\"c\":4}",
                "api_url" to " us-$host ", "ab_id" to "ab7", "skip_third_adrevenue" to "1"))
            // As before the remote config has arrived: the request waits for the fetch.
            EventBus.clear(SdkEvent.RemoteConfig.ordinal)
            val ab = HostRun.Waiter()
            Britezo_Plugin.abtestConfig(ab)
            // After the RemoteConfig event is cleared, the request waits and nothing comes in 1 s.
            assertNull(ab.awaitOrNull(1))
            // The fetch completes RemoteConfig and releases the waiting request.
            SdkInitializer(InitEventHandler()).fetchRemoteConfig(SdkEvent.RemoteConfig.ordinal)
            // a comes from js_content, b is overridden to "3", and the number 4 is answered as the
            // string "4".
            assertEquals(Answer(1, text(ResultText.Success), "{\"content\":{\"a\":\"1\",\"b\":\"3\",\"c\":\"4\"}}"), ab.await())
            // The host is trimmed, the ab id is set, and "1" turns skipThirdAdRevenue on.
            assertEquals(listOf("us-$host", "ab7", true), listOf(SdkRuntime.baseHost.value, SdkRuntime.deviceInfo.ab, SdkRuntime.skipThirdAdRevenue.value))
        } finally {
            remote.setConsoleValues(mapOf("api_url" to host))
            // A second fetch with only api_url brings the host back.
            SdkInitializer(InitEventHandler()).fetchRemoteConfig(SdkEvent.RemoteConfig.ordinal)
            HostRun.settle(200)
            // settle and drain let the restoring fetch apply before the values are cleared.
            drain()
            remote.setConsoleValues(emptyMap())
            SdkRuntime.deviceInfo.setAb(null)
        }
        // With the key gone, skipThirdAdRevenue is false again.
        assertEquals(host to false, SdkRuntime.baseHost.value to SdkRuntime.skipThirdAdRevenue.value)

        val review = HostRun.Waiter()
        Britezo_Plugin.requestReview(review)
        // Review answers success with empty data.
        assertEquals(Answer(1, text(ResultText.Success), ""), review.await())
    }
}
