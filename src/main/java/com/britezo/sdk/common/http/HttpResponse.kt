package com.britezo.sdk.common.http

import kotlinx.serialization.json.JsonObject

/**
 * A server's answer: its status code and its body as a JSON object (null when the body is not one).
 */
class HttpResponse(val code: Int, val json: JsonObject?)
