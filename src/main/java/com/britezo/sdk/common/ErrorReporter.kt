package com.britezo.sdk.common

import io.github.aakira.napier.Napier

/**
 * 统一错误出口:ErrorHandler 回调入口
 */
object ErrorReporter {
    /** errMsg 开关:默认关闭(false) */
    fun setEnabled(v: Boolean) {
        // Changes only the value isEnabled reports.
        debugFlag.value = v
    }

    val isEnabled: Boolean get() = debugFlag.value

    /** 注册 数字 key→本地化文案 的闭包 */
    fun setMessageResolver(resolver: (Int) -> String?) {
        resolverRef.value = resolver
    }

    /** 由 errMsg rawCode 查运行时本地化文案;闭包未注册/未命中 → 空串 */
    fun resolveMessage(rawCode: Int): String = resolverRef.value?.invoke(rawCode) ?: ""

    fun setErrorHandler(handler: ErrorHandler) {
        errorHandlerRef.value = handler
    }

    /** 异常推给 ErrorHandler;shouldLog 时再由 Napier 记日志 */
    fun reportException(t: Throwable, shouldLog: Boolean = true) {
        // The handler gets the exception even when shouldLog is false.
        errorHandlerRef.value?.onException(t)
        if (shouldLog) {
            // Logged with an empty message and the "pushException" tag.
            Napier.e("", t, "pushException")
        }
    }

    /** 业务消息推给 ErrorHandler */
    fun reportMessage(message: String) {
        // Does nothing until setErrorHandler is called.
        errorHandlerRef.value?.onMessage(message)
    }
}
