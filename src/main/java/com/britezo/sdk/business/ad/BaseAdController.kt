/*
 * Loads and shows ads through a VideoPlatform, reports each stage to analytics, and answers
 * callers through EventBus post with a status (1 for success, 0 for failure), a ResultText ordinal
 * and a payload. callPreload either answers from a per-unit cache or creates a VideoObject,
 * records its sessionId in pendingLoads, starts the load and schedules a timeout. Whichever of
 * onLoad, onLoadError or the timeout removes that session first is the only one that posts to
 * preloadEventId. callShow posts its options to preloadEventId and continues in the callback: it
 * stores the options and start time on the returned VideoObject, adds the session to pendingShows
 * and calls platform.show. onPlatformClose or onShowError then settle the show on showEventId, and
 * every platform callback completes its handler on the context's event queue.
 */
package com.britezo.sdk.business.ad

import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkHelper
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.business.push.Analytics
import com.britezo.sdk.business.push.PushEventKey
import com.britezo.sdk.business.push.PushEventTracker
import com.britezo.sdk.business.push.PushEventType
import com.britezo.sdk.common.event.EventHandlerContext
import com.britezo.sdk.common.event.EventBus.post
import com.britezo.sdk.common.executor.TaskExecutor
import com.britezo.sdk.common.logger.TaggedLogger
import com.britezo.sdk.common.util.currentTimeMillis

/**
 * 广告控制器基类
 * 封装所有广告类型（激励视频、插屏）的公共事件监听、状态管理和业务逻辑。 *
 * 子类通过构造函数注入平台差异化参数：
 * - platform(VideoPlatform)：广告平台实例
 * - adType("6"/"3")：广告类型标识
 * - eventBase：事件ID基数
 */
