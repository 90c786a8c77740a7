package com.britezo.sdk.common

/**
 * Only one handler is held, and setErrorHandler replaces the previous one.
 */
interface ErrorHandler {
    /** SDK 内部业务消息 */
    fun onMessage(message: String)

    /** SDK 捕获的异常 */
    fun onException(exception: Throwable)
}
