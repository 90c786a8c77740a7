/*
 * Chooses the host per path; HttpRequestHelper.send asks it on every send.
 */
package com.britezo.sdk.common.http

/**
 * Turns a path into the full URL of the host that should answer it.
 */
fun interface Redirect {
    fun url(path: String): String
}
