/*
 * Logs the device in with a persisted device user id, then keeps requesting a custom token until a
 * signed-in user arrives. login fills SdkRuntime.loginSession with the id, ticket and registration
 * time before starting the token loop. The loop is an EventBus handler under restartKey: posting 1
 * or a Throwable schedules another doLoginRequest three seconds later, null ends it, and a
 * LoginUser ends it through onLoginSuccess. A shared flag, cleared once manager.handleLoginSuccess
 * runs, stops later responses from repeating that call.
 */
package com.britezo.sdk.business.login

import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.SdkException
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.logger.TaggedLogger
import com.britezo.sdk.common.storage.Britezo_KVHelper
import com.britezo.sdk.common.util.randomString
import com.britezo.sdk.common.util.currentTimeMillis
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class LoginController(private val manager: LoginManager) {

    companion object {
        private val logger = TaggedLogger(LoginController::class)
    }

    fun login() {
        logger.debug { "login start" }
        val (deviceUserId, deviceTs, isNewDevice) = loadOrCreateDeviceUid()

        SdkRuntime.loginSession.uid = deviceUserId
        SdkRuntime.loginSession.token = manager.buildUserTicket(deviceUserId)
        SdkRuntime.loginSession.regTime = deviceTs to false

        // With region use off, success is reported before any token arrives, and the flag passed
        // on is false, so the loop neither reports success again nor calls onLoginFail.
        var shouldCallback = SdkRuntime.useRegion.value
        if (!shouldCallback) {
            manager.handleLoginSuccess()
            shouldCallback = false
        }

        manager.reportLogin("device", "device", isNewDevice)
        requestUserToken(deviceUserId, shouldCallback)
    }

    private fun loadOrCreateDeviceUid(): Triple<String, Long, Boolean> {
        // Stored as "<timestamp>^<deviceUserId>"
        val saved = Britezo_KVHelper.dft().getString("device_uid")
        if (!saved.isNullOrEmpty()) {
            // limit = 2 keeps any '^' inside the id: "5^a^b" gives timestamp 5 and id "a^b".
            val parts = saved.split('^', limit = 2)
            if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                // An unparsable timestamp falls back to now, but the stored id is still reused and
                // counted as not new.
                val ts = parts[0].toLongOrNull() ?: currentTimeMillis()
                return Triple(parts[1], ts, false)
            }
        }
        val deviceUserId = "d:${SdkRuntime.deviceInfo.did}_${randomString(30)}"
        val ts = currentTimeMillis()
        // Saved before returning so the next launch takes the branch above and reports an existing
        // device.
        Britezo_KVHelper.dft().setString("device_uid", "$ts^$deviceUserId", true)
        return Triple(deviceUserId, ts, true)
    }

    private fun requestUserToken(userId: String, shouldCallback: Boolean) {
        logger.debug { "requestUserToken start" }
        // Shared by the handler and every retry, so once one attempt reports success, later
        // attempts skip both success and onLoginFail.
        val needCallback = atomic(shouldCallback)
        var failCount = 0

        val restartKey = EventBus.register<Any?>(Int.MAX_VALUE) { key, data, ctx ->
            failCount++
            if (data == null) {
                // null means the login was abandoned: the handler is dropped so no further retries
                // run.
                ctx.eventQueue.remove(key)
                if (needCallback.value) {
                    manager.onLoginFail()
                }
            } else if (data == 1) {
                if (key != -1) {
                    TaskExecutor.schedule(3.0.toDuration(DurationUnit.SECONDS)) { doLoginRequest(userId, needCallback, key) }
                }
            } else if (data is Throwable) {
                // failCount counts every event, not only failures, so reports go out when it
                // reaches 1, 6, 11 and so on.
                if (failCount % 5 == 1) {
                    ErrorReporter.reportException(
                        SdkException("LoginCustomToken_fail", "times=$failCount,${data.message}", data)
                    )
                }
                if (key != -1) {
                    TaskExecutor.schedule(3.0.toDuration(DurationUnit.SECONDS)) { doLoginRequest(userId, needCallback, key) }
                }
            } else if (data is LoginUser) {
                // A signed-in user ends the loop; missing region, country and registration type
                // are filled from the session or the "device" default and saved before success
                // handling.
                ctx.eventQueue.remove(key)
                val info = manager.parseDisplayName(data.displayName)
                var displayNameChanged = false
                if (info.region.isNullOrEmpty()) {
                    info.region = SdkRuntime.loginSession.region
                    info.country = SdkRuntime.loginSession.country
                    displayNameChanged = true
                }
                if (info.regType.isNullOrEmpty()) {
                    info.regType = "device"
                    displayNameChanged = true
                }
                if (displayNameChanged) {
                    manager.updateDisplayName(info)
                }
                onLoginSuccess(data)
            }
        }

        // The first attempt runs now; later ones start only from the handler.
        doLoginRequest(userId, needCallback, restartKey)
    }

    private fun doLoginRequest(userId: String, shouldCallback: AtomicBoolean, restartKey: Int) {
        UserTokenApi().requestUserToken(userId, 1) { result ->
            if (result == null) {
                // No token: posting 1 makes the handler retry in three seconds.
                EventBus.post(restartKey, 1, immediately = true)
                return@requestUserToken
            }
            // The session moved to another user while this request was in flight, so the stale
            // loop is ended with null.
            if (userId != SdkRuntime.loginSession.uid) {
                EventBus.post(restartKey, null, immediately = true)
                return@requestUserToken
            }
            // The response's region only fills a session that has none; an existing region is
            // kept.
            if (SdkRuntime.loginSession.region.isNullOrEmpty()) {
                SdkRuntime.loginSession.region = result.region
                SdkRuntime.loginSession.country = result.country
            }
            if (shouldCallback.value) {
                manager.handleLoginSuccess()
                shouldCallback.value = false
            }
            manager.helper.signInWithToken(result.customToken, restartKey)
        }
    }

    private fun onLoginSuccess(user: LoginUser) {
        val ticket = LoginSessionStore.formatUid(user.uid)
        val info = manager.parseDisplayName(user.displayName)
        var displayNameChanged = false
        if (info.region.isNullOrEmpty()) {
            info.region = SdkRuntime.loginSession.region
            info.country = SdkRuntime.loginSession.country
            displayNameChanged = true
        }
        if (info.regType.isNullOrEmpty()) {
            info.regType = "device"
            displayNameChanged = true
        }
        if (displayNameChanged) {
            manager.updateDisplayName(info)
        }
        // The session takes the parsed original name and the account photo URL.
        SdkRuntime.loginSession.nickname = info.originalName
        SdkRuntime.loginSession.headUrl = user.photoUrl
        // The posted token is null when the fetch failed; the user info request takes it as it is.
        user.fetchIdToken(EventBus.register<Any?> { _, data, _ ->
            UserInfoRequester(manager).requestUserInfo(ticket, data as String?, false)
        })
    }
}
