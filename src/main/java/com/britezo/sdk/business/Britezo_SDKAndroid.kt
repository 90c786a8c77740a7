/*
 * Exposes the SDK to Java callers as static methods. Most of them forward straight to Britezo_SDK
 * and turn each callback object into a function reference. The lifecycle hooks post events on
 * EventBus instead. onActivityResult also reads SdkHelper.eventCodeMap, a shared table from
 * request codes to events, and sends a result to its registered event once before removing that
 * entry. Overloads that take option objects, extra names or lists sit beside the simpler forms.
 */
package com.britezo.sdk.business

import android.app.Activity
import android.content.Intent

import com.britezo.sdk.business.ad.Britezo_BannerOptions
import com.britezo.sdk.business.ad.Britezo_InterShowOptions
import com.britezo.sdk.business.charge.Britezo_ChargeOptions
import com.britezo.sdk.business.charge.Britezo_DataChargeProduct
import com.britezo.sdk.business.init.Britezo_DataInit
import com.britezo.sdk.business.init.Britezo_InitOptions
import com.britezo.sdk.business.social.Britezo_DataSocialFrom
import com.britezo.sdk.common.event.EventBus

/**
 * Java-facing facade; every member forwards to Britezo_SDK, turning callback interfaces into
 * function types with cb::handle.
 */
object Britezo_SDKAndroid {
    /**
     * Runs once, on first access to this object, so Britezo_SDK is initialized before any
     * forwarded call.
     */
    init {
        Britezo_SDK.initialize()
    }

    /**
     * JvmStatic lets Java call Britezo_SDKAndroid.abtestConfig(...) directly, without going
     * through INSTANCE.
     */
    @JvmStatic
    fun abtestConfig(cb: Britezo_SDKCallback<Map<String, String>>) = Britezo_SDK.abtestConfig(cb::handle)

    @JvmStatic
    fun bannerAdFitHeight(): Int = Britezo_SDK.bannerAdFitHeightPx()

    @JvmStatic
    fun bannerAdInit(name: String, unionId: String) = Britezo_SDK.bannerAdInit(name, unionId)

    @JvmStatic
    fun bannerAdShow(pname: String) = Britezo_SDK.bannerAdShow(pname)

    @JvmStatic
    fun charge(productId: String) = Britezo_SDK.charge(productId)

    @JvmStatic
    fun chargeFinish(orderSn: String) = Britezo_SDK.chargeFinish(orderSn)

    @JvmStatic
    fun chargeProducts(list: List<String>, cb: Britezo_SDKCallback<List<Britezo_DataChargeProduct>?>) = Britezo_SDK.chargeProducts(list, cb::handle)

    @JvmStatic
    fun chargeRecovery() = Britezo_SDK.chargeRecovery()

    @JvmStatic
    fun fullVideoAdPreload(unionId: String) = Britezo_SDK.fullVideoAdPreload(unionId)

    @JvmStatic
    fun fullVideoAdShow(unionId: String, pname: String, cb: Britezo_SDKCallback<String?>) = Britezo_SDK.fullVideoAdShow(unionId, pname, cb::handle)

    @JvmStatic
    fun init(appv: String, cb: Britezo_SDKCallback<Britezo_DataInit>) = Britezo_SDK.init(appv, cb::handle)

    /**
     * One callback object fills two function parameters: handle receives the login result and
     * handleCharge receives charge data. One listener therefore covers both.
     */
    @JvmStatic
    fun login(loginCb: Britezo_SDKCallbackLogin) = Britezo_SDK.login(loginCb::handle, loginCb::handleCharge)

    @JvmStatic
    fun onActivityResult(reqCode: Int, respCode: Int, intent: Intent?) {
        val resultData = ActivityResultData(reqCode, respCode, intent)
        // The event id is the ordinal of SdkEvent.OnActivityResult, so it depends on the order in
        // which that enum declares its constants.
        EventBus.post(SdkEvent.OnActivityResult.ordinal, resultData, true)
        // Also dispatch to the event registered for this request code, then drop the mapping
        SdkHelper.eventCodeMap[reqCode]?.apply {
            EventBus.post(this, resultData, true)
            // Removing the entry after posting makes each mapping fire once. For example, if
            // request code 1001 maps to event 7, the first result posts to OnActivityResult and
            // then to 7; a later 1001 reaches only OnActivityResult.
            SdkHelper.eventCodeMap.remove(reqCode)
        }
    }

