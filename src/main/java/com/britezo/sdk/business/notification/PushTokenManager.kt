/*
 * Keeps the push token in one shared instance, filled either by requestToken's completion callback
 * or by saveToken from the messaging service; readToken returns an empty string until then.
 */
package com.britezo.sdk.business.notification

import com.britezo.sdk.common.AppState
import com.britezo.sdk.common.ErrorReporter
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import io.github.aakira.napier.Napier

class PushTokenManager {

    companion object TokenManagerCompanion {
        val instance: PushTokenManager = PushTokenManager()

        private fun onTokenRequested(manager: PushTokenManager, task: Task<String>) {
            if (task.isSuccessful) {
                val token = task.result
                manager.token = token
                Napier.i { "xxoo firebase message token:${manager.readToken()}" }
            } else {
                // A failed task with no exception is still reported, using a generic exception, so
                // every failure reaches ErrorReporter.
                if (task.exception != null) {
                    ErrorReporter.reportException(task.exception!!)
                } else {
                    ErrorReporter.reportException(Exception("msg:firebase message init exception"))
                }
            }
        }
    }

    private var token = ""

    /**
     * 从 firebase 中主动拉取 token
     */
    fun requestToken() {
        try {
            // The listener is scoped to the current activity; if AppState.activity is null the !!
            // throws, and the catch below reports that instead of letting it propagate.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(AppState.activity!!) { task -> PushTokenManager.onTokenRequested(this, task) }
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
        }
    }

    /**
     * token 生成会收到监听回调，然后写入内部变量
     */
    fun saveToken(newToken: String) {
        token = newToken
        Napier.i { "xxoo firebase message token:${readToken()}" }
    }

    /**
     * 读取 token
     */
    fun readToken(): String {
        return token
    }
}
