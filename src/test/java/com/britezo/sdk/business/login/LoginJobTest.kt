/*
 * Checks login through Britezo_Plugin against FirebaseAuth and HostRun.server, covering the device
 * path, a returning signed-in user, a refused token request, and guest sign-in via LoginStarter.
 * start() clears SdkRuntime.loginSession, and signs out when asked, before calling login, like a
 * fresh launch. awaitSettled waits until the background work has swapped the "x:" ticket for the
 * server's token and written the prefixed display name. tearDown undoes region, sign-in failure
 * and token failure settings, and logs the device user back in if a test left another uid, because
 * other test classes rely on it.
 */
package com.britezo.sdk.business.login

import com.britezo.example.Answer
import com.britezo.example.HostRun
import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.business.charge.Britezo_DataCharge
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.storage.Britezo_KVHelper
import com.britezo.sdk.unity.Britezo_Plugin
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

// Login on the example host with the stub server: the device path the host's channels pick, the returning
// signed-in user and the refused token request through Britezo_Plugin; the guest path on LoginStarter.
@RunWith(RobolectricTestRunner::class)
class LoginJobTest {
    /**
     * A getter, so every use reads the current instance.
     */
    private val auth get() = FirebaseAuth.getInstance()
    private val session get() = SdkRuntime.loginSession
    private val tokenPath = "/sdk/user/token"

    @Before
    fun setUp() {
        HostRun.ready()
        awaitSettled()
    }

    @After
    fun tearDown() {
        SdkRuntime.useRegion.value = false
        auth.setSignInFailure(null)
        HostRun.server.failNext(tokenPath, 0)
        // Leave the device user logged in for the other test classes.
        if (session.uid != deviceUid()) assertEquals(1, login(signOut = true).code)
        awaitSettled()
    }

    /**
     * Takes the text after the first '^', so "a^b" gives "b"; substringAfter returns the whole
     * value when there is no '^'.
     */
    private fun deviceUid() = Britezo_KVHelper.dft().getString("device_uid")!!.substringAfter('^')

    private fun text(code: ResultText) = ErrorReporter.resolveMessage(code.ordinal)

    /** The answer's Britezo_DataLogin; its sid, at first the SDK's own ticket ("x:" + encrypted uid and app id), as "x:". */
    private fun json(answer: Answer) = Json.parseToJsonElement(answer.data!!).jsonObject.mapValues { it.value.jsonPrimitive.content }
        .mapValues { (k, v) -> if (k == "sid") v.take(2) else v }

    /** A fresh launch: the session is gone (and the sign-in too, when signOut), then login as a game calls it. */
    private fun start(signOut: Boolean, charges: HostRun.Waiter = HostRun.charges): HostRun.Waiter {
        session.clear()
        if (signOut) auth.signOut()
        // Each start gets its own Waiter, and charge answers go to the given charges Waiter.
        return HostRun.Waiter().also { Britezo_Plugin.login(it, charges) }
    }

    private fun login(signOut: Boolean) = start(signOut).await()

    /**
     * The data strings of the /flowsdk/event bodies named name.
     */
    private fun events(name: String) = HostRun.server.flows("/flowsdk/event").filter { it["event"] == name }.map { it["data"].toString() }

    /** Whether a name event past the first `from` holds text, once it has come (or after 5 s). */
    private fun sent(name: String, from: Int, text: String): Boolean {
        // 100 tries at 50 ms each, about 5 s.
        repeat(100) {
            if (events(name).drop(from).any { text in it }) return true
            HostRun.settle(50)
        }
        return false
    }

    /** Until the login's background part is done: signed in with the prefixed name, the server's session kept. */
    private fun awaitSettled() = repeat(100) {
        // Both conditions must hold; after 5 s it returns quietly even if they do not.
        if (auth.currentUser?.displayName?.startsWith("FLOW!APP@#") == true && session.token?.startsWith("x:") == false) return
        HostRun.settle(50)
    }

    private fun awaitName(prefix: String): String {
        repeat(100) {
            auth.currentUser?.displayName?.takeIf { it.startsWith(prefix) }?.let { return it }
            HostRun.settle(50)
        }
        // Fails with the current name, so a wrong prefix shows in the message.
        throw AssertionError("display name never started with $prefix: ${auth.currentUser?.displayName}")
    }

