/*
 * Turns three queued SDK events into banner work: init creates or rebuilds banner holders, show
 * decides which ones are displayed, and platform revenue reports earnings. The banners map, keyed
 * by pname, is the state they share: onInit fills it through register, and onShow walks it and
 * flips each holder's loadingFlag so that showBanner and removeBanner run only when a banner's
 * state changes. A revenue event always posts to analytics, may also feed the push tracker, and
 * then completes its event id in the queue.
 */
package com.britezo.sdk.business.ad

import com.britezo.sdk.business.SdkEvent
import com.britezo.sdk.business.SdkRuntime
import com.britezo.sdk.business.push.PushEventKey
import com.britezo.sdk.business.push.PushEventTracker
import com.britezo.sdk.business.push.PushEventType
import com.britezo.sdk.common.event.EventHandlerBuilder
import com.britezo.sdk.common.event.EventHandlerContext
import com.britezo.sdk.common.event.EventProvider
import com.britezo.sdk.common.event.QueuedEventHandler
import com.britezo.sdk.common.logger.TaggedLogger

class BannerEventHandler : EventProvider {
    private val bannerManager = MaxBannerAdManager()
    /**
     * Holds one holder per pname; an entry is replaced when its options change, and nothing in
     * this class removes entries.
     */
    private val banners: MutableMap<String, BannerAdHolder> = mutableMapOf()

    private val adType = "4"
    /**
     * Computed once, when the object is built, from the manager's network name, and reused in
     * every revenue post.
     */
    private val unionName = getPlatformCode(bannerManager.getNetworkName())

    companion object {
        private val logger = TaggedLogger(BannerEventHandler::class)
    }

    /**
     * Builds a new list on each read; the method references stay bound to this instance, so all
     * handlers share the same map and manager.
     */
    override val handlers: List<QueuedEventHandler<*, *>> get() {
        return listOf(
            EventHandlerBuilder(SdkEvent.AdBannerInit.ordinal, ::onInit)
                .addEvents(SdkEvent.Init.ordinal),
            EventHandlerBuilder(SdkEvent.AdBannerShow.ordinal, ::onShow)
                .addEvents(SdkEvent.Init.ordinal),
            EventHandlerBuilder(SdkEvent.AdBannerPlatformRevenue.ordinal, ::onPlatformRevenue),
        )
    }

    private fun onInit(
        event: Int,
        data: List<Britezo_BannerOptions>,
        context: EventHandlerContext
    ) {
        // Removes duplicate pnames, and the last entry wins: for two options with pname "a", only
        // the second is used.
        val byPname: MutableMap<String, Britezo_BannerOptions> = mutableMapOf()

        for (banner in data) {
            byPname.put(banner.pname, banner)
        }

        // Banners already registered but missing from data are left as they are.
        for (entry in byPname.entries) {
            val exists = banners[entry.key]

            // 不存在则创建
            if (exists == null) {
                register(entry.key, entry.value)
                continue
            }

            // 存在但是参数变更，则重建
            if (!exists.options.eq(entry.value)) {
                // The old holder is destroyed before register overwrites its map entry; once the
                // entry is replaced, nothing would still reach the old holder to destroy it.
                bannerManager.destroyBanner(exists)
                register(entry.key, entry.value)
            }
        }
    }

    private fun onShow(
        event: Int,
        pnames: List<String>,
        context: EventHandlerContext
    ) {
        // Pnames that were never registered match no entry and are ignored.
        val pnameSet = pnames.toSet()
        for (entry in banners.entries) {
            val banner = entry.value
            if (pnameSet.contains(entry.key)) {
                // The flag change makes repeated calls harmless: show ["a"] twice calls showBanner
                // once, and a later show [] calls removeBanner for "a" once.
                if (banner.loadingFlag.compareAndSet(false, true)) {
                    bannerManager.showBanner(banner)
                }
            } else {
                if (banner.loadingFlag.compareAndSet(true, false)) {
                    bannerManager.removeBanner(banner)
                }
            }
        }
    }

    /**
     * Creates a holder and starts its load with a "^"-joined key of device id, adid, device id
     * again, uid and a fresh nextKey(). A null adid or uid gives an empty part, for example
     * "d^^d^^k".
     */
    private fun register(pname: String, options: Britezo_BannerOptions) {
        val banner = BannerAdHolder(options)

        val parts: MutableList<String> = mutableListOf()
        parts.add(SdkRuntime.deviceInfo.did)
        parts.add(SdkRuntime.deviceInfo.adid ?: "")
        parts.add(SdkRuntime.deviceInfo.did)
        parts.add(SdkRuntime.loginSession.uid ?: "")
        parts.add(nextKey())

        bannerManager.loadBanner(banner, parts.joinToString("^"))

        banners[pname] = banner
    }

    private fun onPlatformRevenue(
        eventId: Int,
        data: Pair<BannerAdHolder, AdRevenueInfo>,
        context: EventHandlerContext
    ) {
        val banner = data.first

        logger.debug { "onPlatformRevenue-${banner.options.unionId},data=${data.second}" }

        // Null precision becomes an empty string, and a null revenue is sent as an empty "recpm"
        // rather than as 0.
        SdkRuntime.analytics.send(
            "/flowsdk/ad",
            mapOf(
                "union" to unionName,
                "code" to banner.options.unionId,
                "event" to "revenue",
                "data" to mapOf(
                    "adtype" to adType,
                    "id" to nextKey(),
                    "pname" to banner.options.pname,
                    "runion" to data.second.network,
                    "rcode" to data.second.placement,
                    "recpm" to (data.second.revenue?.toString() ?: ""),
                    "precision" to (data.second.precision ?: "")
                )
            )
        )

        // The tracker is only fed while third-party ad revenue is not skipped; the post above is always sent.
        if (!SdkRuntime.skipThirdAdRevenue.value) {
            // A missing entry for adType gives an empty AdFormat.
            val adFormat: String? = BaseAdController.adTypeNames[adType]
            // Unlike the analytics post, a null revenue is sent here as 0.0, and the currency is
            // always "USD".
            PushEventTracker.track(
                PushEventType.AdRevenue,
                mapOf(
                    PushEventKey.AdPlatform to bannerManager.getNetworkName(),
                    PushEventKey.AdSource to data.second.network,
                    PushEventKey.AdFormat to (adFormat ?: ""),
                    PushEventKey.AdUnitName to banner.options.unionId,
                    PushEventKey.AdPrecision to (data.second.precision ?: ""),
                    PushEventKey.AdPlacement to data.second.placement,
                    PushEventKey.Value to (data.second.revenue ?: 0.0),
                    PushEventKey.Currency to "USD",
                )
            )
        }

        // Only this handler in the class completes its event id; onInit and onShow never call
        // complete.
        context.eventQueue.complete(intArrayOf(eventId))
    }
}
