/*
 * Runs the SDK login flow as an event provider whose single handler is bound to the Login event
 * ordinal, with the Init ordinal added through addEvents. callLogin picks one path: re-report an
 * active session, finish login from a user stored by the Firebase helper, or start device or
 * generic login. Outcomes go back as Login events on EventBus, with 1 and Success plus a
 * Britezo_DataLogin built from SdkRuntime.loginSession, or with 0 and LoginFail. Display names are
 * packed as a marker prefix, pipe-joined channel, country and region fields, a comma, then the
 * original name. parseDisplayName and updateDisplayName read and write that format, and
 * reportLogin sends login, registration and push tracking events.
 */
package com.britezo.sdk.business.login

import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkEvent
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.business.charge.Britezo_DataCharge
import com.britezo.sdk.business.push.PushEventKey
import com.britezo.sdk.business.push.PushEventTracker
import com.britezo.sdk.business.push.PushEventType
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.LocaleInfo
import com.britezo.sdk.common.event.CallEventHandler
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.event.EventHandlerContext
import com.britezo.sdk.common.event.EventProvider
import com.britezo.sdk.common.event.QueuedEventHandler
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.logger.TaggedLogger
import com.britezo.sdk.common.storage.Britezo_KVHelper
import com.britezo.sdk.common.util.currentTimeMillis
import com.britezo.sdk.common.util.encrypt
import kotlin.time.Duration.Companion.seconds

class LoginManager: EventProvider {
    /**
     * A custom getter, so each access builds a new list and a new CallEventHandler.
     */
    override val handlers: List<QueuedEventHandler<*, *>>
        get() = listOf(
            CallEventHandler(SdkEvent.Login.ordinal, ::callLogin).addEvents(SdkEvent.Init.ordinal))

    /**
     * Created with this manager. callLogin reads the stored user through it, and updateDisplayName
     * sends names through it.
     */
    internal val helper: FirebaseAuthHelper = FirebaseAuthHelper(this)

    fun onLoginFail() {
        // This is the failure counterpart of handleLoginSuccess, which posts 1 and Success along
        // with the login data.
        EventBus.post(SdkEvent.Login.ordinal, 0, ResultText.LoginFail.ordinal)
    }

    private fun callLogin(event: Int, result: (type: Int, msg: String, chargeData: Britezo_DataCharge?) -> Unit, context: EventHandlerContext) {
        logger.debug { "callLogin" }
        // An active session short-circuits the call: success is re-posted from the current
        // session, and the new result callback is not stored.
        if (SdkRuntime.loginSession.isLoggedIn) {
            logger.warn { "callLogin,logined,uid=${SdkRuntime.loginSession.uid}" }
            handleLoginSuccess()
            return
        }
        // The callback is stored before any login path starts, so every path below can reach it.
        SdkRuntime.chargeCallback.value = result
        val loginUser = helper.readLoginUser()
        // A user already known to the helper completes login at once, tagged "firebase", and
        // PlatformLogined is also posted with 1.
        if (loginUser != null) {
            LoginHandlerBase(this).handleLoginSuccess(loginUser,"firebase")
            EventBus.post(SdkEvent.PlatformLogined.ordinal, 1)
        } else {
            // A "device" entry in the configured channels selects LoginController; anything else
            // goes to LoginStarter with false.
            val isDeviceLogin = SdkRuntime.config.channels.contains("device")
            if (isDeviceLogin) {
                LoginController(this).login()
            } else {
                LoginStarter(this).startLogin(false)
            }
        }
    }

    fun buildUserTicket(userId: String) : String {
        // The user id and app id are joined with '&' before encryption, so user "42" with app id
        // "a1" encrypts "42&a1" and gets the "x:" prefix.
        return "x:" + encrypt("$userId&${SdkRuntime.config.appId}")
    }

    /**
     * 解析显示名称
     * @param name 显示名称
     * @return 解析后的默认值结果
     */
    fun parseDisplayName(name: String): DisplayName {
        // 0 登录渠道 ||1 国家码|| 2 地域 ?? 3 原始名字
        val defaultVal = DisplayName(name)
        // A name without the marker comes back as DisplayName(name) with regType, country and
        // region left null.
        if (name.startsWith(DISPLAY_NAME_SPLITTER)){
            // Only the first comma splits, so "FLOW!APP@#g|US|eu,Bob,Jr" gives regType "g",
            // country "US", region "eu" and originalName "Bob,Jr".
            val parts = name.substring(DISPLAY_NAME_SPLITTER.length).split(',', limit = 2)
            val fields = parts[0].split('|')
            // An empty first field leaves regType null, so "FLOW!APP@#|US,Bob" yields regType null
            // and country "US".
            if (!fields[0].isEmpty()) {
                defaultVal.regType = fields[0]
            }
            if (fields.size > 1) {
                defaultVal.country = fields[1]
            }
            if (fields.size > 2) {
                defaultVal.region = fields[2]
            }
            // Without a comma the original name becomes "", so "FLOW!APP@#g|US" yields
            // originalName "" rather than the whole input.
            defaultVal.originalName = if (parts.size > 1) parts[1] else ""
        }
        return defaultVal
    }

