/*
 * Holds the state of one ad session in atomic fields that platform code fills in. emit posts
 * events to EventBus under ids offset by eventBase.
 */
package com.britezo.sdk.business.ad

import com.britezo.sdk.common.event.EventBus
import com.britezo.sdk.common.util.currentTimeMillis
import kotlinx.atomicfu.atomic
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class VideoObject(
    val unionId: String, val showing: Boolean,
    private val eventBase: Int,
    val timeout: Duration = 60.seconds
) {
    /**
     * Expires 600000 currentTimeMillis() units after construction, whether or not an ad has loaded.
     */
    val expireTime: Long = currentTimeMillis() + 600000
    val sessionId: String = nextKey()
    val unitId = atomic<String?>(null)
    val ad = atomic<Any?>(null)
    val config = atomic<BaseAdController.ShowOptions?>(null)
    val startTime = atomic<Long?>(null)
    val platformInfo = atomic<AdRevenueInfo?>(null)
    val rewarded = atomic(false)

    /**
     * Valid only while unexpired and after an ad object has been stored.
     */
    val isValid: Boolean get() = expireTime >= currentTimeMillis() && ad.value != null

    /**
     * The event id is eventBase plus the event's ordinal, so base 100 and ordinal 3 give 103. The
     * payload is Pair(this, data), or this alone when data is null.
     */
    fun emit(event: VideoEvent, data: Any?) {
        EventBus.post(
            eventBase + event.ordinal, data?.let { Pair(this, it) } ?: this, immediately = true
        )
    }

}
