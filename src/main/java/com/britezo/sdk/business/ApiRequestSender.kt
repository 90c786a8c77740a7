/*
 * Builds signed POST requests for the SDK's API. Each entry point copies the caller's data, lets
 * addCommonParams stamp app, device and optional OS, package and token fields plus a signature,
 * then hands the request to HttpClient or HttpRequestHelper. The completion callback receives the
 * error, the response and the exact parameter map that was sent. A checker lambda runs
 * HttpRequestHelper.checkJson on each response and throttles error reports with a counter that
 * belongs to one request. decodeChannels separately splits a decrypted channel string.
 */
package com.britezo.sdk.business

import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.http.HttpClient
import com.britezo.sdk.common.http.HttpError
import com.britezo.sdk.common.http.HttpParams
import com.britezo.sdk.common.http.HttpRequest
import com.britezo.sdk.common.http.HttpRequestHelper
import com.britezo.sdk.common.http.HttpResponse
import com.britezo.sdk.common.http.Redirect
import com.britezo.sdk.common.util.currentTimeMillis
import com.britezo.sdk.common.util.md5HexOfString
import com.britezo.sdk.common.util.encrypt
import com.britezo.sdk.common.util.decrypt
import kotlinx.atomicfu.atomic

object ApiRequestSender {

    /**
     * Bit flags OR-ed into the flags argument; e.g. FLAG_OS or FLAG_TOKEN (5) adds "os" and
     * "token" but not "package".
     */
    const val FLAG_OS = 1
    const val FLAG_PACKAGE = 2
    const val FLAG_TOKEN = 4

    fun post(
        req: HttpRequest,
        data: Map<String, Any?>,
        flags: Int,
        complete: (HttpError?, HttpResponse?, Map<String, Any?>) -> Unit,
    ) {
        // Always asynchronous; same as postMaybeSync with sync false.
        postMaybeSync(req, data, flags, false, complete)
    }

    fun postMaybeSync(
        req: HttpRequest,
        data: Map<String, Any?>,
        flags: Int,
        sync: Boolean,
        complete: (HttpError?, HttpResponse?, Map<String, Any?>) -> Unit,
    ) {
        // Runs inline on the caller's thread when sync, otherwise on TaskExecutor.execute. Either way,
        // "time" and "sign" are computed only when body runs.
        val body = {
            val ref = req.path()
            val failures = atomic(0)
            val map = data.toMutableMap()
            addCommonParams(map, flags)
            req.params = HttpParams(map)
            HttpClient.send(
                req,
                { error, response -> complete(error, response, map) },
                fun(error: HttpError?, response: HttpResponse?): HttpError? {
                    // Returns checkJson's result unchanged, so reporting is only a side effect and
                    // never changes the error produced.
                    val e = HttpRequestHelper.checkJson(error, response)
                    if (e != null) {
                        // failures is created inside body, so it counts only this request's
                        // checker calls; with times % 5 == 1, failures 1, 6, 11 and so on are
                        // reported.
                        val times = failures.incrementAndGet()
                        // Report only every fifth failure, starting with the first
                        if (times % 5 == 1) {
                            // The report is queued on TaskExecutor rather than sent inside the
                            // checker.
                            TaskExecutor.execute {
                                // The report tag is the request path followed by "_fail".
                                ErrorReporter.reportMessage(e.reportText("${ref}_fail", "times=$times"))
                            }
                        }
                    }
                    return e
                },
            )
        }
        if (sync) {
            body()
        } else {
            TaskExecutor.execute(body)
        }
    }

    fun postToPath(
        path: String,
        redirect: Redirect,
        req: HttpRequest,
        data: Map<String, Any?>,
        flags: Int,
        complete: (HttpError?, HttpResponse?, Map<String, Any?>) -> Unit,
    ) {
        // Always asynchronous; same as postToPathMaybeSync with sync false.
        postToPathMaybeSync(path, redirect, req, data, flags, false, complete)
    }

    fun postToPathMaybeSync(
        path: String,
        redirect: Redirect,
        req: HttpRequest,
        data: Map<String, Any?>,
        flags: Int,
        sync: Boolean,
        complete: (HttpError?, HttpResponse?, Map<String, Any?>) -> Unit,
    ) {
        // Same flow as postMaybeSync, but sent through HttpRequestHelper.send with an explicit
        // path and redirect, and failures are tagged with the path argument rather than
        // req.path().
        val body = {
            val failures = atomic(0)
            val map = data.toMutableMap()
            addCommonParams(map, flags)
            req.params = HttpParams(map)
            HttpRequestHelper.send(
                path,
                redirect,
                req,
                { error, response -> complete(error, response, map) },
                fun(error: HttpError?, response: HttpResponse?): HttpError? {
                    val e = HttpRequestHelper.checkJson(error, response)
                    if (e != null) {
                        // Fresh counter per request; failures 1, 6, 11 and so on trigger a report.
                        val times = failures.incrementAndGet()
                        // Report only every fifth failure, starting with the first
                        if (times % 5 == 1) {
                            TaskExecutor.execute {
                                ErrorReporter.reportMessage(e.reportText("${path}_fail", "times=$times"))
                            }
                        }
                    }
                    return e
                },
            )
        }
        if (sync) {
            body()
        } else {
            TaskExecutor.execute(body)
        }
    }

    private fun addCommonParams(map: MutableMap<String, Any?>, flags: Int) {
        // app_id and time are always set and overwrite same-named caller entries; time is whole
        // seconds, e.g. 1234567 ms becomes "1234".
        map["app_id"] = SdkRuntime.config.appId
        map["time"] = "${currentTimeMillis() / 1000}"
        if ((flags and FLAG_OS) != 0) {
            map["os"] = SdkRuntime.deviceInfo.toString()
        }
        map["did"] = SdkRuntime.deviceInfo.did
        map["appv"] = SdkRuntime.deviceInfo.appv
        if ((flags and FLAG_PACKAGE) != 0) {
            // Stores the encrypted string of a comma followed by did.
            map["package"] = encrypt(",${SdkRuntime.deviceInfo.did}")
        }
        if ((flags and FLAG_TOKEN) != 0) {
            // A null token is skipped by signParams, so it does not enter the signature.
            map["token"] = SdkRuntime.loginSession.token
        }
        // sign must be set last: it covers every entry added above, and any field added after this
        // line would be left out of the signature.
        map["sign"] = signParams(map)
    }

    // Concatenates the non-null parameters sorted by key, appends the sign key and hashes the result
    private fun signParams(data: Map<String, Any?>): String {
        val sb = StringBuilder()
        // Keys are sorted in natural String order with no separator between pairs; e.g. {b=2, a=1}
        // with key K hashes "a=1b=2K".
        for (key in data.keys.sorted()) {
            val value = data[key] ?: continue
            sb.append(key).append('=').append(value.toString())
        }
        sb.append(SdkRuntime.config.signKey)
        return md5HexOfString(sb.toString())
    }

    /**
     * Drops the first two characters before decrypt. Returns an empty list for input of two
     * characters or fewer, a null decode, or no "_^" separator. Otherwise it splits the second
     * segment on commas.
     */
    fun decodeChannels(s: String): List<String> {
        // e.g. input "ab" returns empty without calling decrypt.
        if (s.length <= 2) {
            return emptyList()
        }
        val decode = decrypt(s.substring(2)) ?: return emptyList()
        // e.g. decoded "x_^ap,gp" gives ["ap", "gp"]; segments after the second are ignored.
        val parts = decode.split("_^")
        if (parts.size < 2) {
            return emptyList()
        }
        return parts[1].split(',')
    }
}
