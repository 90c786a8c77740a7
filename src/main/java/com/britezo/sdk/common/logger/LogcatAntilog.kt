package com.britezo.sdk.common.logger

import android.util.Log
import com.britezo.sdk.common.AppKeys
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.util.TimeUtil
import io.github.aakira.napier.Antilog
import io.github.aakira.napier.LogLevel

class LogcatAntilog : Antilog() {
    /**
     * Release builds drop VERBOSE and DEBUG. This relies on the declaration order of LogLevel.
     */
    override fun isEnable(priority: LogLevel, tag: String?): Boolean {
        return if (TimeUtil.isDebug()) {
            true
        } else {
            priority > LogLevel.DEBUG
        }
    }

    override fun performLog(
        priority: LogLevel,
        tag: String?,
        throwable: Throwable?,
        message: String?
    ) {
        // Logcat always gets the app-wide tag. The Napier tag appears only inside the text, as
        // "[tag]".
        val logTag = AppKeys.tag()
        val msg = formatMessage(tag, throwable, message)
        val reporter = ErrorReporter

        // Every enabled message goes to the reporter whatever its level, already formatted.
        if (reporter.isEnabled()) {
            reporter.reportMessage(msg)
        }

        // Stack traces reach Logcat only in debug builds. Otherwise only the throwable's message
        // survives, inside msg.
        when (priority) {
            LogLevel.VERBOSE -> if (!TimeUtil.isDebug()) Log.v(logTag, msg) else Log.v(
                logTag,
                msg,
                throwable
            )

            LogLevel.DEBUG -> if (!TimeUtil.isDebug()) Log.d(logTag, msg) else Log.d(
                logTag,
                msg,
                throwable
            )

            LogLevel.INFO -> if (!TimeUtil.isDebug()) Log.i(logTag, msg) else Log.i(
                logTag,
                msg,
                throwable
            )

            LogLevel.WARNING -> if (!TimeUtil.isDebug()) Log.w(logTag, msg) else Log.w(
                logTag,
                msg,
                throwable
            )

            LogLevel.ERROR -> if (!TimeUtil.isDebug()) Log.e(logTag, msg) else Log.e(
                logTag,
                msg,
                throwable
            )

            LogLevel.ASSERT -> if (!TimeUtil.isDebug()) Log.wtf(
                logTag,
                msg
            ) else Log.wtf(logTag, msg, throwable)
        }
    }
}
