/*
 * Supplies BaseAdController with the handlers for the interstitial flow, each keyed by eventIdOf
 * for its VideoEvent. The preload and show request handlers are also bound to SdkEvent.Init's
 * ordinal. The platform events that InterstitialAdListener and InterstitialAdapter emit go to the
 * remaining handlers.
 */
package com.britezo.sdk.business.ad

import com.britezo.sdk.business.SdkEvent
import com.britezo.sdk.common.event.CallEventHandler
import com.britezo.sdk.common.event.EventHandlerBuilder
import com.britezo.sdk.common.event.EventProvider
import com.britezo.sdk.common.event.QueuedEventHandler

/**
 * Routes interstitial video events through InterstitialAdapter, tagged with AD_TYPE.
 */
class InterstitialVideoHandler(eventBase: Int) : BaseAdController(InterstitialAdapter(), AD_TYPE, eventBase), EventProvider {

    companion object {
        private const val AD_TYPE = "3"
    }

    /**
     * The getter builds a new list on every access.
     */
    override val handlers: List<QueuedEventHandler<*, *>>
        get() = listOf(
            CallEventHandler(eventIdOf(VideoEvent.VideoPreload), ::callPreload)
                .addEvents(SdkEvent.Init.ordinal),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformLoadError), ::onLoadError),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformLoad), ::onLoad),
            CallEventHandler(eventIdOf(VideoEvent.VideoShow), ::callShow)
                .addEvents(SdkEvent.Init.ordinal),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformShowError), ::onShowError),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformShow), ::onShow),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformClose), ::onPlatformClose),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformClick), ::onClick),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformRevenue), ::onRevenue)
        )
}
