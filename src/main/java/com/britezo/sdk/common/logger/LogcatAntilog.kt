/*
 * Sends Napier log entries to Logcat under one app-wide tag and, when ErrorReporter is enabled,
 * also forwards each formatted message to it. isEnable filters by level and build type. performLog
 * merges the Napier tag, throwable and message into one string with formatMessage, then calls the
 * Log method that matches the level.
 */
package com.britezo.sdk.common.logger

import android.util.Log
import com.britezo.sdk.common.AppKeys
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.util.isDebuggable
import io.github.aakira.napier.Antilog
import io.github.aakira.napier.LogLevel

class LogcatAntilog : Antilog() {
    override fun isEnable(priority: LogLevel, tag: String?): Boolean {
        return if (isDebuggable()) {
            true
        } else {
            // Outside debuggable builds only INFO and higher pass, because the comparison follows
            // the declared order of LogLevel.
            priority > LogLevel.DEBUG
        }
    }

    override fun performLog(
        priority: LogLevel,
        tag: String?,
        throwable: Throwable?,
        message: String?
    ) {
        val logTag = AppKeys.tag()
        val msg = formatMessage(tag, throwable, message)
        if (ErrorReporter.isEnabled) {
            ErrorReporter.reportMessage(msg)
        }

        when (priority) {
            // In every branch the throwable, and so its stack trace, reaches Logcat only in
            // debuggable builds; otherwise just its message survives inside msg.
            LogLevel.VERBOSE -> if (!isDebuggable()) Log.v(logTag, msg) else Log.v(
                logTag,
                msg,
                throwable
            )

            LogLevel.DEBUG -> if (!isDebuggable()) Log.d(logTag, msg) else Log.d(
                logTag,
                msg,
                throwable
            )

            LogLevel.INFO -> if (!isDebuggable()) Log.i(logTag, msg) else Log.i(
                logTag,
                msg,
                throwable
            )

            LogLevel.WARNING -> if (!isDebuggable()) Log.w(logTag, msg) else Log.w(
                logTag,
                msg,
                throwable
            )

            LogLevel.ERROR -> if (!isDebuggable()) Log.e(logTag, msg) else Log.e(
                logTag,
                msg,
                throwable
            )

            LogLevel.ASSERT -> if (!isDebuggable()) Log.wtf(
                logTag,
                msg
            ) else Log.wtf(logTag, msg, throwable)
        }
    }
}
