/*
 * Bridges calls from Unity into Britezo_SDK. Each @JvmStatic entry point takes nullable strings
 * and turns them into SDK arguments: null text becomes an empty string, JSON arrays become string
 * lists, and JSON objects become maps or option objects. Methods that take a Britezo_Callback give
 * the SDK a lambda that reads UnityPlayer.currentActivity and uses runOnUiThread to call
 * cb.onFinish with code, msg and the result as a string. That string is JSON text, a toString
 * result, an encoded product list, a count, or an empty string when the SDK data is ignored. The
 * object holds no fields, so calls need no fixed order within this bridge.
 */
package com.britezo.sdk.unity

import com.britezo.sdk.business.Britezo_SDK
import com.britezo.sdk.business.Britezo_SDKAndroid
import com.britezo.sdk.business.ad.Britezo_BannerOptions
import com.britezo.sdk.business.charge.Britezo_ChargeOptions
import com.britezo.sdk.business.charge.Britezo_DataCharge
import com.britezo.sdk.business.charge.Britezo_DataChargeProduct
import com.britezo.sdk.business.init.Britezo_DataInit
import com.britezo.sdk.business.init.Britezo_InitOptions
import com.britezo.sdk.business.login.Britezo_DataLogin
import com.britezo.sdk.business.social.Britezo_DataSocialFrom
import com.britezo.sdk.common.ErrorReporter
import com.britezo.sdk.common.util.JsonUtils
import com.britezo.sdk.common.util.toJsonObjectOrNull
import com.unity3d.player.UnityPlayer
import io.github.aakira.napier.Napier
import org.json.JSONArray
import org.json.JSONObject

public object Britezo_Plugin {
    @JvmStatic
    public fun abtestConfig(cb: Britezo_Callback) {
        // The activity is looked up when the result arrives, not when the call is made, so
        // cb.onFinish always runs on the UI thread of whichever activity is current at that
        // moment.
        Britezo_SDK.abtestConfig { code, msg, data ->
            val activity = UnityPlayer.currentActivity
            activity.runOnUiThread {
                // The data is wrapped in a JSONObject and serialized twice, once for the log and
                // once for the callback. Null data gives a null string on both paths.
                Napier.i { "Unity_Plugin  abtest: ${data?.let { JSONObject(data).toString() }}" }
                cb.onFinish(code, msg, data?.let { JSONObject(data).toString() })
            }
        }
    }

    @JvmStatic
    public fun bannerAdFitHeightPx(): Int {
        return Britezo_SDK.bannerAdFitHeightPx()
    }

    @JvmStatic
    public fun bannerAdInit(jsonArray: String?) {
        // A null input or options that fail to parse make this return silently, so no banner init
        // reaches the SDK.
        jsonArray ?: return
        val options = Britezo_BannerOptions.parse(jsonArray) ?: return
        Britezo_SDK.bannerAdInit(options)
    }

    @JvmStatic
    public fun bannerAdShow(jsonArray: String?) {
        // A null or malformed JSON string makes the JSONArray constructor throw. The exception is
        // reported and bannerAdShow is never called.
        runCatching {
            val arr = JSONArray(jsonArray)
            val list = ArrayList<String>()
            for (idx in 0 until arr.length()) {
                // optString turns non-string elements into text. For example, ["a", 3] yields the
                // list ["a", "3"].
                arr.optString(idx, null)?.let {
                    list.add(it)
                }
            }
            Britezo_SDK.bannerAdShow(list)
        }.onFailure {
            ErrorReporter.reportException(it)
        }
    }

    @JvmStatic
    public fun charge(
        productId: String?,
        consumeExt: String?,
    ) {
        // A null productId becomes "", while consumeExt is passed on unchanged, null included.
        Britezo_ChargeOptions(
            productId = productId.orEmpty(),
            consumeExt = consumeExt,
        ).let { Britezo_SDK.charge(it) }
    }

    @JvmStatic
    public fun chargeFinish(orderSn: String?) {
        Britezo_SDK.chargeFinish(orderSn.orEmpty())
    }

    @JvmStatic
    public fun chargeProducts(jsonArray: String?, cb: Britezo_Callback) {
        runCatching {
            val arr = JSONArray(jsonArray)
            val list = ArrayList<String>()
            for (idx in 0 until arr.length()) {
                arr.optString(idx, null)?.let {
                    list.add(it)
                }
            }
            // runCatching only guards the parsing and this call. Anything thrown later inside the
            // result lambda is not caught here.
            Britezo_SDK.chargeProducts(list) { code, msg, data ->
                val activity = UnityPlayer.currentActivity
                activity.runOnUiThread {
                    // The product data is turned into one string by
                    // Britezo_DataChargeProduct.encode before it crosses to Unity.
                    cb.onFinish(code, msg, data?.let { Britezo_DataChargeProduct.encode(data) })
                }
            }
        }.onFailure {
            ErrorReporter.reportException(it)
        }
    }

    @JvmStatic
    public fun chargeRecovery() {
        Britezo_SDK.chargeRecovery()
    }

    @JvmStatic
    public fun fullVideoAdPreload(unionId: String?) {
        // A null unionId is sent as "", and the same applies to the ad methods below.
        Britezo_SDK.fullVideoAdPreload(unionId.orEmpty())
    }

