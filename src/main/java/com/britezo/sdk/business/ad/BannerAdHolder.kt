/*
 * Holds one banner's options and view, and posts its revenue paired with the holder itself, so
 * receivers can tell which banner earned it.
 */
package com.britezo.sdk.business.ad

import com.britezo.sdk.business.SdkEvent
import com.britezo.sdk.common.event.EventBus
import kotlinx.atomicfu.atomic

class BannerAdHolder(val options: Britezo_BannerOptions) {

    val loadingFlag = atomic(false)
    val adViewRef = atomic<Any?>(null)

    fun publishRevenue(data: AdRevenueInfo) {
        EventBus.post(SdkEvent.AdBannerPlatformRevenue.ordinal, Pair(this, data))
    }

}