    @Test
    fun deviceLoginThenReturningUser() {
        // Read before the sign-out, so it is compared against the uid the device login gives back.
        val uid = deviceUid()
        auth.currentUser!!.updateProfile(UserProfileChangeRequest.Builder().setDisplayName("Bob").build())
        HostRun.settle(100)
        // Only login events after this count count for sent().
        val logins = events("login").size
        val charges = HostRun.Waiter()

        // Device path, second launch: the stored device uid, the ticket as sid, no region while the option is off.
        val device = start(signOut = true, charges).await()
        assertEquals(1 to text(ResultText.Success), device.code to device.msg)
        // With the user signed out, the answer's name and photo are empty, and there is no region
        // because useRegion is off.
        assertEquals(mapOf("uid" to uid, "sid" to "x:", "displayName" to "", "photoUrl" to ""), json(device))
        // The token's region is written back in front of the name, and the sign-in is the device user.
        val name = awaitName("FLOW!APP@#device|")
        val place = session.country to session.region
        // The stored name is the prefix followed by country|region, a comma, then the earlier name
        // Bob.
        assertEquals("FLOW!APP@#device|${place.first}|${place.second},Bob", name)
        assertEquals(uid, auth.currentUser!!.uid)
        assertTrue(sent("login", logins, "\"login_type\":\"device\""))
        // Charge results reach the charge callback given to login (past any purchase the login's recovery reported).
        val charge = Britezo_DataCharge("o1", "", "gold_100", 1, 0L, true)
        // Calls the stored charge callback directly; its data reaches the Waiter as
        // charge.toString().
        SdkRuntime.chargeCallback.value!!.invoke(1, "paid", charge)
        // Skips any earlier answers until the matching one comes.
        assertTrue(generateSequence { charges.await() }.any { it == Answer(1, "paid", charge.toString()) })

        // Returning signed-in user: no new sign-in, the name's country and region answered when the option is on.
        val user = auth.currentUser
        SdkRuntime.useRegion.value = true
        val back = login(signOut = false)
        // assertSame proves no new sign-in replaced the user.
        assertSame(user, auth.currentUser)
        assertEquals(mapOf("uid" to uid, "sid" to "x:", "displayName" to "Bob", "photoUrl" to "",
            "country" to place.first, "region" to place.second), json(back))
        assertTrue(sent("login", logins, "\"login_type\":\"firebase\""))
    }

    @Test
    fun refusedTokenRequestRetriesAndFailsWhenTheUserChanged() {
        SdkRuntime.useRegion.value = true
        // The first token request fails, and the retry comes 3 s later.
        HostRun.server.failNext(tokenPath, 1)
        val retried = start(signOut = true)
        // Refused: no answer until the retry 3 s later, which then answers with the token's region.
        assertNull(retried.awaitOrNull(2))
        val ok = retried.await()
        assertEquals(1, ok.code)
        assertEquals(setOf("uid", "sid", "displayName", "photoUrl", "country", "region"), json(ok).keys)
        awaitSettled()

        HostRun.server.failNext(tokenPath, 1)
        val failed = start(signOut = true)
        assertNull(failed.awaitOrNull(1))
        // Another user took over before the retry's token came: the login fails and retries no more.
        session.uid = "d:someone-else"
        assertEquals(Answer(0, text(ResultText.LoginFail), null), failed.await())
    }

    @Test
    fun guestSignInRetriesThenLogsIn() {
        auth.signOut()
        session.clear()
        val regs = events("reg").size
        val logins = events("login").size
        // Every sign-in fails with "offline" until this is cleared.
        auth.setSignInFailure(IllegalStateException("offline"))
        LoginStarter(LoginManager()).startLogin(false)
        HostRun.settle(500)
        // 500 ms after the failure, no uid is set yet.
        assertNull(session.uid)
        // The next try, 3 s later, signs in anonymously.
        auth.setSignInFailure(null)
        val name = awaitName("FLOW!APP@#guest|")
        // A guest uid is "f:" plus the Firebase uid.
        assertEquals("f:" + auth.currentUser!!.uid, session.uid)
        // A guest has no earlier name, so nothing follows the comma.
        assertEquals("FLOW!APP@#guest|${session.country}|${session.region},", name)
        assertTrue(sent("reg", regs, "\"reg_type\":\"guest\""))
        assertTrue(sent("login", logins, "\"login_type\":\"guest\""))
        // The failed try is reported; the analytics sign_up carries the user and the registration time.
        val logged = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        // The failed try is logged with its count and the exception message.
        assertTrue(logged.any { "msg=times=1,offline, name=HandlerPlatformAnonymously_fail" in it })
        // sign_up carries the user id and the first part of regTime.
        assertTrue(logged.any { it.startsWith("event sign_up") && "reg_time=${session.regTime.first}" in it && "user_id=${session.uid}" in it })
    }
}
