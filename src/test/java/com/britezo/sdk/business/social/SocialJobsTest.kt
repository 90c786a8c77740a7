/*
 * Drives the plugin's social entry points end to end on the example host. Callbacks land in a
 * HostRun.Waiter whose await gives code, message and result as one Answer. Failures are injected
 * with server.failNext on the one request that a step names. The helpers set up attribution and
 * invite links through the SDK's own calls.
 */
package com.britezo.sdk.business.social

import com.appsflyer.AppsFlyerLib
import com.britezo.example.Answer
import com.britezo.example.HostRun
import com.britezo.sdk.business.ApiRequestSender
import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.business.analytics.Analytics
import com.britezo.sdk.business.init.InitEventHandler
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.http.HttpRequest
import com.britezo.sdk.common.storage.Britezo_KVHelper
import com.britezo.sdk.common.util.JsonUtils
import com.britezo.sdk.common.util.encrypt
import com.britezo.sdk.unity.Britezo_Plugin
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The social calls through the Unity entry on the example host, with the stub server. The attribution comes
// from the AppsFlyer stand-in, which delivers what setConversionData gave whenever it is started.
// Init ran once in this JVM, so attribute() starts AppsFlyer again the SDK's way (Analytics.start)
// and hands its answer to the SDK's conversion listener as callInit does on the first init: through
// InitEventHandler.registerAfListener (private, so called by reflection on a fresh InitEventHandler).
@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {
    @Before
    fun setUp() {
        HostRun.ready()
    }

    @After
    fun tearDown() = AppsFlyerLib.getInstance().setConversionData(null)

    /**
     * Looks up the same text the SDK reports for a ResultText, by its ordinal, so expected Answers
     * match the callback's message.
     */
    private fun text(t: ResultText) = ErrorReporter.resolveMessage(t.ordinal)

    private fun attribute(data: Map<String, Any>?) {
        AppsFlyerLib.getInstance().setConversionData(data)
        Analytics.getInstance().start()
        HostRun.idle()
        InitEventHandler::class.java.getDeclaredMethod("registerAfListener").apply { isAccessible = true }
            .invoke(InitEventHandler())
    }

    private fun from(): Answer = HostRun.Waiter().also { Britezo_Plugin.socialFrom(it) }.await()

    private fun count(name: String?): Answer = HostRun.Waiter().also {
        // A null name takes the overload without a name, so count(null) and count("weekly") query
        // separately and are cached separately.
        if (name == null) Britezo_Plugin.socialInviteCount(it) else Britezo_Plugin.socialInviteCount(name, it)
    }.await()

    /** The inviter's side: a link's campaign and af_sub1 from /sdk/user/inviteInfo, sent the SDK's way. */
    private fun invite(name: String): List<String> {
        // Read just after postMaybeSync returns, so the test relies on the callback having run by
        // then; otherwise data!! throws.
        var data: String? = null
        ApiRequestSender.postMaybeSync(HttpRequest("POST", SdkRuntime.buildDefaultUrl("/sdk/user/inviteInfo")),
            mapOf("type" to "fb", "name" to name), ApiRequestSender.FLAG_TOKEN, true) { _, res, _ ->
            data = JsonUtils.getString(JsonUtils.getObject(res!!.json!!, "content")!!, "data")
        }
        return data!!.split("_^")
    }

    @Test
    fun socialFromReadsTheAttribution() {
        attribute(mapOf("media_source" to "invite", "campaign" to "club+ab+c", "af_sub1" to "u1", "af_sub2" to "x"))
        // invite gives type 1, with the leading "club+" dropped from the campaign as name
        // ("club+ab+c" to "ab+c") and af_sub2 as ext; af_sub1 is not part of the answer.
        assertEquals(Answer(1, text(ResultText.Success), "{\"type\":1,\"name\":\"ab+c\",\"ext\":\"x\"}"), from())
        attribute(mapOf("media_source" to "share", "campaign" to "club", "af_sub2" to "y"))
        // share gives type 2 with only af_sub2 as ext; the campaign is not used.
        assertEquals(Answer(1, text(ResultText.Success), "{\"type\":2,\"ext\":\"y\"}"), from())
        attribute(mapOf("media_source" to "organic", "campaign" to "c+d"))
        assertEquals(Answer(1, text(ResultText.Success), "{\"type\":0}"), from())
        attribute(null)
        // No attribution at all answers Fail with a null result rather than type 0.
        assertEquals(Answer(0, text(ResultText.Fail), null), from())
    }

    @Test
    fun socialInviteBindsTheAccount() {
        // Login answers before its sign-in to the account service is through; binding needs that user.
        val end = System.currentTimeMillis() + 10_000
        while (FirebaseAuth.getInstance().currentUser == null && System.currentTimeMillis() < end) HostRun.settle(50)
        val cb = HostRun.Waiter()
        Britezo_Plugin.socialInvite("fb", "friend", "x", cb)
        assertEquals(Answer(1, text(ResultText.Success), ""), cb.await())
        Britezo_Plugin.socialInvite("google", null, null, cb)
        assertEquals(Answer(1, text(ResultText.Success), ""), cb.await())
        // The next inviteInfo request fails once, so this invite answers Fail, still with an empty
        // result.
        HostRun.server.failNext("/sdk/user/inviteInfo", 1)
        Britezo_Plugin.socialInvite("fb", "friend", "x", cb)
        assertEquals(Answer(0, text(ResultText.Fail), ""), cb.await())
    }

    @Test
    fun socialInviteCountIsCachedAndFailuresAreNot() {
        val first = count(null)
        assertEquals(1, first.code)
        // Within 10 s the count comes from the cache: the failure set on the server is not met.
        HostRun.server.failNext("/sdk/user/getInvites", 1)
        assertEquals(first, count(null))
        // The named count is not served from the unnamed cache, so it meets the injected failure
        // and answers -1.
        assertEquals(Answer(0, text(ResultText.Fail), "-1"), count("weekly"))
        // The failed answer was not cached: the next request succeeds with 0.
        assertEquals(Answer(1, text(ResultText.Success), "0"), count("weekly"))
    }

    @Test
    fun socialInviteRewardBindsAndValidatesOnce() {
        val (campaign, inviter) = invite("club")
        // The first bind fails, so the flag can reach 2 only if bind is sent again; the loop below
        // polls for up to 15 s.
        HostRun.server.failNext("/sdk/user/bind", 1)
        attribute(mapOf("media_source" to "invite", "campaign" to campaign, "af_sub1" to inviter, "af_sub2" to "x"))
        Britezo_Plugin.socialInviteReward()
        val kv = Britezo_KVHelper.dft()
        val end = System.currentTimeMillis() + 15_000
        while (kv.getInt("social_invite_rewarded") != 2 && System.currentTimeMillis() < end) HostRun.settle(100)
        assertEquals(2, kv.getInt("social_invite_rewarded"))
        // The inviter's "club" count now shows the one rewarded invite.
        assertEquals(Answer(1, text(ResultText.Success), "1"), count("club"))
        // Rewarded: the next app start (a new SocialTasks reading the KV store) sends nothing, so the
        // failure set for validInvite is still there for the request that follows.
        HostRun.server.failNext("/sdk/user/validInvite", 1)
        SocialTasks().runInvite()
        HostRun.settle(500)
        var status = 0
        ApiRequestSender.postMaybeSync(HttpRequest("POST", SdkRuntime.buildUrl("/sdk/user/validInvite")),
            mapOf("data" to encrypt(SdkRuntime.deviceInfo.did)), ApiRequestSender.FLAG_TOKEN, true) { e, _, _ -> status = e?.code ?: 200 }
        // 503 shows the injected failure was still pending, so runInvite sent no validInvite.
        assertEquals(503, status)
    }
}
