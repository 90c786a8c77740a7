package com.britezo.sdk.common.http

import java.net.URI

/**
 * One request. tries is how many times HttpClient sends it while the check finds an error.
 */
class HttpRequest(val method: String, var url: String, val tries: Int = 1) {
    /** The body parameters. */
    var params: HttpParams? = null

    /** The URL's path, which names the request in error reports. */
    fun path(): String = runCatching { URI(url).path }.getOrNull() ?: url
}
