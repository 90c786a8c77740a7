/*
 * Exception with a code, e.g. message "[E1]fail,cause=timeout" when a cause exists, else
 * "[E1]fail".
 */
package com.britezo.sdk.common

open class SdkException(
    val code: String,
    val messageText: String = "",
    cause: Throwable? = null
) : Exception(cause) {
    override val message: String
        get() = if (cause!=null) "[$code]$messageText,cause=${cause?.message}" else "[$code]$messageText"
}