    @JvmStatic
    public fun fullVideoAdShow(
        unionId: String?,
        pname: String?,
        skipLoading: Boolean,
        cb: Britezo_Callback,
    ) {
        Britezo_SDK.fullVideoAdShow(unionId.orEmpty(), pname.orEmpty(), skipLoading) { code, msg, data ->
            val activity = UnityPlayer.currentActivity
            activity.runOnUiThread {
                Napier.i { "Unity_Plugin  fullVideoAdShow call back data: $data" }
                cb.onFinish(code, msg, data)
            }
        }
    }

    @JvmStatic
    public fun init(
        jsonMap: String?,
        cb: Britezo_Callback,
    ) {
        // A null jsonMap throws a NullPointerException here. Nothing in this method catches it, so
        // it reaches the Unity caller.
        val options = Britezo_InitOptions.parse(jsonMap!!)
        Britezo_SDK.init(options) { code, msg, data: Britezo_DataInit? ->
            val activity = UnityPlayer.currentActivity
            activity.runOnUiThread {
                Napier.i { "Unity_Plugin init data: $data" }
                cb.onFinish(code, msg, data?.toString())
            }
        }
    }

    @JvmStatic
    public fun login(
        loginCb: Britezo_Callback,
        chargeCb: Britezo_Callback,
    ) {
        // One login call wires two result streams. Britezo_DataLogin results go to loginCb, and
        // Britezo_DataCharge results from the second lambda go to chargeCb.
        Britezo_SDK.login({ code, msg, data: Britezo_DataLogin? ->
            val activity = UnityPlayer.currentActivity
            activity.runOnUiThread {
                Napier.i { "Unity_Plugin  login: $data" }
                loginCb.onFinish(code, msg, data?.toString())
            }
        }, { code, msg, data: Britezo_DataCharge? ->
            val activity = UnityPlayer.currentActivity
            activity.runOnUiThread {
                Napier.i { "Unity_Plugin  charge call back data: $data" }
                chargeCb.onFinish(code, msg, data?.toString())
            }
        })
    }

    @JvmStatic
    public fun pushEvent(
        event: String?,
        jsonMap: String?,
    ) {
        event ?: return
        jsonMap ?: return
        // An event or jsonMap that is null, or text that does not parse as a JSON object, drops
        // the event without a report.
        val map = jsonMap.toJsonObjectOrNull() ?: return
        // Each JSON value passes through JsonUtils.toValue, so the SDK receives a plain Kotlin map
        // rather than a JSONObject.
        val params: Map<String, Any?> = map.mapValues { (_, v) -> JsonUtils.toValue(v) }
        Britezo_SDK.pushEvent(event, params)
    }

    @JvmStatic
    public fun requestReview(cb: Britezo_Callback) {
        Britezo_SDK.requestReview { code, msg, _ ->
            val activity = UnityPlayer.currentActivity
            activity.runOnUiThread {
                // The SDK's data is discarded, so Unity always receives an empty string as the
                // result.
                cb.onFinish(code, msg, "")
            }
        }
    }

    @JvmStatic
    public fun rewardAdPreLoad(unionId: String?, cb: Britezo_Callback) {
        Britezo_SDK.rewardAdPreload(unionId.orEmpty()) { code, msg, data ->
            val activity = UnityPlayer.currentActivity
            activity.runOnUiThread {
                Napier.i { "Unity_Plugin  rewardAdPreLoad call back data: $data" }
                cb.onFinish(code, msg, data)
            }
        }
    }

    @JvmStatic
    public fun rewardAdShow(unionId: String?, pname: String?, cb: Britezo_Callback) {
        Britezo_SDK.rewardAdShow(unionId.orEmpty(), pname.orEmpty()) { code, msg, data ->
            val activity = UnityPlayer.currentActivity
            activity.runOnUiThread {
                Napier.i { "Unity_Plugin  rewardAdShow call back data: $data" }
                cb.onFinish(code, msg, data)
            }
        }
    }

    @JvmStatic
    public fun socialFrom(cb: Britezo_Callback) {
        Britezo_SDK.socialFrom { code, msg, data: Britezo_DataSocialFrom? ->
            val activity = UnityPlayer.currentActivity
            activity.runOnUiThread {
                cb.onFinish(code, msg, data?.toString())
            }
        }
    }

    @JvmStatic
    public fun socialInvite(
        type: String?,
        name: String?,
        ext: String?,
        cb: Britezo_Callback,
    ) {
        // Only type is defaulted to "". A null name or ext passes through to the SDK unchanged.
        Britezo_SDK.socialInvite(type.orEmpty(), name, ext) { code, msg, _ ->
            val activity = UnityPlayer.currentActivity
            activity.runOnUiThread {
                cb.onFinish(code, msg, "")
            }
        }
    }

    @JvmStatic
    public fun socialInviteCount(cb: Britezo_Callback) {
        Britezo_SDK.socialInviteCount { code, msg, count ->
            val activity = UnityPlayer.currentActivity
            activity.runOnUiThread {
                // The count is sent as decimal text, so a count of 5 arrives as "5".
                cb.onFinish(code, msg, "$count")
            }
        }
    }

    @JvmStatic
    public fun socialInviteReward() {
        Britezo_SDK.socialInviteReward()
    }

    /**
     * This overload adds a name and is told apart from the one-argument version by its parameter
     * count. Because name is non-null in Kotlin, a null passed from Java fails the parameter check
     * before the SDK is called.
     */
    @JvmStatic
    public fun socialInviteCount(name: String, cb: Britezo_Callback) {
        Britezo_SDK.socialInviteCount(name) { code, msg, count ->
            val activity = UnityPlayer.currentActivity
            activity.runOnUiThread {
                cb.onFinish(code, msg, "$count")
            }
        }
    }
}