    /**
     * 更新显示名称
     *
     * @param displayName 显示名称
     */
    fun updateDisplayName(displayName: DisplayName) {
        // Only non-null fields are joined, in this order. For example, regType "g", country "US"
        // and region null with name "Bob" become "FLOW!APP@#g|US,Bob".
        val strList: MutableList<String> = ArrayList()
        //1、登录渠道，添加至最前 ||
        displayName.regType?.let { strList.add(it) }
        //2、国家码
        displayName.country?.let { strList.add(it) }
        //3、地域
        displayName.region?.let { strList.add(it) }

        // When all three fields are null, the bare original name is sent with no marker.
        val replaceName: String = if (strList.isNotEmpty()) {
            "$DISPLAY_NAME_SPLITTER${strList.joinToString("|")}," + displayName.originalName
        } else {
            displayName.originalName
        }
        // On failure the error is reported and the same update is retried every 3 seconds under
        // the same id, except for id -1. On success the listener is dropped.
        val listenerId = EventBus.register<Any>(3) { id, result, context ->
            if (result is Throwable) {
                ErrorReporter.reportException(result)
                if (id != -1) {
                    TaskExecutor.schedule(3.0.seconds) { helper.updateDisplayName(replaceName, id) }
                }
            } else {
                context.eventQueue.remove(id)
            }
        }
        logger.debug { "updateDisplayName,name=$replaceName" }
        // The listener id goes along with the request, so the helper's outcome reaches the
        // listener registered above.
        helper.updateDisplayName(replaceName, listenerId)
    }

    fun handleLoginSuccess() {
        // Null session fields are sent as empty strings, not null.
        val data = Britezo_DataLogin(SdkRuntime.loginSession.uid.orEmpty(), SdkRuntime.loginSession.token.orEmpty(), SdkRuntime.loginSession.nickname.orEmpty(), SdkRuntime.loginSession.headUrl.orEmpty())
        // Country and region are only attached when useRegion is set.
        if (SdkRuntime.useRegion.value) {
            data.country = SdkRuntime.loginSession.country
            data.region = SdkRuntime.loginSession.region
        }
        logger.debug { "handleLoginSuccessCallback,data=$data" }
        EventBus.post(SdkEvent.Login.ordinal, 1, ResultText.Success.ordinal, data)
    }


    data class DisplayName(var originalName: String, var regType: String? = null, var country: String? = null, var region: String? = null) {}

    fun reportLogin(loginType: String, regType: String, isNewUser: Boolean?) {
        // The first value of regTime is the registration time in milliseconds. When the second
        // value is true, regtime is left out of the login data.
        val regInfo = SdkRuntime.loginSession.regTime
        val data: MutableMap<String, Any?> = mutableMapOf("login_type" to loginType, "headurl" to SdkRuntime.loginSession.headUrl, "nickname" to SdkRuntime.loginSession.nickname, "language" to LocaleInfo.localeTag)
        if (!regInfo.second) {
            data["regtime"] = regInfo.first.toString()
        }
        SdkRuntime.analytics.send("/flowsdk/event", mapOf("event" to "login", "data" to data))
        // registered within the last 24 hours
        val recent = currentTimeMillis() - regInfo.first <= 86400000L
        if (recent) {
            // The reg event reuses a copy of the login data, adding reg_type and dropping
            // login_type.
            val regData = data.toMutableMap()
            regData["reg_type"] = regType
            regData.remove("login_type")
            SdkRuntime.analytics.send("/flowsdk/event", mapOf("event" to "reg", "data" to regData))
        }
        val key = "existed_${SdkRuntime.loginSession.uid}"
        // An explicit isNewUser decides. When it is null, the user counts as new unless the
        // "existed_<uid>" flag was stored by an earlier Reg.
        val reg = isNewUser ?: !Britezo_KVHelper.dft().getBoolean(key)
        val mixData = mapOf(
            PushEventKey.UserId to SdkRuntime.loginSession.uid
            , PushEventKey.UserMethod to regType
            , PushEventKey.UserRegTime to regInfo.first
        )
        if (reg) {
            PushEventTracker.track(PushEventType.Reg, mixData)
            // The flag is written after each Reg, including when isNewUser was passed as true, so
            // later logins with a null isNewUser track Login.
            Britezo_KVHelper.dft().setBoolean(key, true)
        } else {
            PushEventTracker.track(PushEventType.Login, mixData)
        }
    }

    companion object
    {
        private const val DISPLAY_NAME_SPLITTER = "FLOW!APP@#"

        private val logger = TaggedLogger(LoginManager::class)
    }
}
