/*
 * Fetches server-side user info after login and applies it to the shared login session.
 * requestUserInfo registers an EventBus listener, posts the id token to /sdk/user/info, and then
 * posts to that listener either the response's content object paired with the callback's map, or
 * null. A null result fails the login only when shouldCallback is set. handleContent fills a
 * missing region and country into the session and the stored display name, signals success when
 * asked, replaces the token if one is returned, and schedules an app exit when the echoed data
 * does not match.
 */
package com.britezo.sdk.business.login

import com.britezo.sdk.business.ApiRequestSender
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.AppKeys
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.SdkException
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.http.HttpRequest
import com.britezo.sdk.common.logger.TaggedLogger
import com.britezo.sdk.common.util.JsonUtils
import com.britezo.sdk.common.util.exitApp
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.JsonObject

internal class UserInfoRequester(private val manager: LoginManager) {
    companion object {
        private val logger = TaggedLogger(UserInfoRequester::class)
    }

    fun requestUserInfo(userId: String, platformIdToken: String?, shouldCallback: Boolean) {
        logger.debug { "request start,uid=$userId" }
        val eventListenerId = EventBus.register<Pair<JsonObject, Map<String, Any>>?>(Int.MAX_VALUE) {_, result, _ ->
            if (result == null) {
                if (shouldCallback) {
                    manager.onLoginFail()
                }
                return@register
            }

            handleContent(userId, shouldCallback, result.first, result.second)
        }

        val request = HttpRequest(
            "POST",
            SdkRuntime.buildUrl("/sdk/user/info"),
            Int.MAX_VALUE
        )

        // The callback's third value becomes reqMap in handleContent, where its time entry is
        // checked.
        ApiRequestSender.postMaybeSync(request, mapOf(
            "id_token" to platformIdToken,
            "type" to "login",
            "project_id" to SdkRuntime.regionRef.value,
            "channel" to AppKeys.channelInfo()
        ), 7, shouldCallback) {err, response, map ->
            if (err != null) {
                EventBus.post(eventListenerId, null)
                return@postMaybeSync
            }

            // A response without a content object is reported and then treated like a request
            // error.
            val content = JsonUtils.getObject(response!!.json!!, "content")
            if (content == null) {
                ErrorReporter.reportException(SdkException("requestUserInfo_fail", "content empty"))
                EventBus.post(eventListenerId, null)
                return@postMaybeSync
            }

            EventBus.post(eventListenerId, content to map)
        }
    }

    private fun handleContent(userId: String, shouldCallback: Boolean, content: JsonObject, reqMap: Map<String, Any>) {
        // A reply for a uid that is no longer the session's is dropped, so a late response can't
        // overwrite a newer login, and no success or failure is signalled for it.
        if (userId != SdkRuntime.loginSession.uid) {
            return
        }

        // The token is left out of the logged content.
        logger.debug { "handleContent,content=${JsonObject(content - "token")}" }

        val region = JsonUtils.getString(content, "api_region") ?: ""
        val country = JsonUtils.getString(content, "country") ?: ""

        val currentRegion = SdkRuntime.loginSession.region
        // A region already in the session, such as one taken from the display name at login, is
        // kept over the server's. The server's region is saved to the stored display name only
        // when that name has none.
        if (currentRegion.isNullOrEmpty()) {
            SdkRuntime.loginSession.region = region
            SdkRuntime.loginSession.country = country

            manager.helper.readLoginUser()?.let {
                val name = manager.parseDisplayName(it.displayName)
                if (name.region.isNullOrEmpty()) {
                    name.region = region
                    name.country = country
                    manager.updateDisplayName(name)
                }
            }
        }

        if (shouldCallback) {
            manager.handleLoginSuccess()
        }

        val token = JsonUtils.getString(content, "token")
        if (!token.isNullOrEmpty()) {
            SdkRuntime.loginSession.token = token
        }

        // "data" must echo the request time, followed by status "1" when present
        JsonUtils.getString(content, "data")?.let {
            val time = reqMap["time"].toString()
            val data = ApiRequestSender.decodeChannels(it)
            // With time "123", decoded data ["123"] or ["123","1"] passes, while ["123","0"] or
            // any other first entry reports the failure and exits the app three seconds later.
            if (data.getOrNull(0) != time || data.getOrElse(1) { "1" } != "1") {
                ErrorReporter.reportException(SdkException("userInfoHandleContent_fail", "data[status]!=1"))
                logger.info { "exit" }
                TaskExecutor.schedule(3.0.toDuration(DurationUnit.SECONDS)) {
                    exitApp()
                }
            }
        }
    }
}
