/*
 * Starts the SDK's internals: Napier logs to Logcat, then the init, login, charge, banner and
 * social handlers are put on the EventBus, in that order.
 */
package com.britezo.sdk.business

import com.britezo.sdk.business.ad.BannerEventHandler
import com.britezo.sdk.business.charge.ChargeManager
import com.britezo.sdk.business.init.InitEventHandler
import com.britezo.sdk.business.login.LoginManager
import com.britezo.sdk.business.social.SocialModule
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.logger.LogcatAntilog

import io.github.aakira.napier.Napier

internal fun mainSDKInit() {
    // The logger goes in first, so anything logged while the handlers register reaches Logcat.
    Napier.base(LogcatAntilog())

    // Each call creates new handler instances and registers them on the default bus.
    EventBus.register(InitEventHandler())
    EventBus.register(LoginManager())
    EventBus.register(ChargeManager())
    EventBus.register(BannerEventHandler())
    EventBus.register(SocialModule())
}
