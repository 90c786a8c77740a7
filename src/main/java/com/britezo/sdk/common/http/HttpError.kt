package com.britezo.sdk.common.http

/**
 * A failed request: code is the HTTP status, or -1 when no answer came.
 */
class HttpError(val code: Int, val message: String) {

    /** The text reported for this error under name, with text added. */
    fun reportText(name: String, text: String): String = "$name,$text,code=$code,$message"
}
