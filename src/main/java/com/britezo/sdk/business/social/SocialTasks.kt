/*
 * Runs two retrying server calls that depend on the attribution result held in SdkRuntime. The
 * bind task sends the encrypted attribution fields and device id, and records success in the
 * stored "social_bound" flag. On success it starts the invite task. The invite task runs only for
 * sourceType 1 once bound, and tracks its progress in the stored "social_invite_rewarded" count.
 * Both retry callbacks read attribution with !!, and any failed request reschedules its own
 * executor.
 */
package com.britezo.sdk.business.social

import com.britezo.sdk.business.ApiRequestSender
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.business.init.AttributionData
import com.britezo.sdk.common.executor.RetryCycleState
import com.britezo.sdk.common.executor.RetryExecutor
import com.britezo.sdk.common.executor.RetryExecutorProvider
import com.britezo.sdk.common.http.HttpRequest
import com.britezo.sdk.common.storage.Britezo_KVHelper
import com.britezo.sdk.common.util.encrypt
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

/**
 * 账号绑定与邀请校验。
 */
internal class SocialTasks {

    private val bindTask = BindTask()
    /**
     * The two tasks depend on each other: bind success calls inviteTask.run(), and invite reads
     * bindTask.boundFlag.
     */
    private val inviteTask = InviteTask()

    fun runBind() = bindTask.run()
    fun runInvite() = inviteTask.run()

    private inner class BindTask {
        // Loaded from storage on first access, so a bind made in an earlier run stops new attempts
        // at once. It is not private because InviteTask reads it.
        val boundFlag: AtomicBoolean by lazy { atomic(Britezo_KVHelper.dft().getBoolean("social_bound")) }

        private val executor = RetryExecutor(
            duration = 5.0.toDuration(DurationUnit.SECONDS),
            scope = RetryExecutorProvider.provide(),
            onAttempt = ::retry
        )

        private fun retry(): RetryCycleState {
            // Throws if attribution has no value yet, so this executor should only start after
            // init has reported.
            val init = SdkRuntime.attribution.value!!
            // Binding needs a successful attribution with a nonzero sourceType; for example,
            // sourceType 0 or success false returns STOP without sending.
            return if (init.success && init.sourceType != 0) {
                if (boundFlag.value) RetryCycleState.STOP
                else {
                    // Returns SUSPEND while the request is in flight; its callback then either
                    // marks the task bound or reschedules.
                    sendBind(init); RetryCycleState.SUSPEND
                }
            } else RetryCycleState.STOP
        }

        fun run() = executor.start()

        /**
         * send attribution fields and device id to server
         */
        private fun sendBind(conv: AttributionData) {
            // Comma-joined, e.g. campaign "a", afSub1 "b", mediaSource "c", device id "d" gives
            // "a,b,c,d".
            val dataPlain = "${conv.campaign},${conv.afSub1},${conv.mediaSource}," + "${SdkRuntime.deviceInfo.did}"

            val data = encrypt(dataPlain)
            val request = HttpRequest("POST", SdkRuntime.buildUrl(BIND_ROUTE))
            val body = mapOf("data" to data, "type" to 2)
            ApiRequestSender.postMaybeSync(request, body, ApiRequestSender.FLAG_TOKEN, true) { e, _, _ ->
                if (e == null) {
                    // The value is persisted before the in-memory flag is set. Invite is started
                    // only after boundFlag is true, because its retry returns STOP while unbound.
                    Britezo_KVHelper.dft().setBoolean("social_bound", true)
                    boundFlag.value = true
                    inviteTask.run()
                } else {
                    // On failure it tries again after the executor's own duration, 5 seconds as
                    // configured above.
                    executor.reschedule(executor.duration)
                }
            }
        }
    }

    private inner class InviteTask {
        /**
         * Holds 0 when never attempted, 1 once an attempt began, and 2 after the server accepted,
         * which stops all later attempts.
         */
        private val rewardCount: AtomicInt by lazy { atomic(Britezo_KVHelper.dft().getInt("social_invite_rewarded")) }

        private val executor = RetryExecutor(
            duration = 5.0.toDuration(DurationUnit.SECONDS),
            scope = RetryExecutorProvider.provide(),
            onAttempt = ::retry
        )

        private fun retry(): RetryCycleState {
            val init = SdkRuntime.attribution.value!!
            // This is narrower than bind: only sourceType 1 leads to validation, so sourceType 2
            // binds but never validates.
            return if (init.success && init.sourceType == 1) {
                val count = rewardCount.value
                when (count) {
                    2 -> RetryCycleState.STOP
                    else -> {
                        // The first attempt persists 0 → 1 before the bound check, so the value
                        // becomes 1 even if this attempt stops unbound.
                        if (count == 0) {
                            Britezo_KVHelper.dft().setInt("social_invite_rewarded", 1)
                            rewardCount.value = 1
                        }
                        // If the task is not bound yet it stops; a later bind success restarts it
                        // through inviteTask.run().
                        if (bindTask.boundFlag.value) {
                            validateInvite(init)
                            RetryCycleState.SUSPEND
                        } else RetryCycleState.STOP
                    }
                }
            } else RetryCycleState.STOP
        }

        fun run() = executor.start()

        private fun validateInvite(conv: AttributionData) {
            val data = encrypt(SdkRuntime.deviceInfo.did)

            val request = HttpRequest("POST", SdkRuntime.buildUrl(VALID_INVITE_ROUTE))
            val body = mapOf("data" to data)
            ApiRequestSender.postMaybeSync(request, body, ApiRequestSender.FLAG_TOKEN, true) { e, _, _ ->
                if (e == null) {
                    // Storing 2 makes the next retry hit the STOP branch, and it stays that way
                    // across restarts.
                    Britezo_KVHelper.dft().setInt("social_invite_rewarded", 2)
                    rewardCount.value = 2
                } else {
                    executor.reschedule(executor.duration)
                }
            }
        }
    }

    private companion object {
        /**
         * Both routes are paths that SdkRuntime.buildUrl turns into request URLs.
         */
        private const val BIND_ROUTE = "/sdk/user/bind"
        private const val VALID_INVITE_ROUTE = "/sdk/user/validInvite"
    }
}
