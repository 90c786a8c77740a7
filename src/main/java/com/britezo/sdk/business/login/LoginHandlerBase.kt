/*
 * Finishes a platform login by copying the signed-in user into the shared SdkRuntime.loginSession,
 * filling in a missing registration type in the stored display name, and reporting the login
 * through the manager. The manager is told of success either here or later by UserInfoRequester,
 * which is started once the user's id token arrives through an EventBus listener. Subclasses
 * override startLogin to begin a sign-in.
 */
package com.britezo.sdk.business.login

import com.britezo.sdk.business.SdkEvent
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.logger.TaggedLogger

internal open class LoginHandlerBase(protected val manager: LoginManager) {
    companion object {
        private val logger = TaggedLogger(LoginHandlerBase::class)
    }

    fun handleLoginSuccess(user: LoginUser, type: String) {
        // This event is posted before any session field below is filled in.
        EventBus.post(SdkEvent.PlatformLogined.ordinal, 1)

        val uid = LoginSessionStore.formatUid(user.uid)
        logger.debug { "handleLoginSuccess,uid=$uid" }

        SdkRuntime.loginSession.uid = uid
        SdkRuntime.loginSession.token = manager.buildUserTicket(uid)
        logger.debug { "handleLoginSuccess,token=${if (SdkRuntime.loginSession.token.isNullOrEmpty()) "" else "***"}" }

        val displayName = manager.parseDisplayName(user.displayName)
        // The current login type is written back only when the stored name has no regType; an
        // existing regType is kept and reported next to type.
        if (displayName.regType == null) {
            displayName.regType = type
            manager.updateDisplayName(displayName)
        }
        logger.debug { "handleLoginSuccess,displayName=$displayName" }

        val requestUserInfo = SdkRuntime.useRegion.value
        // Region and country are copied only when the stored region is non-empty, so the session
        // never takes a country without a region.
        val requested = displayName.region != null && displayName.region!!.isNotEmpty()
        if (requested) {
            SdkRuntime.loginSession.region = displayName.region
            SdkRuntime.loginSession.country = displayName.country
        }

        SdkRuntime.loginSession.nickname = displayName.originalName
        SdkRuntime.loginSession.headUrl = user.photoUrl
        SdkRuntime.loginSession.regTime = user.regTime

        manager.reportLogin(type, displayName.regType ?: type, user.isNewUser)

        // Without a stored region the login completes only after the user info request
        val mustRequestUserInfo = !requested && requestUserInfo
        // This waits only when useRegion is set. Otherwise the login completes here, even without
        // a region.
        if (!mustRequestUserInfo) {
            manager.handleLoginSuccess()
        }

        // The id-token callback is set up for every login, whether or not success was already
        // signalled; mustRequestUserInfo tells the requester whether it still owes that signal.
        user.fetchIdToken(EventBus.register<String?> { _, idToken, _ ->
            UserInfoRequester(manager).requestUserInfo(uid, idToken, mustRequestUserInfo)
        })
    }

    open fun startLogin(fromCustom: Boolean) {
    }
}
