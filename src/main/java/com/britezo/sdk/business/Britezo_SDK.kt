/*
 * Public facade object that turns each SDK call into a dispatch to handlers outside this file.
 * Most methods log the call with Napier and then post an SdkEvent ordinal to EventBus, together
 * with the call's arguments and usually a result callback; whatever handles that ordinal does the
 * work and reports back through the callback. Ad preload and show calls go through postPrimary or
 * postSecondary, keyed by unionId. pushEvent goes straight to SdkRuntime.analytics, and the banner
 * height comes from getBannerHeight. Overloads only fill in defaults and funnel into one full
 * version, so a behaviour change belongs in that full version.
 */
package com.britezo.sdk.business

import com.britezo.sdk.business.ad.getBannerHeight
import com.britezo.sdk.business.ad.postPrimary
import com.britezo.sdk.business.ad.postSecondary
import com.britezo.sdk.business.ad.BaseAdController
import com.britezo.sdk.business.ad.Britezo_BannerOptions
import com.britezo.sdk.business.ad.Britezo_InterShowOptions
import com.britezo.sdk.business.ad.VideoEvent
import com.britezo.sdk.business.charge.Britezo_ChargeOptions
import com.britezo.sdk.business.charge.Britezo_DataCharge
import com.britezo.sdk.business.charge.Britezo_DataChargeProduct
import com.britezo.sdk.business.init.Britezo_DataInit
import com.britezo.sdk.business.init.Britezo_InitOptions
import com.britezo.sdk.business.login.Britezo_DataLogin
import com.britezo.sdk.business.social.Britezo_DataSocialFrom
import com.britezo.sdk.business.social.SocialInviteData
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.executor.TaskExecutor
import io.github.aakira.napier.Napier

/**
 * sdk总接口
 */
object Britezo_SDK {

    /**
     * The init block runs once, the first time the object is accessed. Touching any member
     * therefore hands mainSDKInit to TaskExecutor before that member's own body runs.
     */
    init {
        TaskExecutor.execute(::mainSDKInit)
    }

    /**
     * initialize does nothing besides logging. Calling it is just a way to force the object's init
     * block to run.
     */
    internal fun initialize() {
        Napier.i { "${Britezo_SDK::class.simpleName}::initialize" }
    }

    /*************************************************** init ****************************************************/

    /**
     * 初始化
     * @param appv 版本号
     * @param fn 结果回调
     */
    fun init(appv: String, fn: (code: Int, msg: String, data: Britezo_DataInit) -> Unit) =
        init(Britezo_InitOptions(appv), fn)