abstract class BaseAdController(
    protected val platform: VideoPlatform,
    protected val adType: String,
    protected val eventBase: Int,
) {
    protected val logger = TaggedLogger(this::class)

    /**
     * 上报用的平台代号，由 AdEventHelper 根据平台名映射
     */
    private val unionName = getPlatformCode(platform.getPlatformName())

    /**
     * 预加载操作的事件ID（eventBase + VideoPreload偏移），用于 post 回调
     */
    protected val preloadEventId = eventIdOf(VideoEvent.VideoPreload)

    /**
     * 显示操作的事件ID（eventBase + VideoShow偏移），用于 post 回调
     */
    protected val showEventId = eventIdOf(VideoEvent.VideoShow)

    /**
     * 预加载完成的广告缓存，key 为广告单元ID，value 为加载好的广告对象。
     * 显示流程的预加载请求优先从此缓存取出，避免重复加载。
     */
    private val cachedAds = mutableMapOf<String, VideoObject>()

    /**
     * 等待加载完成的广告集合，存放 sessionId。
     * 预加载：加入；加载成功或失败/超时：移除。
     * 用于过滤过期回调，只处理在 pendingLoads 中存在的请求，其余忽略。
     */
    private val pendingLoads = mutableSetOf<String>()

    /**
     * 等待显示的广告集合，存放 sessionId。
     * 显示请求：加入；关闭或显示失败回调：移除。
     * 只有在 pendingShows 中存在的关闭/显示失败事件才回调显示结果。
     */
    protected val pendingShows = mutableSetOf<String>()

    /**
     * 将 VideoEvent 相对偏移转换为绝对事件ID。
     */
    protected fun eventIdOf(event: VideoEvent): Int = eventBase + event.ordinal

    /**
     * 通用事件上报。所有 reportEvent 调用统一走此方法追加公共字段后上报
     */
    protected fun reportEvent(event: String, ad: VideoObject, data: MutableMap<String, String>) {
        // The shared fields are written into the caller's map, so that map is changed, and adtype
        // and id overwrite any keys of the same name the caller supplied.
        data["adtype"] = adType
        data["id"] = ad.sessionId

        // The per-event fields travel nested under data, next to union from the platform-name
        // mapping and code from the ad's unionId.
        SdkRuntime.analytics.send(
            "/flowsdk/ad",
            mapOf(
                "union" to unionName,
                "code" to ad.unionId,
                "event" to event,
                "data" to data
            )
        )
    }

    /**
     * SDK 层加载参数基类
     */

    open class LoadOptions(val unionId : String, val isShowing: Boolean)

    /**
     * SDK 层显示参数基类
     *
     * @param pname 归属页面唯一标识，用于上报区分广告来源页面
     * @param isSkipLoading true 时预加载阶段不显示 Loading 对话框
     */

    open class ShowOptions(unionId : String, val pname: String, val isSkipLoading : Boolean = false) : LoadOptions(unionId, true)

    /**
     * 通用预加载请求。逻辑：
     * ① 未初始化 → 拒绝；② 缓存有效 → 直接复用；
     * ③ 过期 → 重新加载；④ 加入 pendingLoads、上报事件、调用 platform.startLoad；
     * ⑤ 启动超时定时器
     */
    protected fun callPreload(handler: Int, options: LoadOptions, context: EventHandlerContext) {
        logger.debug { "callPreload-${options.unionId}" }
        /**
         * In recording-screen mode, success is posted straight to the caller with the unit ID.
         * Nothing is loaded or cached, and the pending sets are untouched.
         */
        if (SdkRuntime.recordingScreen.value) {
            logger.debug { "callPreload-${options.unionId},screen" }
            post(handler, 1, ResultText.Success.ordinal, options.unionId)
            return
        }
        if (!SdkRuntime.adReady.value) {
            logger.debug { "callPreload-${options.unionId},not ready yet" }
            // SDK 未初始化完成，直接返回错误。
            post(handler, 0, ResultText.AdNotSupport.ordinal, options.unionId)
            return
        }

        // 缓存命中：直接回调成功
        cachedAds[options.unionId]?.takeIf { it.isValid }?.let {
            // A cached ad is reused only while isValid holds; an invalid entry falls through and
            // is removed below.
            logger.debug { "callPreload-${options.unionId},cache" }
            // show 路径拿走缓存（一次性消费），preload 路径只通知 ID
            val payload = if (options.isShowing) {
                // Because the entry is removed only on the show path, repeated preloads of the
                // same unit keep answering from the same cached object until a show takes it.
                cachedAds.remove(options.unionId); it
            } else it.unionId
            post(handler, 1, ResultText.Success.ordinal, payload)
            return
        }

        // 缓存过期或无缓存，清除旧数据后重新加载
        cachedAds.remove(options.unionId)

        /**
         * Each load gets a fresh VideoObject, and its sessionId is the key for pendingLoads,
         * pendingShows and the timeout, so callbacks for an older session are ignored.
         */
        val ad = VideoObject(options.unionId, options.isShowing, eventBase)
        logger.debug { "callPreload-${options.unionId},loading" }
        pendingLoads.add(ad.sessionId)
        reportEvent("request", ad, mutableMapOf())

        val data = listOf(
            SdkRuntime.deviceInfo.did,
            SdkRuntime.deviceInfo.appv ?: "",
            SdkRuntime.deviceInfo.dn,
            SdkRuntime.loginSession.uid ?: "",
            ad.sessionId
        )
        /**
         * Joins did, appv, dn, uid and the session id with ^, with a missing appv or uid giving an
         * empty field; for example a, null, b, c, s gives a^^b^c^s.
         */
        ad.unitId.value = data.joinToString("^")

        // 超时检测：超时时检查是否已过期，若仍在等待则上报错误
        platform.startLoad(ad)
        /**
         * The task runs once ad.timeout has passed and acts only if neither onLoad nor onLoadError
         * has already removed the session, so each load resolves at most once.
         */
        TaskExecutor.schedule(ad.timeout) {
            if (pendingLoads.contains(ad.sessionId)) {
                logger.debug { "callPreload-${options.unionId},timeout" }
                // The failure goes to preloadEventId, the same target onLoad and onLoadError use,
                // rather than to the handler passed in.
                pendingLoads.remove(ad.sessionId)
                // The whole-second count truncates, so a 30.5 second timeout is reported as load
                // timeout,30.
                reportEvent("error", ad, mutableMapOf("msg" to "load timeout," + ad.timeout.inWholeSeconds, "event" to "stuff"))
                // 超时状态码为0
                post(preloadEventId, 0, ResultText.AdFail.ordinal, ad.unionId)
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════
    // 平台回调事件处理器：对应 VideoEvent 的各个事件（加载/显示/点击/关闭/收益）
    // ═════════════════════════════════════════════════════════════════

    protected open fun onPlatformClose(handler: Int, ad: VideoObject, context: EventHandlerContext) {
        logger.debug { "onPlatformClose-${ad.unionId}" }
        // This requires config to hold the ShowOptions that callShow sets before platform.show;
        // onShow, onClick and onRevenue depend on it in the same way.
        val option = ad.config.value as ShowOptions
        val info = ad.platformInfo.value
        val t = currentTimeMillis()
        // spent is the time in milliseconds from the startTime set in callShow, so a start of 1000
        // and a close at 31000 gives 30000. network and placement fall back to empty if onShow
        // never stored platformInfo.
        reportEvent("play", ad, mutableMapOf("pname" to option.pname, "runion" to (info?.network?: ""), "rcode" to (info?.placement?: ""), "spent" to (t - ad.startTime.value!!).toString()))

        // 显示结束，通知等待中的显示请求
        if (pendingShows.contains(ad.sessionId)) {
            // A close counts as a successful show, and removing the session first means a later
            // onShowError for it posts nothing.
            pendingShows.remove(ad.sessionId)
            // 显示成功（状态码为1）
            post(showEventId, 1, ResultText.Success.ordinal, ad.unionId)
        }
        // Each platform callback handler ends this way, completing its own handler whether or not
        // it posted a result.
        context.eventQueue.complete(intArrayOf(handler))
    }

    protected fun onLoad(handler: Int, data: Pair<VideoObject, Any?>, context: EventHandlerContext) {
        val ad = data.first
        logger.debug { "onPlatformLoad-${ad.unionId}" }
        // The stuff event is reported even for a late load that is ignored below.
        reportEvent("stuff", ad, mutableMapOf())

        // 检查该广告是否仍在等待加载完成，不在则说明已过期（如回调超时）
        if (pendingLoads.contains(ad.sessionId)) {
            pendingLoads.remove(ad.sessionId)
            // The platform's loaded object is attached before the VideoObject is cached or handed
            // on.
            ad.ad.value = data.second

            // showing comes from LoadOptions.isShowing. A plain preload caches the ad, while a
            // load started by callShow skips the cache and passes the whole object to callShow's
            // callback.
            if (!ad.showing) {
                cachedAds[ad.unionId] = ad
                // 预加载阶段：加载成功（状态码为1），返回广告unionId
                post(preloadEventId, 1, ResultText.Success.ordinal, ad.unionId)
            } else {
                // 显示阶段：传入VideoObject对象，继续执行显示流程
                post(preloadEventId, 1, ResultText.Success.ordinal, ad)
            }
        }
        context.eventQueue.complete(intArrayOf(handler))
    }

    protected fun onRevenue(handler: Int, data: Pair<VideoObject, AdRevenueInfo>, context: EventHandlerContext) {
        val ad = data.first
        logger.debug { "onPlatformRevenue-${ad.unionId},data=${data.second}" }
        val option = ad.config.value as ShowOptions
        // A missing revenue or precision becomes an empty string for analytics, while the tracked
        // event below uses 0.0 for a missing revenue.
        val (revenue, precision) = (data.second.revenue?.toString() ?: "") to (data.second.precision?: "")
        reportEvent("revenue", ad,
            mutableMapOf("pname" to option.pname, "runion" to data.second.network, "rcode" to data.second.placement,
                "recpm" to revenue, "precision" to precision)
        )

        // 未跳过第三方广告收益时上报广告收益事件
        if (!SdkRuntime.skipThirdAdRevenue.value) {
            // Revenue is tracked in USD with the format name from adTypeNames, which is empty for
            // any adType other than 3 or 6.
            PushEventTracker.track(
                PushEventType.AdRevenue, mapOf(
                    PushEventKey.AdPlatform to platform.getPlatformName(),
                    PushEventKey.AdSource to data.second.network,
                    PushEventKey.AdFormat to (adTypeNames[adType] ?: ""),
                    PushEventKey.AdUnitName to ad.unionId,
                    PushEventKey.AdPrecision to (data.second.precision ?: ""),
                    PushEventKey.AdPlacement to data.second.placement,
                    PushEventKey.Value to (data.second.revenue ?: 0.0),
                    PushEventKey.Currency to "USD",
                )
            )
        }
        context.eventQueue.complete(intArrayOf(handler))
    }

    protected fun onShow(handler: Int, data: Pair<VideoObject, AdRevenueInfo>, context: EventHandlerContext) {
        val ad = data.first
        logger.debug { "onPlatformShow-${ad.unionId}" }
        val option = ad.config.value as ShowOptions
        reportEvent("view", ad, mutableMapOf(
            "pname" to option.pname, "runion" to data.second.network, "rcode" to data.second.placement
        ))
        // 记录广告平台信息，供点击和关闭上报使用
        ad.platformInfo.value = data.second
        context.eventQueue.complete(intArrayOf(handler))
    }

    /**
     * 平台加载失败回调
     */
    protected fun onLoadError(handler: Int, data: Pair<VideoObject, Throwable>, context: EventHandlerContext) {
        val ad = data.first
        logger.debug { "onPlatformLoadError-${ad.unionId},error=${data.second.message}" }
        // The error is reported before the pending check, so loads that already timed out are
        // still recorded.
        reportEvent("error", ad, mutableMapOf("msg" to "load fail," + data.second.message.toString(), "event" to "stuff"))

        // 检查该广告是否仍在等待加载完成，不在则说明已过期（如回调超时）
        if (pendingLoads.contains(ad.sessionId)) {
            // Removing the session here stops the timeout task from posting a second failure.
            pendingLoads.remove(ad.sessionId)

            // 加载失败（状态码为0）
            post(preloadEventId, 0, ResultText.AdFail.ordinal, ad.unionId)
        }
        context.eventQueue.complete(intArrayOf(handler))
    }

    /**
     * 平台显示失败回调
     */
    protected fun onShowError(handler: Int, data: Pair<VideoObject, Throwable>, context: EventHandlerContext) {
        val ad = data.first
        logger.debug { "onPlatformShowError-${ad.unionId},error=${data.second.message}" }
        // The event field names the stage that failed, view here and stuff for load errors.
        reportEvent("error", ad, mutableMapOf("msg" to "show fail," + data.second.message.toString(), "event" to "view"))

        // 检查该广告是否仍在等待显示结果
        if (pendingShows.contains(ad.sessionId)) {
            pendingShows.remove(ad.sessionId)
            // 显示失败（状态码为0）
            post(showEventId, 0, ResultText.AdFail.ordinal, ad.unionId)
        }
        context.eventQueue.complete(intArrayOf(handler))
    }

    /**
     * 显示请求：先走预加载流程取得 VideoObject，再交给平台展示
     */
    protected fun callShow(handler: Int, options: ShowOptions, context: EventHandlerContext) {
        logger.debug { "callShow-${options.unionId}" }
        // As in callPreload, recording mode answers success with the unit ID and neither loads nor
        // shows.
        if (SdkRuntime.recordingScreen.value) {
            logger.debug { "callShow-${options.unionId},screen" }
            post(handler, 1, ResultText.Success.ordinal, options.unionId)
            return
        }
        // 非静默显示调起加载提示，静默显示预加载不展示
        if (!options.isSkipLoading) SdkHelper.showDialog()

        // 不论是否已经加载好了，都去执行一次预加载
        post(preloadEventId, options) { event, _, data: Any? ->
            if (!options.isSkipLoading) SdkHelper.dismissDialog()

            // 预加载失败时，返回广告失败
            if (event != 1) {
                // Any preload failure, including the timeout, reaches the caller's handler with
                // status 0, and the dialog has already been dismissed on both paths.
                post(handler, 0, ResultText.AdFail.ordinal, options.unionId)
                return@post
            }

            // Status 1 here carries a VideoObject, because ShowOptions always passes isShowing as
            // true, so both the cache branch and onLoad hand over the object.
            data as VideoObject
            // The options and start time are set before show so that the view, click, revenue and
            // close callbacks can read them.
            data.config.value = options
            data.startTime.value = currentTimeMillis()
            // 标记该广告等待关闭回调
            pendingShows.add(data.sessionId)
            // The caller's handler gets no success post from callShow; the outcome of the show is
            // posted to showEventId by onPlatformClose or onShowError.
            platform.show(data)
        }
    }

    /**
     * 广告点击回调,上报点击事件
     */
    protected fun onClick(handler: Int, ad: VideoObject, context: EventHandlerContext) {

        logger.debug { "onPlatformClick-${ad.unionId}" }

        // Click tracking sends adType as its code and is sent whatever skipThirdAdRevenue holds.
        val option = ad.config.value as ShowOptions
        val info = ad.platformInfo.value
        reportEvent("click", ad, mutableMapOf("pname" to option.pname, "runion" to (info?.network?: ""), "rcode" to (info?.placement?: "")))

        // 上报广告点击事件
        PushEventTracker.track(
            PushEventType.AdClick, mapOf(
                PushEventKey.AdPlatform to platform.getPlatformName(),
                PushEventKey.AdFormat to adType,
                PushEventKey.AdUnitName to ad.unionId,
            )
        )
        context.eventQueue.complete(intArrayOf(handler))
    }

    /** 广告类型 → 广告格式名称，用于收益事件上报 */
    companion object {
        /**
         * Keys are the adType codes, and any other code has no entry, so onRevenue falls back to
         * an empty format.
         */
        val adTypeNames = mapOf(
            "3" to "interstitial",
            "6" to "rewarded_video"
        )
    }
}
