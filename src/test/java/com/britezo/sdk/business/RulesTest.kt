/*
 * Runs Robolectric tests against the SDK as HostRun sets it up. They cover AppConfig and banner
 * parsing, the display-name format and its write to the Firebase user, URL building from the
 * region, request signing, channel decoding, and an event-bus call that must wait for Init. setUp
 * waits for device login's sign-in once per JVM, tracked by the flag waited. Tests that change
 * shared state restore it in finally, so later tests see the same runtime.
 */
package com.britezo.sdk.business

import com.britezo.example.HostRun
import com.britezo.sdk.business.ad.Britezo_BannerOptions
import com.britezo.sdk.business.ad.Britezo_BannerOptions.Position
import com.britezo.sdk.business.login.LoginManager
import com.britezo.sdk.business.login.LoginManager.DisplayName
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.http.HttpRequest
import com.britezo.sdk.common.util.encrypt
import com.britezo.sdk.unity.Britezo_Plugin
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// The rules that the SDK's calls rest on: config and banner parsing, display names, URLs,
// request signing, channel decoding, and a call that waits on its states.
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val auth get() = FirebaseAuth.getInstance()

    @Before
    fun setUp() {
        HostRun.ready()
        // Device login answers before its sign-in, which runs on the main looper: let it land once.
        repeat(if (waited) 0 else 100) { if (auth.currentUser == null) HostRun.settle(50) }
        waited = true
    }

    @Test
    fun appParam1FillsItsFieldsAndKeepsDefaults() {
        // The third argument is split on ^: currency fields on commas, then channels, country and
        // a tracking flag. " EUR" is read as EUR, the channel list fb,xx,ap,fb comes out as ap and
        // fb, and "0" turns tracking off.
        val config = AppConfig("1", "k", " EUR,€, eur^fb,xx,ap,fb^de^0", "", "", "")
        assertEquals(listOf("EUR", "€", "eur"), listOf(config.currencyCode, config.currencySymbol, config.currencySuffix))
        assertEquals(listOf("ap", "fb"), config.channels)
        assertEquals("de" to false, config.country to config.trackingEnabled)

        // Empty fields fall back to USD, "$", "", the guest channel and country us, and a tracking
        // field of " 0" leaves tracking on, unlike "0".
        val empty = AppConfig("1", "k", ",,^zz^^ 0", "", "", "")
        assertEquals(listOf("USD", "$", ""), listOf(empty.currencyCode, empty.currencySymbol, empty.currencySuffix))
        assertEquals(listOf("guest"), empty.channels)
        assertEquals("us" to true, empty.country to empty.trackingEnabled)
    }

    @Test
    fun bannerOptionsParse() {
        // Of four entries only a and b come back: the bare 7 and the entry for c are skipped.
        val list = Britezo_BannerOptions.parse(
            """[{"pname":"a","unionId":"u1","color":4294901760,"position":1}, 7,
               {"pname":"b","unionId":"u2","color":-1,"position":0}, {"pname":"c","unionId":"u3","position":2}]"""
        )!!
        // Color 4294901760 is 0xFFFF0000 as an unsigned number and comes back as the signed Int
        // -65536; -1 gives null; positions 1 and 0 give TopCenter and BottomCenter.
        assertEquals(listOf(Triple("u1", -65536, Position.TopCenter), Triple("u2", null, Position.BottomCenter)),
            list.map { Triple(it.unionId, it.color, it.position) })
        assertEquals(listOf("a", "b"), list.map { it.pname })
        // Malformed JSON gives null, not an empty list.
        assertNull(Britezo_BannerOptions.parse("[{"))
    }

    @Test
    fun displayNameParsesAndIsWrittenToTheSignedInUser() {
        val manager = LoginManager()
        // After the marker, the text up to the first comma holds up to three |-separated fields
        // and the rest is the name, commas included; an empty field reads as null, as in the
        // second case.
        assertEquals(DisplayName("Bob,Jr", "g", "US", "eu"), manager.parseDisplayName("FLOW!APP@#g|US|eu,Bob,Jr"))
        assertEquals(DisplayName("", null, "US"), manager.parseDisplayName("FLOW!APP@#|US"))
        // Without the marker the whole text is the name.
        assertEquals(DisplayName("g|US,Bob"), manager.parseDisplayName("g|US,Bob"))

        // The signed-in user (one of its own when an earlier test signed out), once login's writes are done.
        val own = auth.currentUser == null
        if (own) auth.signInAnonymously()
        // Gives the sign-in and login's pending writes time to finish on the main looper.
        HostRun.settle(500)
        val user = auth.currentUser!!
        val before = user.displayName
        try {
            manager.updateDisplayName(DisplayName("Bob,Jr", "g", "US"))
            // Written back in the same format with the marker; a name with no other fields is
            // written bare.
            assertEquals("FLOW!APP@#g|US,Bob,Jr", nameOnceChanged(before))
            manager.updateDisplayName(DisplayName("Bob"))
            assertEquals("Bob", nameOnceChanged("FLOW!APP@#g|US,Bob,Jr"))
        } finally {
            // Undoes the test's own sign-in, or puts the earlier name back on the existing user.
            if (own) auth.signOut() else user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(before).build())
            HostRun.settle(100)
        }
    }

    /**
     * Polls up to 100 times in 20 ms steps for a name other than from; if none comes, from is
     * returned so the assertion shows the name never changed.
     */
    private fun nameOnceChanged(from: String?): String? {
        repeat(100) {
            HostRun.settle(20)
            auth.currentUser?.displayName.let { if (it != from) return it }
        }
        return from
    }

    @Test
    fun urlsTakeTheRegionFromTheLoginStoreOrTheOrder() {
        val host = SdkRuntime.baseHost.value
        val region = SdkRuntime.loginSession.region
        try {
            SdkRuntime.loginSession.region = "as"
            // A region set in the login session is put in front of the host with a dash; with none
            // the bare host is used.
            assertEquals("https://as-$host/p", SdkRuntime.buildUrl("/p"))
            SdkRuntime.loginSession.region = null
            assertEquals("https://$host/p", SdkRuntime.buildUrl("/p"))
        } finally {
            SdkRuntime.loginSession.region = region
        }
        // The region eu is taken from the order id eu17970001, while the short id e gives the bare
        // host.
        assertEquals("https://eu-$host/p", SdkRuntime.buildOrderUrl("eu17970001", "/p"))
        assertEquals("https://$host/p", SdkRuntime.buildOrderUrl("e", "/p"))
    }

    @Test
    fun requestsAreSignedOverSortedNonNullParamsAndChannelsDecode() {
        // Carries the signed map from the callback's thread to the test thread.
        val sent = LinkedBlockingQueue<Map<String, Any?>>()
        val request = HttpRequest("POST", SdkRuntime.buildDefaultUrl("/flowsdk/event"))
        ApiRequestSender.post(request, mapOf("z" to "1", "event" to "e", "none" to null), ApiRequestSender.FLAG_TOKEN) { _, _, map ->
            sent.add(map)
        }
        val map = sent.poll(10, TimeUnit.SECONDS)!!
        // Rebuilds the signature: drop sign and null values, sort by key, join as key=value with
        // no separator, append the app key, then MD5.
        val text = map.filterKeys { it != "sign" }.filterValues { it != null }.toSortedMap()
            .entries.joinToString("") { "${it.key}=${it.value}" } + "test-app-key"
        // BigInteger drops leading zeros, so padStart brings the hex back to 32 digits.
        val md5 = BigInteger(1, MessageDigest.getInstance("MD5").digest(text.toByteArray())).toString(16).padStart(32, '0')
        // After sorting, app_id comes first and appv right after it, and a FLAG_TOKEN request
        // carries a token.
        assertTrue(text.startsWith("app_id=1001appv=") && "token=" in text)
        assertEquals(md5, map["sign"])

        // encrypt's output decodes back to the channel list; nothing after x:, or text that is not
        // Base64 after it, gives an empty list.
        assertEquals(listOf("ap", "gp"), ApiRequestSender.decodeChannels(encrypt("ap,gp")!!))
        assertEquals(emptyList<String>(), ApiRequestSender.decodeChannels("x:"))
        assertEquals(emptyList<String>(), ApiRequestSender.decodeChannels("x:not-base64!"))
    }

    @Test
    fun loginCallWaitsForInitThenAnswers() {
        val login = HostRun.Waiter()
        // Clearing Init makes login wait; the finally completes Init again even when the first
        // check fails, so later tests are not held up.
        EventBus.clear(SdkEvent.Init.ordinal)
        try {
            Britezo_Plugin.login(login, HostRun.charges)
            // Null here shows that no answer came while Init was missing.
            assertNull(login.awaitOrNull(1))
        } finally {
            EventBus.complete(intArrayOf(SdkEvent.Init.ordinal))
        }
        // Once Init is back, the held call runs and answers with code 1 and JSON data holding the
        // session's uid.
        val answer = login.await()
        assertEquals(1, answer.code)
        assertTrue(answer.data!!.contains("\"uid\":\"${SdkRuntime.loginSession.uid}\""))
    }

    companion object {
        /**
         * Kept in the companion, so only the first test in the JVM waits for device login.
         */
        private var waited = false
    }
}
