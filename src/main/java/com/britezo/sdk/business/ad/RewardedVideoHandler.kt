/*
 * Runs rewarded video ads on AppLovinRewardPlatform through BaseAdController, with each handler in
 * handlers bound to the id eventIdOf gives one VideoEvent. A reward only sets the ad's rewarded
 * flag; the game's show call is answered when the ad closes, through pendingShows, and the flag
 * decides between success and failure.
 */
package com.britezo.sdk.business.ad

import com.britezo.sdk.business.ResultText
import com.britezo.sdk.business.SdkEvent
import com.britezo.sdk.common.event.CallEventHandler
import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.event.EventHandlerBuilder
import com.britezo.sdk.common.event.EventHandlerContext
import com.britezo.sdk.common.event.EventProvider
import com.britezo.sdk.common.event.QueuedEventHandler
import com.britezo.sdk.common.util.currentTimeMillis

class RewardedVideoHandler(eventBase: Int) :
    BaseAdController(AppLovinRewardPlatform(), "6", eventBase),
    EventProvider {
    /**
     * Only flags the reward. The show result is posted later, when the ad closes.
     */
    private fun onPlatformReward(event: Int, ad: VideoObject, context: EventHandlerContext) {
        // Nothing is posted here; onPlatformClose reads the flag later.
        ad.rewarded.value = true
    }

    /**
     * A getter, so each read builds new handler objects. Only preload and show are
     * CallEventHandlers, and both are also given SdkEvent.Init's id; the rest take the platform's
     * events.
     */
    override val handlers: List<QueuedEventHandler<*, *>> get() {
        return listOf<QueuedEventHandler<*, *>>(
            CallEventHandler(eventIdOf(VideoEvent.VideoPreload), ::callPreload).addEvents(SdkEvent.Init.ordinal),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformLoadError), ::onLoadError),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformLoad), ::onLoad),
            CallEventHandler(eventIdOf(VideoEvent.VideoShow), ::callShow).addEvents(SdkEvent.Init.ordinal),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformShowError), ::onShowError),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformShow), ::onShow),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformReward), ::onPlatformReward),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformClose), ::onPlatformClose),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformClick), ::onClick),
            EventHandlerBuilder(eventIdOf(VideoEvent.VideoPlatformRevenue), ::onRevenue),
        )
    }

    override fun onPlatformClose(
        event: Int, ad: VideoObject, context: EventHandlerContext
    ) {
        // The play report below goes out on every close, also when no show result is pending.
        logger.debug { "onPlatformClose-${ad.unionId}" }
        // Requires show options and a start time to have been set before close. Either one null
        // makes the !! throw.
        val config = ad.config.value!!
        // ad close: report play event
        reportEvent(
            event = "play",
            ad = ad,
            mutableMapOf(
                "pname" to config.pname,
                "runion" to (ad.platformInfo.value?.network ?: ""),
                "rcode" to (ad.platformInfo.value?.placement ?: ""),
                "spent" to (currentTimeMillis() - ad.startTime.value!!).toString(),
            )
        )
        // Posts the show result at most once per session. Removing the session first means a
        // second close for the same session posts nothing.
        if (pendingShows.contains(ad.sessionId)) {
            pendingShows.remove(ad.sessionId)
            // The result is 1 with Success when rewarded, otherwise 0 with AdRewardFail. An ad
            // closed before the reward event counts as a failure.
            EventBus.post(showEventId, if (ad.rewarded.value) 1 else 0,
                (if (ad.rewarded.value) ResultText.Success else ResultText.AdRewardFail).ordinal,
                ad.unionId
            )
        }
        // Completes the close event on the context's queue in every case, whether or not a show
        // result was posted.
        context.eventQueue.complete(intArrayOf(event))
    }

}
