/*
 * Checks that PushTokenManager keeps the token its own request fetched, then replaces it with the
 * one passed to the messaging service's onNewToken; the settle gives the request time to finish
 * before the first read.
 */
package com.britezo.sdk.business.notification

import com.britezo.example.HostRun
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The messaging token that init requests, then the one the messaging service hands on, is kept.
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    @Test
    fun initTokenThenNewTokenIsKept() {
        HostRun.ready()
        // The request init makes (SdkInitializer.init).
        PushTokenManager.instance.requestToken()
        val token = FirebaseMessaging.getInstance().token
        HostRun.settle(100)
        assertEquals(token.result, PushTokenManager.instance.readToken())

        val service = Robolectric.buildService(Britezo_FirebaseMessageService::class.java).create().get()
        // Calling onNewToken directly on the created service is how the rotation is made here.
        service.onNewToken("rotated")
        assertEquals("rotated", PushTokenManager.instance.readToken())
    }
}
