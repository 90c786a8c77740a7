/*
 * Runs a blocking request loop. sendOnce makes one HttpURLConnection exchange and turns it into an
 * HttpResponse. send passes each outcome through the caller's check and either retries after a
 * fixed pause or calls complete once with the final result.
 */
package com.britezo.sdk.common.http

import com.britezo.sdk.common.util.toJsonObjectOrNull
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends requests over HttpURLConnection on the caller's thread, JSON in and out.
 */
object HttpClient {
    private const val TIMEOUT_MS = 15_000
    private const val RETRY_DELAY_MS = 2_000L

    /**
     * Sends req until check finds no error or req.tries are used, waiting between tries; complete
     * gets the last check's error (null on success) and the response.
     */
    fun send(
        req: HttpRequest,
        complete: (HttpError?, HttpResponse?) -> Unit,
        check: (HttpError?, HttpResponse?) -> HttpError?,
    ) {
        var tried = 0
        while (true) {
            var resp: HttpResponse? = null
            // A thrown exception, such as a timeout, becomes code -1 with no response, so check
            // sees every try the same way.
            val err = try {
                resp = sendOnce(req)
                null
            } catch (e: Exception) {
                HttpError(-1, e.toString())
            }
            val e = check(err, resp)
            // tried counts failed checks: tries 3 sends at most three times with two pauses of 2s
            // between them, and tries 0 or 1 sends once.
            if (e == null || ++tried >= req.tries) {
                complete(e, resp)
                return
            }
            // Blocks the calling thread for the pause, like the request itself, so send belongs on
            // a background thread.
            Thread.sleep(RETRY_DELAY_MS)
        }
    }

    private fun sendOnce(req: HttpRequest): HttpResponse {
        val conn = URL(req.url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = req.method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            req.params?.let {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { out -> out.write(it.toJson().toString().toByteArray()) }
            }
            val code = conn.responseCode
            // Status 400 and above reads errorStream, which can be null; a body that is not a JSON
            // object gives json null, not an exception.
            val body = (if (code >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() }
            return HttpResponse(code, body?.toJsonObjectOrNull())
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            conn.disconnect()
        }
    }
}
