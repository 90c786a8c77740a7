/*
 * Runs HttpClient against a local HttpServer on a free port that fails on /fail, sends plain text
 * on /text and echoes any other body, counting every hit. Checks that error answers still reach
 * the check and are retried, and that params go out as JSON and come back parsed.
 */
package com.britezo.sdk.common.http

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class HttpClientTest {
    private val hits = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits.incrementAndGet()
            val (code, body) = when (ex.requestURI.path) {
                "/fail" -> 500 to "oops".toByteArray()
                "/text" -> 200 to "plain text".toByteArray()
                else -> 200 to ex.requestBody.readBytes()
            }
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    private fun send(req: HttpRequest): Pair<List<Int?>, HttpError?> {
        val checked = mutableListOf<Int?>()
        var error: HttpError? = null
        // The first callback gets the final error; the second is the check, which records each
        // response's code before checkJson judges it.
        HttpClient.send(req, { e, _ -> error = e }) { e, resp ->
            checked.add(resp?.code)
            HttpRequestHelper.checkJson(e, resp)
        }
        return checked to error
    }

    @Test
    fun errorAnswersReachTheCheckAndAreRetried() {
        // With 2 as third argument the failing request is sent twice, each 500 passing through the
        // check.
        val (failChecks, failError) = send(HttpRequest("POST", "$base/fail", 2))
        assertEquals(listOf(500, 500), failChecks)
        assertEquals(2, hits.get())
        assertEquals(500, failError?.code)

        val (textChecks, textError) = send(HttpRequest("GET", "$base/text"))
        assertEquals(listOf(200), textChecks)
        // A 200 with a non-JSON body fails the check once and is not sent again.
        assertEquals("body not json", textError?.message)
    }

    @Test
    fun paramsGoOutAsJsonAndTheAnswerIsReadAsJson() {
        val req = HttpRequest("POST", "")
        req.params = HttpParams(mapOf("n" to 1, "s" to "x"))
        var answer: HttpResponse? = null
        var error: HttpError? = HttpError(0, "not called")
        // Redirect turns "/echo" into a full URL on the server, whose echo hands the params back
        // as the JSON answer.
        HttpRequestHelper.send("/echo", Redirect { base + it }, req, { e, resp -> error = e; answer = resp }, HttpRequestHelper::checkJson)
        assertNull(error)
        assertEquals(JsonPrimitive(1), answer?.json?.get("n"))
        assertEquals(JsonPrimitive("x"), answer?.json?.get("s"))
    }
}