    @JvmStatic
    fun onCreate(activity: Activity) {
        // The activity is the event payload, so listeners get the host activity without holding a
        // reference to it.
        EventBus.post(SdkEvent.OnCreate.ordinal, activity, true)
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        EventBus.post(SdkEvent.OnResume.ordinal, activity, true)
    }

    @JvmStatic
    fun onStop() {
        // Unlike onCreate and onResume, this takes no activity, so listeners receive a null
        // payload.
        EventBus.post(SdkEvent.OnStop.ordinal, null, true)
    }

    @JvmStatic
    fun pushEvent(event: String, data: Map<String, Any>) = Britezo_SDK.pushEvent(event, data)

    @JvmStatic
    fun requestReview(cb: Britezo_SDKCallback<Any?>) = Britezo_SDK.requestReview(cb::handle)

    @JvmStatic
    fun rewardAdPreload(unionId: String) = Britezo_SDK.rewardAdPreload(unionId)

    @JvmStatic
    fun rewardAdShow(unionId: String, pname: String, cb: Britezo_SDKCallback<String?>) = Britezo_SDK.rewardAdShow(unionId, pname, cb::handle)

    /**
     * The Java name socialCount forwards to socialInviteCount on the core SDK.
     */
    @JvmStatic
    fun socialCount(cb: Britezo_SDKCallback<Int>) = Britezo_SDK.socialInviteCount(cb::handle)

    @JvmStatic
    fun socialFrom(cb: Britezo_SDKCallback<Britezo_DataSocialFrom>) = Britezo_SDK.socialFrom(cb::handle)

    @JvmStatic
    fun socialInvite(type: String, cb: Britezo_SDKCallback<Any?>) = Britezo_SDK.socialInvite(type, cb::handle)

    @JvmStatic
    fun socialInviteReward() = Britezo_SDK.socialInviteReward()

    /**
     * Overload of the two-argument bannerAdInit that adds a position and a color.
     */
    @JvmStatic
    fun bannerAdInit(name: String, unionId: String, position: Britezo_BannerOptions.Position, color: Int) =
        Britezo_SDK.bannerAdInit(name, unionId, position, color)

    /**
     * Takes several placement names in one call, unlike the single-name form above.
     */
    @JvmStatic
    fun bannerAdShow(pnames: List<String>) = Britezo_SDK.bannerAdShow(pnames)

    @JvmStatic
    fun charge(options: Britezo_ChargeOptions) = Britezo_SDK.charge(options)

    @JvmStatic
    fun fullVideoAdShow(unionId: String, pname: String, options: Britezo_InterShowOptions, cb: Britezo_SDKCallback<String?>) =
        Britezo_SDK.fullVideoAdShow(unionId, pname, options, cb::handle)

    @JvmStatic
    fun init(options: Britezo_InitOptions, cb: Britezo_SDKCallback<Britezo_DataInit>) =
        Britezo_SDK.init(options, cb::handle)

    /**
     * Unlike the one-argument rewardAdPreload, this form reports a nullable String result through
     * the callback.
     */
    @JvmStatic
    fun rewardAdPreload(unionId: String, cb: Britezo_SDKCallback<String?>) =
        Britezo_SDK.rewardAdPreload(unionId, cb::handle)

    @JvmStatic
    fun socialCount(name: String, cb: Britezo_SDKCallback<Int>) =
        Britezo_SDK.socialInviteCount(name, cb::handle)

    @JvmStatic
    fun socialInvite(type: String, name: String, cb: Britezo_SDKCallback<Any?>) =
        Britezo_SDK.socialInvite(type, name, cb::handle)

    /**
     * Sets up banners from a list of option objects instead of separate arguments.
     */
    @JvmStatic
    fun bannerAdInit(list: List<Britezo_BannerOptions>) =
        Britezo_SDK.bannerAdInit(list)

    /**
     * The widest socialInvite overload, which adds ext to type and name.
     */
    @JvmStatic
    fun socialInvite(type: String, name: String, ext: String, cb: Britezo_SDKCallback<Any?>) =
        Britezo_SDK.socialInvite(type, name, ext, cb::handle)
}