    /**
     * 初始化
     * @param options Britezo_InitOptions inst
     * @param fn 结果回调
     */
    fun init(options: Britezo_InitOptions, fn: (code: Int, msg: String, data: Britezo_DataInit) -> Unit) {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "init" }
        // The int key is the enum ordinal, so adding or reordering SdkEvent entries changes every
        // key. The handler for Init receives options first and fn second.
        EventBus.post(SdkEvent.Init.ordinal, options, fn)
    }

    /*************************************************** login *******************************************************/

    /**
     * 登录
     * @param fn 登录结果回调
     * @param chargeFn 支付结果回调
     */
    fun login(fn: (code: Int, msg: String, data: Britezo_DataLogin) -> Unit, chargeFn: (code: Int, msg: String, extra: Britezo_DataCharge?) -> Unit) {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "login" }
        // Argument order differs from the parameter order: chargeFn is posted before fn. The Login
        // handler has to read them in that posted order.
        EventBus.post(SdkEvent.Login.ordinal, chargeFn, fn)
    }

    /**************************************************** charge ****************************************************/

    /**
     * 拉取商品
     * @param list 商品id列表
     * @param fn 结果回调
     */
    fun chargeProducts(list: List<String>, fn: (code: Int, msg: String, data: List<Britezo_DataChargeProduct>?) -> Unit) {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "chargeProducts" }
        EventBus.post(SdkEvent.ChargeProducts.ordinal, list, fn)
    }

    /**
     * 调用支付
     * @param productId - Britezo_DataChargeProduct.productId
     */
    fun charge(productId: String) = charge(Britezo_ChargeOptions(productId))

    /**
     * 调用支付
     * @param options Britezo_ChargeOptions inst
     */
    fun charge(options: Britezo_ChargeOptions) {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "charge" }
        // The caller gets no result callback here; this internal callback only handles the UI. For
        // example, code 0 with msg "cancelled" shows a toast and then dismisses the dialog, while
        // code 1 only dismisses the dialog.
        EventBus.post(SdkEvent.Charge.ordinal, options, { code, msg, extra: Any? ->
            if (code != 1) SdkHelper.showToast(msg)
            SdkHelper.dismissDialog()
        })
    }

    /**
     * 支付恢复
     */
    fun chargeRecovery() {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "chargeRecovery" }
        // This uses the same UI-only callback as charge, but the event carries no arguments
        // besides the callback.
        EventBus.post(SdkEvent.ChargeRecovery.ordinal, { code: Int, msg: String, extra: Any? ->
            if (code != 1) SdkHelper.showToast(msg)
            SdkHelper.dismissDialog()
        })
    }

    /**
     * 支付完成
     * @param orderSn 订单号
     */
    fun chargeFinish(orderSn: String) {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "chargeFinish" }
        // No callback is posted, so the caller gets no confirmation. The order number is the only
        // payload.
        EventBus.post(SdkEvent.ChargeFinished.ordinal, orderSn)
    }

    /***************************************************** social *****************************************************/

    /**
     * 渠道来源
     * @param fn 结果回调
     */
    fun socialFrom(fn: (code: Int, msg: String, data: Britezo_DataSocialFrom) -> Unit) {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "socialFrom" }
        // The callback is the only item posted, so the handler has nothing to read besides where
        // to send the result.
        EventBus.post(SdkEvent.SocialFrom.ordinal, fn)
    }

    /**
     * 发起邀请
     * @see [socialInvite]
     */
    fun socialInvite(type: String, fn: (code: Int, msg: String, extra: Any?
    ) -> Unit) = socialInvite(type, null, null, fn)

    /**
     * 发起邀请
     * @see [socialInvite]
     */
    fun socialInvite(type: String, name: String, fn: (code: Int, msg: String, extra: Any?
    ) -> Unit) = socialInvite(type, name, null, fn)

    /**
     * 发起邀请
     * @param type 邀请类型
     * @param name 名称
     * @param ext 附加字段
     */
    fun socialInvite(type: String, name: String?, ext: String?, fn: (code: Int, msg: String, extra: Any?) -> Unit) {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "socialInvite" }
        // All three socialInvite overloads end here, with missing values passed as null. For
        // example, socialInvite("x", fn) posts SocialInviteData("x", null, null).
        EventBus.post(SdkEvent.SocialInvite.ordinal, SocialInviteData(type, name, ext), fn)
    }

    /**
     * 邀请数量
     * @see [socialInviteCount]
     */
    fun socialInviteCount(fn: (code: Int, msg: String, extra: Int) -> Unit) = socialInviteCount(null, fn)

    /**
     * 邀请数量
     * @param name 查询类型
     * @param fn 结果回调
     */
    fun socialInviteCount(name: String?, fn: (code: Int, msg: String, extra: Int) -> Unit) {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "socialInviteCount" }
        // name can be null because the one-argument overload passes null. It is posted as given,
        // so the handler has to accept a null name.
        EventBus.post(SdkEvent.SocialInviteCount.ordinal, name, fn)
    }

    /**
     * 邀请奖励处理
     */
    fun socialInviteReward() {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "socialInviteReward" }
        // The event is posted with no arguments and no callback.
        EventBus.post(SdkEvent.SocialInviteReward.ordinal)
    }

    /*************************************************** banner ***************************************************/

    /**
     * 获取banner广告适合展示的高度(px)
     */
    fun bannerAdFitHeightPx(): Int {
        // The height is computed synchronously by getBannerHeight and does not go through
        // EventBus.
        return getBannerHeight()
    }

    /**
     * 初始化banner广告参数
     */
    fun bannerAdInit(list: List<Britezo_BannerOptions>) {
        // Every bannerAdInit overload ends here with a list. The single-banner overloads wrap one
        // option in listOf, default the position to BottomCenter and pass a null color when none
        // is given.
        EventBus.post(SdkEvent.AdBannerInit.ordinal, list)
    }

    /**
     * 展示banner广告
     */
    fun bannerAdShow(pnames: List<String>) {
        // The single-name overload wraps its name in a one-element list, so the handler only ever
        // sees a list.
        EventBus.post(SdkEvent.AdBannerShow.ordinal, pnames)
    }

    /**
     * 初始化banner广告参数
     */
    fun bannerAdInit(pname: String, unionId: String) =
    bannerAdInit(pname, unionId, Britezo_BannerOptions.Position.BottomCenter)

    /**
     * 初始化banner广告参数
     */
    fun bannerAdInit(pname: String, unionId: String, color: Int) =
    bannerAdInit(pname, unionId, Britezo_BannerOptions.Position.BottomCenter, color)

    /**
     * 初始化banner广告参数
     */
    fun bannerAdInit(pname: String, unionId: String, position: Britezo_BannerOptions.Position, color: Int? = null) =
    bannerAdInit(listOf(Britezo_BannerOptions.Builder(pname, unionId).setPosition(position).setColor(color).build()))

    /**
     * 展示banner广告
     */
    fun bannerAdShow(pname: String) = bannerAdShow(listOf(pname))

    /*************************************************** fullvideo ***************************************************/

    /**
     * 全屏广告预加载
     * @param unionId 广告位id
     */
    fun fullVideoAdPreload(unionId: String) {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "fullVideoAdPreload-$unionId" }
        // Full-screen preloads use the secondary channel, while reward preloads use the primary
        // one. The result is only logged and never reaches the caller.
        postSecondary(unionId, VideoEvent.VideoPreload, BaseAdController.LoadOptions(unionId, false)) { code, msg, data: String? ->
            Napier.i(tag = "fullVideoAdPreload") { "unionId=$unionId,ret=$code" }
        }
    }

    /**
     * 全屏广告展示
     * @param unionId 广告位id
     * @param fn 结果回调
     */
    fun fullVideoAdShow(unionId: String, pname: String, fn: (code: Int, msg: String, data: String?) -> Unit) =
    fullVideoAdShow(unionId, pname, Britezo_InterShowOptions(), fn)

    /**
     * 全屏广告展示
     * @param unionId 广告位id
     * @param skipLoading 是否跳过加载
     * @param fn 结果回调
     */
    fun fullVideoAdShow(unionId: String, pname: String, skipLoading: Boolean, fn: (code: Int, msg: String, data: String?) -> Unit) =
    fullVideoAdShow(unionId, pname, Britezo_InterShowOptions(skipLoading), fn)

    /**
     * 全屏广告展示
     * @param unionId 广告位id
     * @param options inst
     * @param fn 结果回调
     */
    fun fullVideoAdShow(unionId: String, pname: String, options: Britezo_InterShowOptions, fn: (code: Int, msg: String, data: String?) -> Unit) {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "fullVideoAdShow-$unionId" }
        // skipLoading comes from options. The shorter overloads pass a default
        // Britezo_InterShowOptions() or one built from the given flag.
        postSecondary(unionId, VideoEvent.VideoShow, BaseAdController.ShowOptions(unionId, pname, options.skipLoading), fn)
    }

    /**
     * 激励广告预加载
     * @param unionId 广告位id
     */
    fun rewardAdPreload(unionId: String) = rewardAdPreload(unionId, null)

    /**
     * 激励广告预加载
     * @param unionId 广告位id
     * @param fn 结果回调
     */
    fun rewardAdPreload(unionId: String, fn: ((code: Int, msg: String, data: String?) -> Unit)? = null) {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "rewardAdPreload-$unionId" }
        // The wrapping lambda lets fn be null: the one-argument overload passes null, and then the
        // result is dropped after the preload.
        postPrimary(unionId, VideoEvent.VideoPreload, BaseAdController.LoadOptions(unionId, false)) { code, msg, data: String? ->
            fn?.invoke(code, msg, data)
        }
    }

    /**
     * 激励广告展示
     * @param unionId 广告位id
     * @param fn 结果回调
     */
    fun rewardAdShow(unionId: String, pname: String, fn: (code: Int, msg: String, data: String?) -> Unit) {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "rewardAdShow-$unionId" }
        // Unlike fullVideoAdShow, this call goes through the primary channel and builds
        // ShowOptions without a skipLoading value.
        postPrimary(unionId, VideoEvent.VideoShow, BaseAdController.ShowOptions(unionId, pname), fn)
    }

    /**************************************************** event ****************************************************/

    /**
     * 事件上报
     * @param event 事件名
     * @param data Map对象
     */
    fun pushEvent(event: String, data: Map<String, Any?>) {
        // data is handed on as given, so its values may be null.
        Napier.d(tag = Britezo_SDK::class.simpleName) { "pushEvent-$event" }
        // This bypasses EventBus and hands the event straight to SdkRuntime.analytics.
        SdkRuntime.analytics.sendEvent(event, data)
    }

    /**************************************************** other ****************************************************/

    /**
     * AB测试配置
     * @param fn 结果回调
     */
    fun abtestConfig(fn: (code: Int, msg: String, data: Map<String, String>) -> Unit) {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "abtestConfig" }
        // Only the callback is posted, and the configuration comes back as a string map through
        // it.
        EventBus.post(SdkEvent.AbTestConfig.ordinal, fn)
    }

    /**
     * 请求评价
     * @param fn 结果回调
     */
    fun requestReview(fn: (code: Int, msg: String, extra: Any?) -> Unit) {
        Napier.d(tag = Britezo_SDK::class.simpleName) { "requestReview" }
        // requestReview is dispatched under the RequestView entry, and that entry's handler
        // receives only fn.
        EventBus.post(SdkEvent.RequestView.ordinal, fn)
    }

}
