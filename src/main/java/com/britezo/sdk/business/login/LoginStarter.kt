/*
 * Starts an anonymous platform sign-in and retries it after failures. A single EventBus listener
 * receives every attempt's result. A LoginUser goes to handleLoginSuccess with type guest. A
 * Throwable either fails the login or schedules another signInAnonymously three seconds later with
 * the same listener.
 */
package com.britezo.sdk.business.login

import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.SdkException
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.logger.TaggedLogger
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class LoginStarter(manager: LoginManager) : LoginHandlerBase(manager) {
    companion object {
        private val logger = TaggedLogger(LoginStarter::class)
    }

    override fun startLogin(fromCustom: Boolean) {
        logger.debug { "login start" }

        var times = 0
        val listenerId = EventBus.register<Any?>(if (fromCustom) 1 else Int.MAX_VALUE) { cancelId, result, context ->
            ++times
            when (result) {
                is LoginUser -> {
                    if (cancelId != -1) {
                        context.eventQueue.remove(cancelId)
                    }
                    handleLoginSuccess(result, "guest")
                }

                is Throwable -> {
                    // times counts every callback, successes included, so errors are reported on
                    // callbacks 1, 6, 11 and so on.
                    if (times % 5 == 1) {
                        ErrorReporter.reportException(SdkException("HandlerPlatformAnonymously_fail", "times=$times,${result.message}", result))
                    }

                    if (cancelId == -1) {
                        manager.onLoginFail()
                    } else {
                        // The retry passes cancelId back, so the same listener and the same times
                        // counter receive the next result.
                        TaskExecutor.schedule(3.0.toDuration(DurationUnit.SECONDS)) {
                            manager.helper.signInAnonymously(cancelId)
                        }
                    }
                }
            }
        }

        manager.helper.signInAnonymously(listenerId)
    }
}
