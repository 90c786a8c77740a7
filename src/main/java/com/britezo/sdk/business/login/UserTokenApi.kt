/*
 * Requests a Firebase custom token for the current app by POSTing to /sdk/user/token, then hands
 * the result to fn through EventBus. A receiver is registered first, and each branch of the
 * response callback posts to its id. A request error, a missing content object or a missing
 * firebase_custom_token posts null, and the last two also report an SdkException. Otherwise a
 * UserTokenData with region, country, token and time is posted.
 */
package com.britezo.sdk.business.login

import com.britezo.sdk.business.ApiRequestSender
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.SdkException
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.http.HttpRequest
import com.britezo.sdk.common.util.JsonUtils

class UserTokenApi{
    fun requestUserToken(userId: String, tries: Int, fn: (data: UserTokenData?) -> Unit) {
        // The same tries value is passed both to the EventBus registration and to the HttpRequest.
        val recvId = EventBus.register(tries){ _: Int, data: UserTokenData?, _ ->
            fn(data)
        }
        val request = HttpRequest("POST", SdkRuntime.buildUrl("/sdk/user/token") , tries)
        ApiRequestSender.post(request, emptyMap(), 7) { err, response, map ->
            if (err != null) {
                EventBus.post(recvId, null)
                return@post
            }
            val root = response!!.json!!
            val content = JsonUtils.getObject(root,"content")
            if (content == null) {
                ErrorReporter.reportException(SdkException("HandlerUserToken_fail", "content empty"))
                EventBus.post(recvId, null)
                return@post
            }
            // A missing api_region or country becomes "", and a missing time becomes 0. Only the
            // custom token is required for success.
            val region = JsonUtils.getString(content, "api_region") ?: ""
            val country = JsonUtils.getString(content, "country") ?: ""
            val customToken = JsonUtils.getString(content, "firebase_custom_token")
            val time = JsonUtils.getLong(content,"time") ?: 0L
            if (customToken == null) {
                ErrorReporter.reportException(SdkException("HandlerUserToken_fail", "content[firebase_custom_token] empty,$content"))
                EventBus.post(recvId, null)
                return@post
            }
            EventBus.post(recvId, UserTokenData(region, country, customToken, time))
        }
    }

    data class UserTokenData(val region: String, val country: String, val customToken: String, val time: Long)
}
