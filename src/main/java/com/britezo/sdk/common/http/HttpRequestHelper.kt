/*
 * Joins a Redirect's choice of host to HttpClient and gives the usual response check for JSON
 * APIs.
 */
package com.britezo.sdk.common.http

object HttpRequestHelper {

    /** The check for a JSON API: an answer that is not 2xx or has no JSON object body is an error. */
    fun checkJson(err: HttpError?, resp: HttpResponse?): HttpError? = when {
        // Cases are checked in order: a transport error outranks the status, and the status
        // outranks the body, so a 404 with a JSON body gives code 404.
        err != null -> err
        resp == null -> HttpError(-1, "no response")
        resp.code !in 200..299 -> HttpError(resp.code, "status ${resp.code}")
        resp.json == null -> HttpError(resp.code, "body not json")
        else -> null
    }

    /** Sends req to path on the host redirect names. */
    fun send(
        path: String,
        redirect: Redirect,
        req: HttpRequest,
        complete: (HttpError?, HttpResponse?) -> Unit,
        check: (HttpError?, HttpResponse?) -> HttpError?,
    ) {
        // Overwrites req.url, so the same request sent again with another path goes to that path's
        // host.
        req.url = redirect.url(path)
        HttpClient.send(req, complete, check)
    }
}
